/*
 * Loads the home feed through Api.home, parses its banner, notice, navigation, latest and hot
 * sections, and hands them all to one HomeAdapter in a single setData call. The spinner is shown
 * for each request. A failed request is retried once silently before the error box appears.
 * Tapping the error box starts a fresh load. The loaded flag stops a recreated view from fetching
 * again once data has arrived.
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

/** 首页：横幅 + 公告 + 快捷导航 + 最新/热门帖子。 */
public class HomeFrag extends Fragment {
    private RecyclerView rv;
    private HomeAdapter ad;
    private ProgressBar loading;
    private View errbox;
    private TextView errmsg;
    /**
     * retried allows exactly one automatic retry per run of failures. A success or a user tap
     * resets it.
     */
    private boolean loaded = false, retried = false;

    /**
     * A null or empty message falls back to a generic prompt, and only a real message gets the
     * long-press hint appended. The long-press listener that opens the web version is attached
     * either way.
     */
    void showErr(String m) {
        if (errbox == null) return;
        errbox.setVisibility(View.VISIBLE);
        if (errmsg != null) {
            boolean has = m != null && m.length() > 0;
            errmsg.setText((has ? m : "请检查网络后重试") + (has ? "\n（长按直接用网页版打开）" : ""));
            errmsg.setOnLongClickListener(v -> { WebActivity.openWebPage(v.getContext(), "https://www.forum.example/", "中非论坛"); return true; });
        }
    }
    void hideErr() { if (errbox != null) errbox.setVisibility(View.GONE); }

    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        return i.inflate(R.layout.frag_home, c, false);
    }

    @Override public void onViewCreated(View v, Bundle s) {
        rv = v.findViewById(R.id.recycler);
        loading = v.findViewById(R.id.loading);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        if (ad == null) ad = new HomeAdapter(getContext());
        rv.setAdapter(ad);
        errbox = v.findViewById(R.id.errbox);
        errmsg = v.findViewById(R.id.errmsg);
        // Clearing retried gives the user-started load its own silent retry before the error box
        // can return.
        if (errbox != null) errbox.setOnClickListener(b -> { hideErr(); retried = false; load(); });
        if (!loaded) load();
    }

    public void load() {
        hideErr();
        loading.setVisibility(View.VISIBLE);
        Api.home(new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // The callback can arrive after the fragment is detached, so the isAdded check
                // keeps it from touching views that no longer belong to a live fragment.
                if (!isAdded()) return; loading.setVisibility(View.GONE);
                // Each section is looked up through Api.pick under several alternative key names.
                // A null result becomes an empty list in parseThreads.
                List<T> banners = parseThreads(Api.pick(d, "banners", "slides", "top"));
                List<T> latest = parseThreads(Api.pick(d, "latest", "newthread", "new"));
                List<T> hot = parseThreads(Api.pick(d, "hot", "hotthread", "hottest"));
                List<Object[]> notices = new ArrayList<>();
                JSONArray na = Api.pick(d, "notices", "notice", "announce");
                // Notices are packed positionally as {tid, subject, time} and nav entries as {fid,
                // name}. Missing fields become 0 or an empty string through optInt and optString,
                // and non-object entries are skipped.
                if (na != null) for (int i = 0; i < na.length(); i++) { JSONObject o = na.optJSONObject(i); if (o != null) notices.add(new Object[]{o.optInt("tid"), o.optString("subject"), o.optString("time")}); }
                List<Object[]> nav = new ArrayList<>();
                JSONArray nv = Api.pick(d, "nav", "navs", "forums");
                if (nv != null) for (int i = 0; i < nv.length(); i++) { JSONObject o = nv.optJSONObject(i); if (o != null) nav.add(new Object[]{o.optInt("fid"), o.optString("name")}); }
                ad.setData(banners, notices, nav, latest, hot);
                loaded = true; retried = false; hideErr();
            }
            @Override public void err(String m) {
                if (!isAdded()) return; loading.setVisibility(View.GONE);
                // The first failure sets retried to true and calls load again. A second
                // failure reaches showErr.
                if (!retried) { retried = true; load(); return; }
                showErr(m);
            }
        });
    }

    /**
     * Returns an empty list, never null, for a missing array, and passes each object entry to
     * T.parse.
     */
    static List<T> parseThreads(JSONArray a) {
        List<T> out = new ArrayList<>(); if (a == null) return out;
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(T.parse(o)); }
        return out;
    }
}
