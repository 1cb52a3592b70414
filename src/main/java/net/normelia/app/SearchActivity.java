/*
 * Runs a single-page keyword search for threads and shows the results in a list, with a spinner
 * while waiting and a text line for "no results" or errors. Every trigger goes into search(): the
 * search button, the keyboard search key and tapping the retry text. search() calls Api.search for
 * page 1 and replaces the list on success. The retried flag is shared between the triggers and the
 * callbacks, and allows one automatic retry before the user must tap.
 */
package net.normelia.app;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private EditText et;
    private ProgressBar loading;
    private TextView empty;
    private ThreadListAdapter ad;
    /**
     * True once an automatic retry is scheduled; cleared on success, by the search button, the
     * keyboard search key and the retry tap.
     */
    private boolean retried = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_search);
        et = findViewById(R.id.etKw);
        loading = findViewById(R.id.loading);
        empty = findViewById(R.id.empty);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        RecyclerView rv = findViewById(R.id.recycler);
        rv.setLayoutManager(new LinearLayoutManager(this));
        ad = new ThreadListAdapter();
        rv.setAdapter(ad);
        findViewById(R.id.btnSearch).setOnClickListener(v -> { retried = false; search(); });
        // 手动重试：只在出现重试提示时生效
        empty.setOnClickListener(v -> {
            // Acts only while the text asks for a tap (点击重试); tapping the waiting message or the
            // no-results message does nothing.
            if (empty.getText() != null && empty.getText().toString().contains("点击重试")) {
                retried = false; empty.setVisibility(View.GONE); search();
            }
        });
        et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { retried = false; search(); return true; }
            return false;
        });
        // 打开搜索页后稍延迟弹出键盘
        et.postDelayed(() -> {
            et.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }, 250);
    }

    void search() {
        // The query is trimmed, so a blank or whitespace-only query only shows a toast and sends
        // no request.
        String kw = et.getText().toString().trim();
        if (kw.length() == 0) { U.toast("请输入关键词"); return; }
        loading.setVisibility(View.VISIBLE); empty.setVisibility(View.GONE);
        Api.search(kw, 1, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                retried = false;
                loading.setVisibility(View.GONE);
                // Results replace the list rather than extend it, since only page 1 is requested.
                ad.clear();
                List<T> list = HomeFrag.parseThreads(Api.pick(d, "threads", "list", "data", "items", "rows"));
                ad.add(list);
                if (list.isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                    empty.setText("没有找到与「" + kw + "」相关的帖子");
                }
            }
            @Override public void err(String msg) {
                loading.setVisibility(View.GONE); empty.setVisibility(View.VISIBLE);
                // The first failure shows a waiting message and calls search() again after 900 ms.
                // A second failure in a row shows the error, or a default text when it is null,
                // with the tap-to-retry hint.
                if (!retried) {
                    retried = true;
                    empty.setText("网络不稳定，正在重试…");
                    et.postDelayed(() -> search(), 900);
                } else empty.setText((msg == null ? "网络连接失败" : msg) + "\n点击重试");
            }
        });
    }
}
