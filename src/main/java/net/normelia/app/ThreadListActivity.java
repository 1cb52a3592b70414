/*
 * Shows one forum's threads, taking fid and name from the starting Intent, as an endlessly
 * scrolling list. load() requests the current page through Api.threads. Success appends items,
 * advances page and decides end; failure leads to silent retries or an on-screen retry message.
 * busy, end and page are shared by load(), the scroll listener and the tap handler, and the busy
 * check stops the scroll listener from starting a second request while one is running or a silent
 * retry waits.
 * Long-pressing the message opens the forum's web page in WebActivity.
 */
package net.normelia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

/** 板块帖子列表 */
public class ThreadListActivity extends AppCompatActivity {
    /**
     * page is the next page to request. It starts at 1 and is advanced after each success.
     */
    private int fid, page = 1;
    private boolean end = false, busy = false, retried = false;
    private int softRetry = 0;   // err: items already loaded -> soft retry (max 2), then stop
    private String name;
    private ThreadListAdapter ad;
    private RecyclerView rv;
    private int emptyStreak = 0;  // 连续空页计数
    private ProgressBar loading;
    private TextView empty;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_list);
        fid = getIntent().getIntExtra("fid", 0);
        name = getIntent().getStringExtra("name"); if (name == null) name = "版块";
        ((TextView) findViewById(R.id.title)).setText(name);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // 板块列表：标题栏右上角放「搜索」
        ImageView btnAction = findViewById(R.id.btnAction);
        btnAction.setVisibility(View.VISIBLE);
        btnAction.setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        loading = findViewById(R.id.loading);
        empty = findViewById(R.id.empty);
        // 出现重试提示时点一下可重试
        empty.setOnClickListener(v -> {
            if (empty.getText() != null && empty.getText().toString().contains("点击重试")) {
                // Clears end so a list that stopped can load again; retried is left unchanged.
                end = false; empty.setVisibility(View.GONE); load();
            }
        });
        empty.setOnLongClickListener(v -> { openWebFallback(); return true; }); // 长按直接看网页版
        rv = findViewById(R.id.recycler);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        ad = new ThreadListAdapter();
        rv.setAdapter(ad);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                // Only downward scrolls load more, and never while busy or after the end.
                if (dy <= 0 || end || busy) return;
                int last = lm.findLastVisibleItemPosition();
                // Loads once one of the last three rows is visible; with 20 items, that happens
                // when row 17 shows.
                if (last >= ad.getItemCount() - 3) load();
            }
        });
        load();
    }

    /** 网页版兜底：用 webview 打开原站板块页 */
    void openWebFallback() {
        WebActivity.openWebPage(this, "https://www.forum-site.example/forum-" + fid + "-1.html", name);
    }

    void load() {
        busy = true; loading.setVisibility(View.VISIBLE);
        Api.threads(fid, page, "new", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                busy = false; retried = false; softRetry = 0; loading.setVisibility(View.GONE);
                List<T> list = HomeFrag.parseThreads(Api.pick(d, "threads", "list", "data", "items", "rows"));
                int n = list == null ? 0 : list.size();
                if (n == 0) {
                    emptyStreak++;
                    // 空页：无更多，或连续3个空页时视为到底
                    end = !Api.hasMore(d, 0, 20) || emptyStreak >= 3;
                } else { emptyStreak = 0; ad.add(list); end = !Api.hasMore(d, n, 20); }
                // A page number in the reply wins over the local count, so a reply carrying page 4
                // makes the next request page 5.
                page = d.optInt("page", page) + 1;
                empty.setVisibility(ad.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (ad.getItemCount() == 0) empty.setText(end ? "该版块暂无帖子" : "暂无更多内容");
            }
            @Override public void err(String msg) {
                busy = false;
                loading.setVisibility(View.GONE);
                // 已有数据时，加载失败静默重试
                if (ad.getItemCount() > 0 && softRetry < 2) {
                    softRetry++; busy = true;
                    rv.postDelayed(() -> load(), softRetry == 1 ? 700 : 1500);  // 两次重试后放弃，避免死循环
                    return;
                }
                // 首屏加载失败：自动重试一次，仍失败再给"重试/看网页版"入口
                if (ad.getItemCount() == 0 && !retried) {
                    retried = true;
                    empty.setText("网络不稳定，正在重试…");
                    empty.setVisibility(View.VISIBLE);
                    rv.postDelayed(() -> load(), 900);
                } else if (ad.getItemCount() == 0) {
                    empty.setText("加载失败，点击重试\n（长按直接用网页版打开）\n" + (msg == null ? "" : msg));
                    empty.setVisibility(View.VISIBLE);
                }
                else U.toast(msg);
            }
        });
    }

}
