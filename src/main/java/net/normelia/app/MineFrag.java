/*
 * Builds the "Mine" tab as a scrolling list of views created in code, with a user card on top that
 * is filled in from the saved login state in U. build() creates every view once per view creation
 * and then calls refresh(). refresh() writes the cached login data into the card and starts Api.me
 * to sync the real profile. While the fragment is resumed, the shared authListener calls refresh()
 * again whenever the auth state changes. Each row opens a page in MainActivity.openWeb, clears the
 * image cache, or logs the user out.
 */
package net.normelia.app;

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

import org.json.JSONObject;

/** 我的 Tab：登录入口、我的主题/收藏/回复 WebView、退出登录。 */
public class MineFrag extends Fragment {
    private LinearLayout root;
    private TextView nameView, subView;
    private ImageView avatarView;

    /**
     * The same instance is registered in onResume and passed to clearAuthListener in onPause, so
     * it must stay a single final field. The isAdded() check stops a late callback from touching
     * views of a detached fragment.
     */
    private final U.AuthListener authListener = t -> { if (isAdded()) refresh(); };

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        View v = inf.inflate(R.layout.frag_mine, c, false);
        root = v.findViewById(R.id.mineRoot);
        build();
        return v;
    }

    @Override public void onResume() { super.onResume(); U.setAuthListener(authListener); refresh(); }
    @Override public void onPause()  { U.clearAuthListener(authListener); super.onPause(); }

    /** 刷新顶部用户卡。 */
    void refresh() {
        // Does nothing until build() has created the card views, so calls that arrive before the
        // view exists are harmless.
        if (nameView == null) return;
        if (U.isLogin()) {
            nameView.setText(U.uname());
            subView.setText("UID " + U.uid() + " · 已登录");
            // A saved avatar URL wins; when it is empty the avatar is taken from
            // ThreadBinder.avatarUrl for the current uid.
            Image.circle(avatarView, U.avatar().length() > 0 ? U.avatar() : ThreadBinder.avatarUrl(U.uid()));
            // 异步用 token 校验并刷新真实资料
            Api.me(new Api.Cb() { public void ok(JSONObject d) {
                if (!isAdded()) return;
                // Ignores a response with neither uid nor username, so an empty reply cannot
                // overwrite the cached identity.
                if (d.optInt("uid") == 0 && d.optString("username").isEmpty()) return;
                // Keeps the existing token, and each field falls back to its cached value when the
                // key is missing. For example, a reply holding only uid 12 keeps the stored
                // username and avatar.
                U.saveLogin(U.token(), d.optInt("uid", U.uid()), d.optString("username", U.uname()), d.optString("avatar", U.avatar()));
                nameView.setText(U.uname());
            } public void err(String msg) {
                if (!isAdded()) return;
                // Only redraws if the login state was cleared by the time the error arrived. That
                // call takes the logged-out branch, so it never starts another Api.me request.
                if (!U.isLogin()) refresh();
            }});
        } else {
            nameView.setText("点击登录");
            subView.setText("登录后可发帖、回复、查看我的主题");
            avatarView.setImageDrawable(null);
            // Clears any loaded avatar and shows a flat grey placeholder instead.
            avatarView.setBackgroundColor(Image.PLACEHOLDER);
        }
    }

    void build() {
        // Clearing first keeps views from piling up when build() runs again for a recreated view.
        root.removeAllViews();
        // 顶部用户卡 —— 已登录显示昵称，未登录显示"点击登录"
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(U.dp(18), U.dp(22), U.dp(18), U.dp(22));
        card.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xffef0909, 0xffb00606}));
        avatarView = new ImageView(getContext());
        card.addView(avatarView, new LinearLayout.LayoutParams(U.dp(56), U.dp(56)));
        LinearLayout txt = new LinearLayout(getContext());
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(U.dp(13), 0, 0, 0);
        nameView = new TextView(getContext()); nameView.setTextSize(17); nameView.setTextColor(0xffffffff);
        nameView.setTypeface(Typeface.DEFAULT_BOLD); txt.addView(nameView);
        subView = new TextView(getContext()); subView.setTextSize(11.5f); subView.setTextColor(0xe6ffffff);
        subView.setPadding(0, U.dp(4), 0, 0); txt.addView(subView);
        card.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Tapping the card only opens LoginActivity when logged out. A logged-in tap does nothing.
        card.setOnClickListener(v -> { if (!U.isLogin()) startActivity(new Intent(getContext(), LoginActivity.class)); });
        root.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(gap());
        // 我的内容
        root.addView(section("我的"));
        root.addView(row("我的主题", "查看我发布的帖子",
                v -> open("https://www.forum.example/home.php?mod=space&do=thread&view=me", "我的主题")));
        root.addView(row("我的收藏", "收藏的帖子与版块",
                v -> open("https://www.forum.example/home.php?mod=space&do=favorite", "我的收藏")));
        root.addView(row("我的回复", "我参与过的讨论",
                v -> open("https://www.forum.example/home.php?mod=space&do=thread&type=reply", "我的回复")));

        root.addView(gap());
        root.addView(section("账号与设置"));
        root.addView(row("注册新账号", "免费注册中非论坛账号",
                v -> open("https://www.forum.example/member.php?mod=register", "注册账号")));
        // Empties only Image.CACHE. Nothing else is cleared in this handler.
        root.addView(row("清除缓存", "清理图片与页面缓存",
                v -> { Image.CACHE.evictAll(); U.toast("缓存已清理"); }));
        root.addView(row("清爽模式 / 网页版", "切换到完整网页浏览",
                v -> open("https://www.forum.example/forum.php?mobile=no", "网页版")));

        root.addView(gap());
        root.addView(section("关于"));
        root.addView(row("关于中非论坛", "中非经贸合作 · 产业对接 · 人文交流",
                v -> open("https://www.forum.example/about.php", "关于我们")));
        root.addView(row("退出登录", U.isLogin() ? "退出当前账号" : "当前未登录", v -> {
            if (!U.isLogin()) { U.toast("当前未登录"); return; }
            // The card is redrawn directly right after logout, so it switches to the logged-out
            // look at once.
            U.logout();
            refresh();
            U.toast("已退出登录");
        }));

        TextView ver = new TextView(getContext());
        ver.setText("NormeLia 手机版 " + (getContext() == null ? "" : BuildConfig.VERSION_NAME)
                + "\n Powered by Discuz! X3.5 · www.forum.example");
        ver.setTextSize(10.5f); ver.setTextColor(0xffb4b4ba); ver.setGravity(Gravity.CENTER);
        ver.setPadding(0, U.dp(20), 0, U.dp(24));
        root.addView(ver);

        // Runs last, once nameView, subView and avatarView exist, so the first refresh fills the
        // card.
        refresh();
    }

    void open(String url, String title) { MainActivity.openWeb(getContext(), url, title); }

    /**
     * A blank spacer 10dp high that fills the full width, used between sections.
     */
    View gap() { View v = new View(getContext());
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(10))); return v; }
    TextView section(String t) { TextView tv = new TextView(getContext()); tv.setText(t); tv.setTextSize(12);
        tv.setTextColor(U.color(U.GRAY)); tv.setPadding(U.dp(16), U.dp(2), U.dp(16), U.dp(6)); return tv; }

    /**
     * Title and subtitle are stacked in a column with weight 1, taking the width left over by the
     * 16dp arrow. The click listener sits on the inner row, so the 1-pixel separator added below
     * it in the wrapper is not clickable.
     */
    View row(String title, String sub, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundColor(0xffffffff); r.setPadding(U.dp(16), U.dp(13), U.dp(14), U.dp(13));
        LinearLayout txt = new LinearLayout(getContext()); txt.setOrientation(LinearLayout.VERTICAL);
        TextView t1 = new TextView(getContext()); t1.setText(title);
        t1.setTextSize(14.5f); t1.setTextColor(U.color(U.DARK)); txt.addView(t1);
        TextView t2 = new TextView(getContext()); t2.setText(sub);
        t2.setTextSize(11); t2.setTextColor(U.color(U.GRAY)); t2.setPadding(0, U.dp(2), 0, 0); txt.addView(t2);
        r.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arr = new ImageView(getContext()); arr.setImageResource(R.drawable.ic_arrow);
        arr.setColorFilter(0xffC8C8CC); r.addView(arr, new LinearLayout.LayoutParams(U.dp(16), U.dp(16)));
        r.setOnClickListener(click);
        LinearLayout wrap = new LinearLayout(getContext()); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(r);
        View sep = new View(getContext()); sep.setBackgroundColor(U.color(U.LINE));
        wrap.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return wrap;
    }
}
