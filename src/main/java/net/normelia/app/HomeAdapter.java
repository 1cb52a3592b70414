/*
 * Builds the home-page feed as a RecyclerView. Each row is an Object[] whose first element is a
 * view-type constant and whose second holds row data. setData rebuilds that row list from banners,
 * notices, nav entries and two thread lists, keeping the first three as fields because their rows
 * carry no data of their own. onCreateViewHolder builds most row views in code, and
 * onBindViewHolder finds their parts again by child index. Because of this, the build* helpers and
 * the bind cases must keep the same child order. Banner rows hold a ViewPager2 backed by the inner
 * BannerAd, with a row of dots that follows the selected page.
 */
package net.normelia.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

/** 首页：轮播banner + 公告 + 版块导航 + 最新发布/热门阅读分区列表。
 *  列表项统一为 Object[]{type, data}：type 0=banner 1=公告 2=版块导航 3=分区标题 4=帖子 5=页脚。 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context ctx;
    static final int BANNER = 0, NOTICE = 1, NAV = 2, SECTION = 3, THREAD = 4, FOOTER = 5;

    /**
     * Each notices entry is {Integer tid, String title} and each navs entry is {int fid, String
     * name}. The bind code casts to these types, so any other shape fails at bind time.
     */
    private List<T> banners = new ArrayList<>();
    private List<Object[]> notices = new ArrayList<>();
    private List<Object[]> navs = new ArrayList<>();
    /**
     * Holds the rows actually shown, in display order. Only setData changes it.
     */
    private final List<Object[]> items = new ArrayList<>();

    HomeAdapter(Context c) { this.ctx = c; }

    /**
     * The lists are stored by reference, not copied. Empty inputs produce no row, and the footer
     * is always added, so the list never has fewer than one item. For example, one banner, no
     * notices, four navs, three latest and no hot threads give seven rows: banner, nav, a section
     * title, three threads and the footer.
     */
    void setData(List<T> b, List<Object[]> n, List<Object[]> nav,
                 List<T> latest, List<T> hot) {
        banners = b; notices = n; navs = nav;
        items.clear();
        if (!b.isEmpty()) items.add(new Object[]{BANNER, null});
        if (!n.isEmpty()) items.add(new Object[]{NOTICE, null});
        if (!nav.isEmpty()) items.add(new Object[]{NAV, null});
        if (!latest.isEmpty()) { items.add(new Object[]{SECTION, "最新发布"}); for (T t : latest) items.add(new Object[]{THREAD, t}); }
        if (!hot.isEmpty())    { items.add(new Object[]{SECTION, "热门阅读"}); for (T t : hot) items.add(new Object[]{THREAD, t}); }
        items.add(new Object[]{FOOTER, "— 到底了 · 中非合作交流论坛 —"});
        notifyDataSetChanged();
    }

    /**
     * The boxed type code in slot 0 is unboxed here. setData only ever stores one of the six
     * constants there.
     */
    @Override public int getItemViewType(int pos) { return (int) items.get(pos)[0]; }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
        switch (vt) {
            case BANNER: return new BannerH(LayoutInflater.from(ctx).inflate(R.layout.item_home_banner, p, false));
            case NOTICE: return new RecyclerView.ViewHolder(buildNotice()) {};
            case NAV: return new RecyclerView.ViewHolder(buildNav()) {};
            case SECTION: return new RecyclerView.ViewHolder(buildSection()) {};
            case FOOTER: return new RecyclerView.ViewHolder(buildFooter()) {};
            // Every type without a case of its own, which in practice means THREAD, gets the
            // inflated thread layout.
            default: {
                View v = LayoutInflater.from(ctx).inflate(R.layout.item_thread, p, false);
                return new RecyclerView.ViewHolder(v) {};
            }
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        Object[] it = items.get(pos);
        switch (getItemViewType(pos)) {
            case BANNER:
                ((BannerH) h).bind(); break;
            case NOTICE: {
                // Index 1 is the list box that buildNotice adds after the header row. It is
                // cleared first because recycled holders still have the previous bind's entries.
                LinearLayout box = (LinearLayout) ((ViewGroup) h.itemView).getChildAt(1);
                box.removeAllViews();
                for (int i = 0; i < notices.size(); i++) {
                    Object[] nv = notices.get(i);
                    TextView t = new TextView(ctx);
                    t.setText("· " + nv[1]);
                    t.setTextSize(12.5f); t.setTextColor(U.color(U.DARK));
                    t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
                    t.setPadding(U.dp(12), U.dp(9), U.dp(12), U.dp(9));
                    t.setOnClickListener(v -> MainActivity.openThread(ctx, (Integer) nv[0], (String) nv[1]));
                    box.addView(t);
                    // A 1-pixel divider goes between entries only, so three notices give three
                    // text rows and two lines.
                    if (i < notices.size() - 1) {
                        View line = new View(ctx);
                        line.setBackgroundColor(U.color(U.LINE));
                        box.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    }
                }
                break;
            }
            case NAV:
                // Index 1 is the grid that buildNav adds after its title text.
                GridLayout g = (GridLayout) ((ViewGroup) h.itemView).getChildAt(1);
                g.removeAllViews();
                fillNav(g); break;
            case SECTION:
                ((TextView) ((ViewGroup) h.itemView).getChildAt(1)).setText((String) it[1]);
                break;
            case THREAD: {
                // This is an unchecked cast: THREAD rows are only created by setData from List<T>.
                T t = (T) it[1];
                ThreadBinder.bind(h.itemView, t, null);
                h.itemView.setOnClickListener(v -> MainActivity.openThread(ctx, t.tid, t.subject));
                break;
            }
            case FOOTER:
                ((TextView) h.itemView).setText((String) it[1]);
                break;
        }
    }

    @Override public int getItemCount() { return items.size(); }

    /* ===== card helpers ===== */
    LinearLayout card() {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_white_round);
        RecyclerView.LayoutParams lp =
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(U.dp(10), U.dp(5), U.dp(10), U.dp(5));
        c.setLayoutParams(lp);
        return c;
    }

    View buildNotice() {
        LinearLayout c = card();
        c.setPadding(U.dp(12), U.dp(6), U.dp(12), U.dp(2));
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView tag = new TextView(ctx);
        tag.setText("公告"); tag.setTextSize(10.5f); tag.setTextColor(U.color(U.RED));
        tag.setBackgroundResource(R.drawable.bg_tag_red);
        tag.setPadding(U.dp(6), U.dp(2), U.dp(6), U.dp(2));
        head.addView(tag);
        ImageView more = new ImageView(ctx);
        more.setImageResource(R.drawable.ic_arrow);
        more.setColorFilter(Color.parseColor("#C8C8CC"));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(U.dp(16), U.dp(16));
        mlp.weight = 1; mlp.gravity = Gravity.END;
        head.addView(more, mlp);
        c.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The box must stay the card's second child, because onBindViewHolder reads it at index 1.
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        c.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return c;
    }

    View buildNav() {
        LinearLayout c = card();
        c.setPadding(U.dp(6), U.dp(10), U.dp(6), U.dp(12));
        TextView t = new TextView(ctx);
        t.setText("版块导航"); t.setTextSize(13); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(U.color(U.DARK));
        t.setPadding(U.dp(8), 0, 0, U.dp(8));
        c.addView(t);
        GridLayout g = new GridLayout(ctx);
        // Four columns, and fillNav caps the grid at eight cells, so it shows at most two rows.
        g.setColumnCount(4);
        c.addView(g, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return c;
    }

    void fillNav(GridLayout g) {
        int[] colors = {0xFFEF0909, 0xFFF5A623, 0xFF2F80ED, 0xFF27AE60, 0xFF9B51E0, 0xFFEB5757, 0xFF00A3A3, 0xFF6D6DF0};
        // Works on a copy, so the appended "all forums" entry never ends up in navs itself.
        // Because of the cap of eight, that entry is shown only when navs has seven or fewer
        // items. With eight or more, only the first eight navs appear.
        List<Object[]> all = new ArrayList<>(navs);
        all.add(new Object[]{0, "全部版块"});
        int cnt = Math.min(all.size(), 8);
        for (int i = 0; i < cnt; i++) {
            Object[] n = all.get(i);
            int fid = (int) n[0]; String name = (String) n[1];
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, U.dp(6), 0, U.dp(6));
            TextView circle = new TextView(ctx);
            // The badge shows the first character of the name, and the label below keeps at most
            // five characters.
            circle.setText(name.substring(0, 1));
            circle.setTextSize(16); circle.setTypeface(Typeface.DEFAULT_BOLD);
            circle.setTextColor(0xFFFFFFFF); circle.setGravity(Gravity.CENTER);
            GradientDrawable cd = new GradientDrawable();
            // With the cap of eight and eight colours, each cell gets its own colour, and the
            // modulo never wraps.
            cd.setColor(colors[i % colors.length]);
            cd.setCornerRadius(U.dp(15));
            circle.setBackground(cd);
            cell.addView(circle, new LinearLayout.LayoutParams(U.dp(46), U.dp(46)));
            TextView lab = new TextView(ctx);
            lab.setText(name.length() > 5 ? name.substring(0, 5) : name);
            lab.setTextSize(11); lab.setTextColor(U.color(U.DARK));
            lab.setGravity(Gravity.CENTER); lab.setSingleLine(true);
            lab.setPadding(0, U.dp(5), 0, 0);
            cell.addView(lab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setOnClickListener(v -> {
                // fid 0 marks the appended "all forums" cell. It switches the host MainActivity to
                // its tab 1, and does nothing when the context is any other kind.
                if (fid == 0) { if (ctx instanceof MainActivity) ((MainActivity) ctx).switchTo(1); }
                else MainActivity.openForum(ctx, fid, name);
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Zero width with weight 1 splits the grid width evenly across the four columns.
            lp.width = 0; lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            g.addView(cell, lp);
        }
    }

    View buildSection() {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setPadding(U.dp(13), U.dp(14), U.dp(13), U.dp(2));
        View bar = new View(ctx);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(U.color(U.RED)); gd.setCornerRadius(U.dp(2));
        bar.setBackground(gd);
        c.addView(bar, new LinearLayout.LayoutParams(U.dp(3), U.dp(14)));
        // The title TextView must stay child 1, after the accent bar, because the SECTION bind
        // sets its text by that index.
        TextView txt = new TextView(ctx);
        txt.setTextSize(14.5f); txt.setTypeface(Typeface.DEFAULT_BOLD);
        txt.setTextColor(U.color(U.DARK));
        txt.setPadding(U.dp(7), 0, 0, 0);
        c.addView(txt);
        return c;
    }

    View buildFooter() {
        TextView t = new TextView(ctx);
        t.setTextSize(11); t.setTextColor(Color.parseColor("#B4B4BA"));
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, U.dp(18), 0, U.dp(20));
        t.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    /** 水平轮播 + 圆点指示 */
    class BannerH extends RecyclerView.ViewHolder {
        ViewPager2 pager; LinearLayout dots;
        ViewPager2.OnPageChangeCallback cb;
        BannerH(View v) { super(v); pager = v.findViewById(R.id.pager); dots = v.findViewById(R.id.dots); }
        /**
         * Rebuilds everything on each bind. Setting a new BannerAd shows page 0 again, which is
         * why the first dot starts highlighted.
         */
        void bind() {
            if (banners.isEmpty()) return;
            pager.setAdapter(new BannerAd());
            dots.removeAllViews();
            for (int i = 0; i < banners.size(); i++) {
                View d = new View(ctx);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(U.dp(6), U.dp(6));
                lp.setMargins(U.dp(3), 0, 0, 0);
                d.setBackgroundResource(i == 0 ? R.drawable.bg_dot : R.drawable.bg_dot_off);
                dots.addView(d, lp);
            }
            // Removing the previous callback stops rebinds from stacking listeners on a recycled
            // pager.
            if (cb != null) pager.unregisterOnPageChangeCallback(cb);
            cb = new ViewPager2.OnPageChangeCallback() {
                @Override public void onPageSelected(int pos) {
                    // Walks every dot so that exactly one, the one at the selected position, uses
                    // the active drawable.
                    for (int i = 0; i < dots.getChildCount(); i++)
                        dots.getChildAt(i).setBackgroundResource(i == pos ? R.drawable.bg_dot : R.drawable.bg_dot_off);
                }
            };
            pager.registerOnPageChangeCallback(cb);
        }
    }

    class BannerAd extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
            LinearLayout c = new LinearLayout(ctx);
            c.setOrientation(LinearLayout.VERTICAL);
            c.setGravity(Gravity.BOTTOM);
            c.setPadding(U.dp(16), U.dp(14), U.dp(16), U.dp(16));
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF2B2B33, 0xFF4A1F1F});
            gd.setCornerRadius(U.dp(12));
            c.setBackground(gd);
            // ViewPager2 requires every page to fill the pager, so the page root uses MATCH_PARENT
            // in both directions.
            c.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(c) {};
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            T t = banners.get(pos);
            LinearLayout c = (LinearLayout) h.itemView;
            // Page views are recycled, so the previous banner's title and meta texts are removed
            // before the new ones are added.
            c.removeAllViews();
            TextView title = new TextView(ctx);
            title.setText(t.subject); title.setTextSize(15.5f);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextColor(0xFFFFFFFF);
            title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
            c.addView(title);
            TextView meta = new TextView(ctx);
            meta.setText(t.author + " · " + t.time + " · 阅读 " + t.views);
            meta.setTextSize(11); meta.setTextColor(0xCCFFFFFF);
            meta.setPadding(0, U.dp(6), 0, 0);
            c.addView(meta);
            c.setOnClickListener(v -> MainActivity.openThread(ctx, t.tid, t.subject));
        }
        @Override public int getItemCount() { return banners.size(); }
    }
}
