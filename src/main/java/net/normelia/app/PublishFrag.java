/*
 * Builds the publish tab: a vertical list of forums grouped under headers and fetched from
 * Api.forums. Tapping a forum either sends the user to LoginActivity or opens ComposeActivity for
 * that forum. The root layout is created in code, and load() fills it once, with the loaded flag
 * guarding repeat loads. The forum groups go between the top header and the tip section.
 */
package net.normelia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

/** 发布 Tab：选版块 → 原生发帖（ComposeActivity）。 */
public class PublishFrag extends Fragment {
    private LinearLayout root;
    /**
     * Set to true only when the forum response has been handled. A failed fetch leaves it false,
     * so the next view creation tries again.
     */
    private boolean loaded = false;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        if (root != null) return root;   // a recreated view keeps the loaded list
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(U.color("#F5F5F7"));
        return root;
    }

    @Override public void onViewCreated(View v, Bundle s) {
        if (!loaded) load();
    }

    void load() {
        // Starts from an empty root, so the top header is the first child.
        root.removeAllViews();
        root.addView(header("选择要发布的版块"));
        // The tip section is appended right after this call; the forum groups are inserted after
        // the top header, so they stay above the tip whenever the answer comes.
        Api.forums(new Api.Cb() { public void ok(JSONObject d) {
            if (!isAdded()) return;
            // A missing group array is treated as empty. No rows are shown, but loaded still
            // becomes true.
            JSONArray groups = Api.pick(d, "groups", "list", "forums", "data");
            if (groups == null) groups = new JSONArray();
            int at = 1;
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i); if (g == null) continue;
                JSONArray fl = g.optJSONArray("forums");
                // Groups with no forums are skipped entirely, so no header appears without rows
                // under it.
                if (fl == null || fl.length() == 0) continue;
                root.addView(header(g.optString("name")), at++);
                for (int j = 0; j < fl.length(); j++) {
                    JSONObject f = fl.optJSONObject(j); if (f == null) continue;
                    // Copied into finals for the click lambda. A forum without a "fid" key gets 0.
                    final int fid = f.optInt("fid"); final String fn = f.optString("name");
                    // The subtitle is the thread count followed by the topics label, for example
                    // 42 threads shows "42 主题".
                    root.addView(row(fn, f.optInt("threads") + " 主题", v -> {
                        // Login is checked at tap time, so signing in later works without
                        // reloading the list.
                        if (!U.isLogin()) { U.toast("请先登录后发布"); startActivity(new Intent(getContext(), LoginActivity.class)); return; }
                        Intent it = new Intent(getContext(), ComposeActivity.class);
                        // ComposeActivity receives the forum id and a title built as the publish
                        // prefix plus the forum name.
                        it.putExtra("fid", fid); it.putExtra("fname", "发布 · " + fn);
                        startActivity(it);
                    }), at++);
                }
            }
            loaded = true;
        } public void err(String msg) { if(isAdded()) U.toast(msg); } });
        root.addView(header("提示"));
        TextView tip = new TextView(getContext()); tip.setText("选择版块即可在 App 内直接发布主题，支持文字与换行；图片附件请在网页版上传。");
        tip.setTextSize(12); tip.setTextColor(U.color(U.GRAY));
        tip.setPadding(U.dp(14), U.dp(4), U.dp(14), U.dp(20));
        root.addView(tip);
    }

    TextView header(String t) { TextView tv = new TextView(getContext()); tv.setText(t); tv.setTextSize(12);
        tv.setTextColor(U.color(U.GRAY)); tv.setPadding(U.dp(16), U.dp(14), U.dp(16), U.dp(6)); return tv; }
    /**
     * A white clickable row with the title and thread count on the left and a grey arrow on the
     * right. It is wrapped with a 1-pixel separator beneath it.
     */
    View row(String title, String sub, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(getContext()); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); r.setBackgroundColor(0xffffffff);
        r.setPadding(U.dp(16), U.dp(13), U.dp(14), U.dp(13));
        LinearLayout txt = new LinearLayout(getContext()); txt.setOrientation(LinearLayout.VERTICAL);
        TextView t1 = new TextView(getContext()); t1.setText(title); t1.setTextSize(14.5f); t1.setTextColor(U.color(U.DARK)); txt.addView(t1);
        TextView t2 = new TextView(getContext()); t2.setText(sub); t2.setTextSize(11); t2.setTextColor(U.color(U.GRAY)); t2.setPadding(0, U.dp(2), 0, 0); txt.addView(t2);
        r.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arr = new ImageView(getContext()); arr.setImageResource(R.drawable.ic_arrow); arr.setColorFilter(0xffC8C8CC);
        r.addView(arr, new LinearLayout.LayoutParams(U.dp(16), U.dp(16)));
        r.setOnClickListener(click);
        View sep = new View(getContext()); sep.setBackgroundColor(U.color(U.LINE));
        LinearLayout wrap = new LinearLayout(getContext()); wrap.setOrientation(LinearLayout.VERTICAL); wrap.addView(r); wrap.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return wrap;
    }
}
