/*
 * Loads the forum list through Api.forums and flattens each group into a header string followed by
 * one F row per forum, which are handed to ForumAdapter as one mixed list. A spinner shows while a
 * request runs. A failed request is retried once without telling the user, and only a second
 * failure opens the error box. The flags loaded and retried are shared between onViewCreated, the
 * tap handler on the error box and both callbacks. load needs onViewCreated to have run first,
 * because it uses the loading view.
 */
package net.normelia.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 版块页：分区名称 + 版块卡片（名称 + 主题数 + 子版块）。 */
public class ForumFrag extends Fragment {
    private RecyclerView recycler;
    private ForumAdapter adapter;
    private ProgressBar loading;
    private View errbox;
    private TextView errmsg;
    /**
     * Becomes true only after a successful response, so onViewCreated does not request again when
     * the view is recreated.
     */
    private boolean loaded = false;
    /**
     * Becomes true once the single automatic retry has been used. Success and a tap on the error
     * box both reset it, so every manual retry also gets one silent retry.
     */
    private boolean retried = false;

    /**
     * A null or empty message shows the generic network hint. The long-press hint is appended only
     * when a real message is shown, yet the long-press listener that opens the web forum page is
     * attached in both cases.
     */
    void showErr(String m) {
        if (errbox == null) return;
        errbox.setVisibility(View.VISIBLE);
        if (errmsg != null) {
            boolean hasMsg = m != null && m.length() > 0;
            errmsg.setText((hasMsg ? m : "请检查网络后重试") + (hasMsg ? "\n（长按直接用网页版打开）" : ""));
            errmsg.setOnLongClickListener(v -> {
                WebActivity.openWebPage(v.getContext(), "https://www.board.example/forum.php", "版块");
                return true;
            });
        }
    }
    void hideErr() { if (errbox != null) errbox.setVisibility(View.GONE); }

    /**
     * One forum row: desc holds the thread and post counts, plus a second line of sub-forum names
     * when there are any.
     */
    public static class F {
        public int fid; public String name, desc;
        F(int f, String n, String d) { fid = f; name = n; desc = d; }
    }

    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        return i.inflate(R.layout.frag_forum, c, false);
    }

    @Override public void onViewCreated(View v, Bundle b) {
        recycler = v.findViewById(R.id.recycler);
        loading = v.findViewById(R.id.loading);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        if (adapter == null) adapter = new ForumAdapter();
        recycler.setAdapter(adapter);
        errbox = v.findViewById(R.id.errbox);
        errmsg = v.findViewById(R.id.errmsg);
        // Resetting retried before load lets a manual retry go through the same one-silent-retry
        // cycle as the first request.
        if (errbox != null) errbox.setOnClickListener(x -> { hideErr(); retried = false; load(); });
        if (!loaded) load();
    }

    public void load() {
        hideErr();
        loading.setVisibility(View.VISIBLE);
        Api.forums(new Api.Cb() {
            public void ok(JSONObject r) {
                // The reply can arrive after the fragment is detached; touching its views or
                // context at that point would fail.
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                List<Object> items = new ArrayList<>();
                JSONArray groups = Api.pick(r, "groups", "list", "forums", "data");
                // A response without a groups array is treated as empty, so it still shows an
                // empty list and counts as loaded, rather than raising an error.
                if (groups == null) groups = new JSONArray();
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject g = groups.optJSONObject(i);
                    if (g == null) continue;
                    String gname = g.optString("name");
                    // Groups with no name get no header row, but their forums are still listed.
                    if (gname.length() > 0) items.add(gname);
                    JSONArray fs = g.optJSONArray("forums");
                    if (fs == null) continue;
                    for (int j = 0; j < fs.length(); j++) {
                        JSONObject f = fs.optJSONObject(j);
                        if (f == null) continue;
                        StringBuilder subs = new StringBuilder();
                        JSONArray sa = f.optJSONArray("subs");
                        if (sa != null) for (int k = 0; k < sa.length(); k++) {
                            JSONObject s = sa.optJSONObject(k);
                            if (s != null) {
                                if (subs.length() > 0) subs.append(" · ");
                                subs.append(s.optString("name"));
                            }
                        }
                        // optInt returns 0 for missing fields. For example, threads 12, posts 340
                        // and subs A and B give "12 主题 · 340 帖" with "A · B" on the next line.
                        String desc = f.optInt("threads") + " 主题 · " + f.optInt("posts") + " 帖";
                        if (subs.length() > 0) desc += "\n" + subs;
                        items.add(new F(f.optInt("fid"), f.optString("name"), desc));
                    }
                }
                adapter.setItems(items);
                loaded = true; retried = false;
                hideErr();
            }
            public void err(String msg) {
                if (!isAdded()) return;
                loading.setVisibility(View.GONE);
                if (!retried) { retried = true; load(); return; }   // 静默重试一次；再失败才显示错误
                showErr(msg);
            }
        });
    }
}
