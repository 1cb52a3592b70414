/*
 * Builds the tools screen in code inside the inflated toolsRoot container: a gradient header, a
 * section label, a two-column grid of cards and a closing hint line. buildTools supplies an
 * ordered list of Tool entries, each pairing a title, subtitle and icon with a Runnable. fillGrid
 * lays these out in pairs, and card turns each one into a clickable cell that runs its action.
 * Actions start the update check, open the search screen, open in-app web pages through
 * MainActivity.openWeb, clear the image cache or copy the site address.
 */
package net.normelia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具中心
 * 功能包括：检查更新、全站搜索、打开网页版、下载最新版、清空图片缓存、复制站点地址等。
 */
public class ToolsFrag extends Fragment {
    /**
     * build clears this container before adding views, so running it again never duplicates
     * content.
     */
    private LinearLayout root;
    /**
     * Holds one horizontal row per pair of tools; a new instance is created on every build.
     */
    private LinearLayout grid;
    private TextView emptyHint;

    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        View v = i.inflate(R.layout.frag_tools, c, false);
        root = v.findViewById(R.id.toolsRoot);
        // root must be assigned before build, which fills it with the whole screen.
        build();
        return v;
    }

    private void build() {
        // Views need a context, so nothing is built while the fragment is detached.
        if (getContext() == null) return;
        root.removeAllViews();
        root.addView(header());

        root.addView(section("常用工具"));
        grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(U.dp(12), 0, U.dp(12), 0);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fillGrid(buildTools());

        // 占位空状态（为后续扩展预留明确提示）
        emptyHint = new TextView(getContext());
        emptyHint.setText("更多实用工具正在陆续加入，敬请期待");
        emptyHint.setTextSize(11);
        emptyHint.setTextColor(U.color(U.GRAY));
        emptyHint.setGravity(Gravity.CENTER);
        emptyHint.setPadding(0, U.dp(16), 0, U.dp(20));
        root.addView(emptyHint);
    }

    private List<Tool> buildTools() {
        List<Tool> list = new ArrayList<>();
        // The update check needs the hosting MainActivity, so in any other host the tap does
        // nothing.
        list.add(new Tool("检查更新", "当前 v" + BuildConfig.VERSION_NAME, R.drawable.ic_update, () -> {
            if (getActivity() instanceof MainActivity) Updater.check((MainActivity) getActivity(), true);
        }));
        list.add(new Tool("全站搜索", "帖子 / 板块 / 关键词", R.drawable.ic_search,
                () -> startActivity(new Intent(getContext(), SearchActivity.class))));
        list.add(new Tool("网页版论坛", "切到完整网页模式", R.drawable.ic_forum,
                () -> open("https://www.forumhub.example/forum.php?mobile=no", "网页版")));
        list.add(new Tool("下载最新版", "获取最新安装包", R.drawable.ic_share,
                () -> open("https://www.forumhub.example/m/", "下载最新版")));
        list.add(new Tool("注册账号", "免费注册中非论坛账号", R.drawable.ic_mine,
                () -> open("https://www.forumhub.example/member.php?mod=register", "注册账号")));
        list.add(new Tool("清空图片缓存", "释放占用空间", R.drawable.ic_star, () -> {
            // Empties the shared Image.CACHE and confirms with a toast.
            Image.CACHE.evictAll();
            U.toast("缓存已清理");
        }));
        list.add(new Tool("复制站点地址", "www.forumhub.example", R.drawable.ic_arrow, () -> {
            // Any failure here, including a missing clipboard service, lands in the catch, which
            // shows the address so the user can note it by hand.
            try {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("site", "https://www.forumhub.example"));
                U.toast("站点地址已复制");
            } catch (Exception e) { U.toast("复制失败，请手动记录 https://www.forumhub.example"); }
        }));
        list.add(new Tool("关于与版本", "查看当前版本信息", R.drawable.ic_tools,
                () -> U.toast("ForumHub 手机版 " + BuildConfig.VERSION_NAME)));
        return list;
    }

    /** 两列网格，留出视觉分隔 */
    private void fillGrid(List<Tool> list) {
        LinearLayout row = null;
        // Even indexes open a new row and odd ones join it; for example, 8 tools give rows for
        // indexes 0–1, 2–3, 4–5 and 6–7 with no filler.
        for (int i = 0; i < list.size(); i++) {
            final Tool t = list.get(i);
            if (i % 2 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.topMargin = U.dp(10);
                grid.addView(row, rp);
            }
            View card = card(t);
            // Zero width with weight 1 splits the row evenly; margins of 0/5 and 5/0 leave a 10dp
            // gap between the two cards.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cp.leftMargin = U.dp(i % 2 == 0 ? 0 : 5);
            cp.rightMargin = U.dp(i % 2 == 0 ? 5 : 0);
            row.addView(card, cp);
            // 奇数项补一个占位，保证卡片宽度一致
            if (i == list.size() - 1 && (i % 2 == 0)) {
                View filler = new View(getContext());
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, U.dp(1), 1);
                fp.leftMargin = U.dp(5);
                row.addView(filler, fp);
            }
        }
    }

    private View card(final Tool t) {
        final LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(U.dp(10), U.dp(16), U.dp(10), U.dp(15));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        bg.setCornerRadius(U.dp(12));
        cell.setBackground(bg);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(t.icon);
        icon.setColorFilter(U.color(U.RED));
        cell.addView(icon, new LinearLayout.LayoutParams(U.dp(26), U.dp(26)));

        TextView title = new TextView(getContext());
        title.setText(t.title);
        title.setTextSize(14);
        title.setTextColor(U.color(U.DARK));
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, U.dp(9), 0, 0);
        cell.addView(title);

        TextView sub = new TextView(getContext());
        sub.setText(t.sub);
        sub.setTextSize(10.5f);
        sub.setTextColor(U.color(U.GRAY));
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, U.dp(3), 0, 0);
        cell.addView(sub);

        // Clicks can arrive after the fragment is detached, and the actions use getContext or
        // getActivity; any exception an action throws becomes a generic toast instead of a crash.
        cell.setOnClickListener(v -> {
            if (!isAdded()) return;
            try { t.action.run(); }
            catch (Exception e) { U.toast("该工具暂不可用"); }
        });
        return cell;
    }

    /* ---------- 数据 ---------- */

    public static class Tool {
        /**
         * Immutable once built; card reads these fields directly.
         */
        final String title, sub; final int icon; final Runnable action;
        public Tool(String title, String sub, int icon, Runnable action) {
            this.title = title; this.sub = sub; this.icon = icon; this.action = action;
        }
    }

    private View header() {
        LinearLayout h = new LinearLayout(getContext());
        h.setOrientation(LinearLayout.VERTICAL);
        h.setPadding(U.dp(18), U.dp(18), U.dp(18), U.dp(18));
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{0xFFEF0909, 0xFFB00606});
        h.setBackground(g);
        TextView t = new TextView(getContext()); t.setText("工具中心"); t.setTextSize(17); t.setTextColor(0xFFFFFFFF); t.setTypeface(Typeface.DEFAULT_BOLD); h.addView(t);
        // Alpha 0xE6 makes the subtitle slightly translucent white.
        TextView s = new TextView(getContext()); s.setText("实用工具箱 · 持续更新"); s.setTextSize(11.5f); s.setTextColor(0xE6FFFFFF);
        s.setPadding(0, U.dp(4), 0, 0); h.addView(s);
        return h;
    }

    private TextView section(String s) {
        TextView t = new TextView(getContext()); t.setText(s); t.setTextSize(12);
        t.setTextColor(U.color(U.GRAY)); t.setPadding(U.dp(16), U.dp(14), U.dp(16), U.dp(2));
        return t;
    }

    private void open(String url, String title) {
        // Guards the web launch when the fragment no longer has a context.
        if (getContext() == null) return;
        MainActivity.openWeb(getContext(), url, title);
    }
}
