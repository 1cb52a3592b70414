/*
 * Shows one forum thread. It takes a thread id from intent extras or a link and fetches page 1
 * with Api.thread. The opening post is drawn into the full-width body WebView and each reply
 * becomes a card in commentBox; later pages are appended on request through a footer button.
 * Replies with markup get their own small WebView, whose page script reports its content height
 * back through a JavaScript bridge so the view can be resized; plain replies become TextViews with
 * tags stripped. curPage, hasMore and loadingMore are shared by render, loadMore and
 * refreshMoreBtn, and tid is checked so late page results are dropped after onNewIntent switches
 * threads.
 */
package net.normelia.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadActivity extends AppCompatActivity {
    /**
     * Thread id; onCreate and onNewIntent finish the activity rather than keep a value of zero or
     * less.
     */
    private int tid;
    /**
     * Shared-text title for share(); render replaces it when the response carries a subject and
     * keeps the old value otherwise.
     */
    private String subject = "";
    private WebView body;
    private LinearLayout commentBox;
    private TextView commentTitle;
    private EditText replyInput;
    private TextView btnReply;
    private boolean sending = false;
    /**
     * Last pixel height applied to body by resize, kept so that small height reports from the page
     * script can be ignored.
     */
    private int curH = 0;
    /**
     * Web-page address used by the web button; it stays empty until render fills it, so a tap
     * before the first response ends in openWeb's empty-address toast.
     */
    private String curWebUrl = "";
    private int curPage = 1;
    /**
     * hasMore is set from the last page response and gates the footer button; loadingMore blocks a
     * second page request while one is in flight.
     */
    private boolean hasMore = false;
    private boolean loadingMore = false;
    /**
     * Each counter allows exactly one automatic retry of its request before giving up, and is
     * reset to zero on success.
     */
    private int mainRetry = 0, moreRetry = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_thread);
        // The integer extra wins; the link in the intent data is parsed only when no positive
        // extra id was supplied.
        tid = getIntent().getIntExtra("tid", 0);
        if (tid <= 0) tid = tidFromUri(getIntent().getData());
        subject = getIntent().getStringExtra("subject");
        if (subject == null) subject = "";

        // A missing or unparsable id cannot be loaded, so the activity closes before any view is
        // wired.
        if (tid <= 0) {
            U.toast("帖子参数无效");
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText("帖子详情");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnShare).setOnClickListener(v -> share());
        View webBtn = findViewById(R.id.btnWeb);
        if (webBtn != null) webBtn.setOnClickListener(v -> openWeb(curWebUrl));
        commentBox = findViewById(R.id.commentBox);
        commentTitle = findViewById(R.id.commentTitle);
        replyInput = findViewById(R.id.replyInput);

        body = findViewById(R.id.body);
        WebCompat.apply(body);
        body.setBackgroundColor(Color.WHITE);
        body.setVerticalScrollBarEnabled(false);
        body.setHorizontalScrollBarEnabled(false);
        // The name "Android" matches the Android.setH calls in the script that js() injects into
        // the body page.
        body.addJavascriptInterface(new Bridge(), "Android");
        body.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                WebCompat.handleSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                // Relative hrefs are handed to Api.resolve with the forum root as base; if it
                // returns null, the raw value is kept.
                String abs = Api.resolve("https://www.forum.example/", u);
                if (abs != null) u = abs;
                if (u != null && u.toLowerCase().startsWith("http")) {
                    openWeb(u);
                }
                // Returning true means this WebView never navigates by itself; http(s) targets
                // open in WebActivity and any other scheme is silently dropped.
                return true;
            }
        });

        btnReply = findViewById(R.id.btnReply);
        btnReply.setOnClickListener(v -> doReply());
        load();
    }

    static int tidFromUri(Uri u) {
        if (u == null) return 0;
        if (isHttp(u)) {
            int direct = tidFromPath(u.getPath());
            if (direct > 0) return direct;
        }
        // getQueryParameter throws on opaque URIs such as mailto:, and parseInt throws when digits
        // overflow an int; each catch lets the next strategy run instead of failing.
        try {
            String id = u.getQueryParameter("tid");
            if (id == null) id = u.getQueryParameter("id");
            if (id != null) {
                // Only the first digit run of the value is used, so a value such as abc99x7 gives
                // 99.
                Matcher m = Pattern.compile("(\\d+)").matcher(id);
                if (m.find()) return Integer.parseInt(m.group(1));
            }
        } catch (Exception ignored) {
        }
        try {
            String host = u.getHost();
            if (host != null) {
                Matcher m = Pattern.compile("^thread[-_/]?(\\d+)").matcher(host);
                if (m.find()) return Integer.parseInt(m.group(1));
            }
            String ssp = u.getSchemeSpecificPart();
            if (ssp != null) {
                Matcher m = Pattern.compile("thread[-_/]?(\\d+)").matcher(ssp);
                if (m.find()) return Integer.parseInt(m.group(1));
                Matcher q = Pattern.compile("[?&]tid=(\\d+)").matcher(ssp);
                if (q.find()) return Integer.parseInt(q.group(1));
            }
        } catch (Exception ignored) {
        }
        String path = u.getPath();
        String last = u.getLastPathSegment();
        try {
            Matcher m = Pattern.compile("thread-(\\d+)").matcher(path == null ? "" : path);
            if (m.find()) return Integer.parseInt(m.group(1));
            // Last resort: digits anywhere in the final path segment, so .../view/789 gives 789.
            m = Pattern.compile("(\\d+)").matcher(last == null ? "" : last);
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Scheme comparison is case-insensitive, so HTTPS links also take the path shortcut.
     */
    private static boolean isHttp(Uri u) {
        String s = u.getScheme();
        if (s == null) return false;
        s = s.toLowerCase();
        return s.equals("http") || s.equals("https");
    }

    /**
     * Matches thread followed by at most one of -, _ or / and then digits; /thread-42-1-1.html
     * gives 42, and an overflowing number gives 0.
     */
    private static int tidFromPath(String path) {
        if (path == null || path.length() == 0) return 0;
        try {
            Matcher m = Pattern.compile("thread[-_/]?([0-9]+)").matcher(path);
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (Exception ignored) {
        }
        return 0;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replacing the stored intent keeps later getIntent calls in step with the link that
        // reopened this activity.
        setIntent(i);
        int t = i.getIntExtra("tid", 0);
        if (t <= 0) t = tidFromUri(i.getData());
        if (t <= 0) {
            U.toast("帖子参数无效");
            finish();
            return;
        }
        // Reopening with the same id keeps the page and its comments as they are; a different id
        // resets paging state before load re-renders.
        if (t != tid) {
            tid = t;
            subject = "";
            curPage = 1;
            hasMore = false;
            load();
        }
    }

    /**
     * cssH is in CSS pixels from the page script; it is scaled by screen density plus 4dp of
     * slack. With density 3 and cssH 500 that is 1500 + 12 = 1512 px. Changes under 6 px are
     * skipped because the script reports every 350 ms.
     */
    void resize(int cssH) {
        if (cssH <= 0) return;
        int phone = Math.round(cssH * getResources().getDisplayMetrics().density) + U.dp(4);
        if (Math.abs(phone - curH) < 6) return;
        curH = phone;
        ViewGroup.LayoutParams p = body.getLayoutParams();
        p.height = phone;
        body.setLayoutParams(p);
    }

    /**
     * Always asks for page 1. render clears commentBox, so repeated calls after a reply rebuild
     * the list rather than add to it.
     */
    void load() {
        Api.thread(tid, 1, new Api.Cb() {
            public void ok(JSONObject r) {
                mainRetry = 0;
                if (isFinishing()) return;
                render(r);
            }

            public void err(String m) {
                if (isFinishing()) return;
                // The first failure schedules one retry after 900 ms; a second failure opens the
                // web version of the thread built from tid and closes this screen.
                if (mainRetry < 1) {
                    mainRetry++;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> load(), 900);
                    return;
                }
                U.toast("接口暂时不可用，已切换网页版打开");
                openWeb("https://www.forum.example/thread-" + tid + "-1-1.html");
                finish();
            }
        });
    }

    void render(JSONObject r) {
        // Accepts either a response holding a thread object or a flat response whose fields sit at
        // the top level.
        JSONObject t = r.optJSONObject("thread");
        if (t == null) t = r;
        subject = t.optString("subject", subject);
        ((TextView) findViewById(R.id.title)).setText("帖子详情");
        ((TextView) findViewById(R.id.subject)).setText(subject);
        ((TextView) findViewById(R.id.author)).setText(t.optString("author", "游客"));
        ((TextView) findViewById(R.id.meta)).setText(t.optString("time") + "  ·  阅读 " + t.optInt("views") + "  ·  回复 " + t.optInt("replies"));
        TextView ft = findViewById(R.id.forumTag);
        // The forum tag is read from fidname, then forumname, and is hidden when both are empty.
        String forumName = t.optString("fidname", t.optString("forumname", ""));
        if (forumName.length() == 0) ft.setVisibility(View.GONE);
        else ft.setText(forumName);
        Image.circle(findViewById(R.id.avatar), ThreadBinder.avatarUrl(t.optInt("authorid")));
        // weburl is looked up in the thread object, then at the response root; a blank result
        // falls back to an address built from tid.
        curWebUrl = Api.webUrl(t.optString("weburl", r.optString("weburl", "")));
        if (curWebUrl == null || curWebUrl.trim().length() == 0) {
            curWebUrl = "https://www.forum.example/thread-" + tid + "-1-1.html";
        }

        String msg = t.optString("message", "");
        // Api.pick is given four candidate keys for the post array; posts may stay null, and each
        // later use checks for that.
        JSONArray posts = Api.pick(r, "posts", "list", "replies", "data");
        // When the thread carries no message, the first post's content, or else its message, is
        // used as the opening text.
        if ((msg == null || msg.trim().length() == 0) && posts != null && posts.length() > 0) {
            JSONObject first = posts.optJSONObject(0);
            if (first != null) msg = first.optString("content", first.optString("message", ""));
        }
        // An empty body gets a grey placeholder paragraph; otherwise BBCode is converted to HTML
        // only when Bbcode.looksLikeBbcode detects it.
        if (msg == null || msg.trim().length() == 0) {
            msg = "<p style=\"color:#999\">该帖子暂无正文内容</p>";
        } else if (Bbcode.looksLikeBbcode(msg)) {
            msg = Bbcode.render(msg);
        }
        body.loadDataWithBaseURL("https://www.forum.example", wrap(msg), "text/html", "utf-8", null);

        commentBox.removeAllViews();
        int n = posts == null ? 0 : posts.length();
        // Index 0 is skipped when it is the opening post, flagged by first == 1 or a position of 1
        // or less; a missing position defaults to 1 here, so it counts as the opener. For example,
        // posts at positions 1, 2 and 3 give start 1 and commentN 2.
        int start = (n > 0 && posts.optJSONObject(0) != null && (posts.optJSONObject(0).optInt("first", 0) == 1 || posts.optJSONObject(0).optInt("position", 1) <= 1)) ? 1 : 0;
        int commentN = Math.max(n - start, 0);
        // With no posts array at all, the server's replies count is shown instead of a count of
        // cards.
        commentTitle.setText("全部回复 (" + (n == 0 ? t.optInt("replies") : commentN) + ")");
        if (commentN == 0) {
            TextView h = new TextView(this);
            h.setText("还没有回复，来抢沙发吧");
            h.setTextSize(12.5f);
            h.setTextColor(U.color(U.GRAY));
            h.setGravity(Gravity.CENTER);
            h.setPadding(0, U.dp(24), 0, U.dp(24));
            // The "ph" tag lets appendLocal recognise and remove this placeholder when the first
            // local reply is added.
            h.setTag("ph");
            commentBox.addView(h);
            return;
        }
        for (int i = start; i < n; i++) {
            JSONObject p = posts.optJSONObject(i);
            if (p == null) continue;
            commentBox.addView(postView(floorOf(p, i + 1), p));
        }

        curPage = r.optInt("page", 1);
        // Api.hasMore gets the raw count n, which includes any opening post, together with 20.
        hasMore = Api.hasMore(r, n, 20);
        refreshMoreBtn();
    }

    /**
     * Positions of 2 or more are used as the floor number; anything else falls back to the list
     * index plus one, so position 0 at index 3 gives floor 4.
     */
    int floorOf(JSONObject p, int fallback) {
        int pos = p.optInt("position", 0);
        return pos >= 2 ? pos : fallback;
    }

    /**
     * Removes any old footer and appends a new one, so the footer stays after cards added since;
     * its label reflects loadingMore.
     */
    void refreshMoreBtn() {
        View old = commentBox.findViewWithTag("more");
        if (old != null) commentBox.removeView(old);
        if (!hasMore) return;
        TextView m = new TextView(this);
        m.setTag("more");
        m.setText(loadingMore ? "正在加载更多回复…" : "加载更多回复");
        m.setTextSize(13);
        m.setTextColor(U.color(U.RED));
        m.setGravity(Gravity.CENTER);
        m.setPadding(0, U.dp(14), 0, U.dp(14));
        m.setOnClickListener(v -> loadMore());
        commentBox.addView(m);
    }

    void loadMore() {
        // Guard against double taps and against calls after the last page, including the delayed
        // retry call.
        if (loadingMore || !hasMore) return;
        loadingMore = true;
        refreshMoreBtn();
        // forTid captures the thread this request belongs to, so results that arrive after
        // onNewIntent has switched threads can be detected.
        final int next = curPage + 1, forTid = tid;
        Api.thread(tid, next, new Api.Cb() {
            public void ok(JSONObject r) {
                if (isFinishing()) return;
                loadingMore = false;
                moreRetry = 0;
                if (tid != forTid) { refreshMoreBtn(); return; }
                JSONArray posts = Api.pick(r, "posts", "list", "replies", "data");
                int n = posts == null ? 0 : posts.length();
                int appended = 0;
                if (posts != null) {
                    for (int i = 0; i < n; i++) {
                        JSONObject p = posts.optJSONObject(i);
                        if (p == null) continue;
                        // Skips the opening post if a later page repeats it. A missing position
                        // defaults to 2 here, so unnumbered posts are kept, unlike in render.
                        if (p.optInt("first", 0) == 1 || p.optInt("position", 2) <= 1) continue;
                        commentBox.addView(postView(floorOf(p, i + 1), p));
                        appended++;
                    }
                }
                // The server's page number wins; without one, the requested page number is
                // assumed.
                curPage = r.optInt("page", next);
                // Paging stops when a page adds no cards, whatever Api.hasMore reports.
                hasMore = appended > 0 && Api.hasMore(r, n, 20);
                refreshMoreBtn();
            }

            public void err(String m) {
                loadingMore = false;
                refreshMoreBtn();
                // One automatic retry after 1 s; after that the error is shown and the counter is
                // reset, so the next manual tap again gets a retry.
                if (moreRetry < 1) {
                    moreRetry++;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> loadMore(), 1000);
                } else {
                    moreRetry = 0;
                    U.toast(m);
                }
            }
        });
    }

    /**
     * Builds one reply card: a header row with avatar, a name and time column weighted to fill the
     * width, and a floor label, then the body as a WebView or a TextView.
     */
    View postView(int floor, JSONObject p) {
        LinearLayout it = new LinearLayout(this);
        it.setOrientation(LinearLayout.VERTICAL);
        it.setBackgroundResource(R.drawable.bg_white_round);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(U.dp(10), U.dp(5), U.dp(10), U.dp(5));
        it.setLayoutParams(lp);
        it.setPadding(U.dp(13), U.dp(11), U.dp(13), U.dp(12));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = new ImageView(this);
        Image.circle(av, ThreadBinder.avatarUrl(p.optInt("authorid")));
        head.addView(av, new LinearLayout.LayoutParams(U.dp(24), U.dp(24)));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(U.dp(8), 0, 0, 0);
        TextView name = new TextView(this);
        name.setText(p.optString("author", "游客"));
        name.setTextSize(12.5f);
        name.setTextColor(U.color(U.DARK));
        col.addView(name);
        TextView meta = new TextView(this);
        meta.setText(p.optString("time"));
        meta.setTextSize(10.5f);
        meta.setTextColor(U.color(U.GRAY));
        col.addView(meta);
        head.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView floorTv = new TextView(this);
        floorTv.setText(floor + "楼");
        floorTv.setTextSize(10.5f);
        floorTv.setTextColor(U.color(U.GRAY));
        head.addView(floorTv);
        it.addView(head);

        String msg = p.optString("message", "");
        // BBCode is converted before the rich check, so converted markup is measured as HTML.
        if (Bbcode.looksLikeBbcode(msg)) msg = Bbcode.render(msg);
        if (msg == null) msg = "";
        if (rich(msg)) {
            View wv = richView(msg);
            // A rich view starts at 40dp and grows once its page reports a height through setH.
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, U.dp(40));
            wlp.topMargin = U.dp(9);
            wv.setLayoutParams(wlp);
            it.addView(wv);
        } else {
            TextView b = new TextView(this);
            b.setTextSize(13.5f);
            b.setTextColor(U.color(U.DARK));
            b.setLineSpacing(U.dp(3), 1.0f);
            b.setPadding(0, U.dp(9), 0, 0);
            b.setText(strip(msg));
            it.addView(b);
        }
        return it;
    }

    /**
     * DOTALL lets a tag after a line break match, and \b keeps <abbr from counting as <a. Tags
     * outside the list, such as <b>, leave the post as plain text, which strip then removes.
     */
    boolean rich(String msg) {
        if (msg == null) return false;
        if (Bbcode.looksLikeBbcode(msg)) return true;
        return msg.matches("(?is).*<\\s*(img|a|table|tbody|tr|td|th|pre|code|video|audio|iframe|embed|blockquote|ul|ol|li|hr|h[1-6]|font|center|marquee|strike|del|ins|sub|sup|dl|dt|dd)\\b.*");
    }

    View richView(String msg) {
        final WebView wv = new WebView(this);
        WebCompat.apply(wv);
        wv.setBackgroundColor(Color.WHITE);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        // A one-element array holds the last applied height, because the anonymous bridge and its
        // Runnable can only capture effectively final locals.
        final int[] cur = new int[]{0};
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setH(int h) {
                // JavaScript bridge calls arrive on a WebView background thread, so layout changes
                // are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (h <= 0) return;
                        int phone = Math.round(h * getResources().getDisplayMetrics().density) + U.dp(6);
                        if (Math.abs(phone - cur[0]) < 6) return;
                        cur[0] = phone;
                        ViewGroup.LayoutParams p = wv.getLayoutParams();
                        // Layout params can be null if the page reports a height before the view
                        // has params set, so the report is ignored.
                        if (p != null) {
                            p.height = phone;
                            wv.setLayoutParams(p);
                        }
                    }
                });
            }

            // Receives hrefs from the capture-phase click handler that js(true) adds to these
            // small pages.
            @JavascriptInterface
            public void open(final String u) {
                if (u == null || u.length() == 0) return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        openWeb(u);
                    }
                });
            }
        }, "Android");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                WebCompat.handleSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                String abs = Api.resolve("https://www.forum.example/", u);
                // Unlike the body view, a link that Api.resolve cannot resolve is dropped instead
                // of being tried raw.
                if (abs != null && abs.toLowerCase().startsWith("http")) {
                    openWeb(abs);
                }
                return true;
            }
        });
        wv.loadDataWithBaseURL("https://www.forum.example", wrapSmall(msg), "text/html", "utf-8", null);
        return wv;
    }

    /**
     * Blank or unresolvable addresses and non-http(s) schemes each end in a toast; only absolute
     * http(s) URLs reach WebActivity, trimmed and titled.
     */
    void openWeb(String url) {
        if (url == null || url.trim().length() == 0) {
            U.toast("网页版地址暂不可用");
            return;
        }
        String abs = Api.resolve("https://www.forum.example/", url.trim());
        if (abs == null) {
            U.toast("网页版地址暂不可用");
            return;
        }
        String clean = abs.trim();
        String lower = clean.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            U.toast("暂不支持该链接");
            return;
        }
        Intent i = new Intent(this, WebActivity.class);
        i.putExtra("url", clean);
        i.putExtra("title", "论坛网页版");
        startActivity(i);
    }

    /**
     * sz is 14.5 for reply cards and 16 for the main body. Images are capped to the view width,
     * while smiley images are fixed at 22px inline so they sit in the text line.
     */
    String css(float sz) {
        return "*{box-sizing:border-box}"
                + "body{margin:0;padding:0;font-size:" + sz + "px;line-height:1.72;color:#1C1C1E;"
                + "word-wrap:break-word;word-break:break-word;overflow-wrap:anywhere;-webkit-text-size-adjust:100%;background:#fff;"
                + "font-family:-apple-system,'Helvetica Neue',Helvetica,Arial,'PingFang SC','Microsoft YaHei',sans-serif}"
                + "p{margin:6px 0}"
                + "img{max-width:100%!important;height:auto!important;display:inline-block;vertical-align:middle;border-radius:6px;margin:5px 0}"
                + "img[smilieid],img.emo{display:inline-block!important;width:22px!important;height:22px!important;vertical-align:-4px;margin:0 1px;border-radius:0}"
                + "a{color:#EF0909;text-decoration:none;word-break:break-all}"
                + "blockquote{margin:6px 0;padding:6px 9px;background:#F5F5F7;border-left:3px solid #EF0909;color:#555;font-size:0.92em}"
                + "table{width:100%!important;max-width:100%;border-collapse:collapse;table-layout:fixed;font-size:0.86em}"
                + "td,th{border:1px solid #e5e5ea;padding:4px;word-break:break-all;overflow-wrap:anywhere}"
                + "pre{background:#F5F5F7;padding:8px;border-radius:6px;overflow-x:auto;font-size:0.86em;white-space:pre-wrap;word-break:break-all}"
                + "code{background:#F5F5F7;padding:1px 3px;border-radius:3px;font-size:0.9em;word-break:break-all}"
                + "iframe,video,embed,object{max-width:100%!important}"
                + "ul,ol{padding-left:20px;margin:6px 0}"
                + "hr{border:0;border-top:1px solid #e5e5ea;margin:10px 0}"
                + ".att{color:#8E8E93;font-size:0.9em}";
    }

    /**
     * sh sends document.body.scrollHeight to Android.setH on load, resize, DOMContentLoaded, each
     * image load or error, and every 350 ms, so content that lays out late is still measured.
     */
    String js(boolean openLinks) {
        String base = "<script>function sh(){try{var b=document.body;if(!b)return;var h=b.scrollHeight;if(h>0)Android.setH(h)}catch(e){}}"
                + "window.addEventListener('load',sh);window.addEventListener('resize',sh);document.addEventListener('DOMContentLoaded',sh);"
                + "setInterval(sh,350);"
                + "try{var im=document.getElementsByTagName('img');for(var i=0;i<im.length;i++){im[i].onload=sh;im[i].onerror=sh}}catch(e){}";
        // The click handler walks up from the tapped node to the nearest A with an href, cancels
        // the default action and passes the raw href to Android.open; the body page is built
        // without it, and its taps go to shouldOverrideUrlLoading.
        if (openLinks) {
            base += "document.addEventListener('click',function(e){"
                    + "var n=e.target;if(n&&n.nodeType!==1)n=n.parentNode;"
                    + "while(n&&n.nodeType===1){if(n.tagName&&n.tagName.toUpperCase()==='A'){"
                    + "var hr=n.getAttribute('href');if(hr){e.preventDefault();try{Android.open(hr)}catch(x){}return}}"
                    + "n=n.parentNode}"
                    + "},true);";
        }
        return base + "</script>";
    }

    /**
     * The script is placed after the content so its image loop finds the img elements already
     * parsed.
     */
    String doc(String inner, boolean small, boolean openLinks) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=3,user-scalable=yes'>"
                + "<meta name='format-detection' content='telephone=no,email=no,address=no'>"
                + "<style>" + css(small ? 14.5f : 16f) + "</style></head><body>"
                + (inner == null ? "" : inner) + js(openLinks) + "</body></html>";
    }

    String wrapSmall(String m) {
        return doc(m, true, true);
    }

    /**
     * Script and style blocks are removed with their contents first, images become a placeholder,
     * and br and </p> become line breaks before the remaining tags are dropped. Entities are
     * decoded last, so a decoded < is not taken for a tag.
     */
    String strip(String html) {
        if (html == null) return "";
        return html
                .replaceAll("(?is)<script.*?</script>", "")
                .replaceAll("(?is)<style.*?</style>", "")
                .replaceAll("(?i)<img[^>]*src=[\"']([^\"']*)[\"'][^>]*>", "[图片]")
                .replaceAll("(?i)<img[^>]*>", "[图片]")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</p>", "\n")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").trim();
    }

    String wrap(String m) {
        return doc(m, false, false);
    }

    /**
     * Shows a just-sent reply at once, before the server copy arrives through load.
     */
    void appendLocal(String txt) {
        if (commentBox == null) return;
        if (commentBox.getChildCount() == 1 && "ph".equals(commentBox.getChildAt(0).getTag())) {
            commentBox.removeAllViews();
        }
        // n counts the existing children, plus one when there is no footer, so index n - 1 is just
        // before the footer if present and the end otherwise. With three cards and a footer, n is
        // 4, the card goes in at index 3 and shows floor 5; after the placeholder is removed, n is
        // 1 and the floor is 2.
        int n = commentBox.getChildCount() + (commentBox.findViewWithTag("more") == null ? 1 : 0);
        int floor = n + 1;
        try {
            JSONObject p = new JSONObject();
            p.put("author", U.uname().length() > 0 ? U.uname() : "我");
            p.put("authorid", U.uid());
            p.put("time", "刚刚");
            p.put("message", txt);
            commentBox.addView(postView(floor, p), n - 1);
            commentTitle.setText("全部回复 (" + n + ")");
        } catch (Exception ignored) {
        }
    }

    void doReply() {
        // sending blocks a second submit while a reply is in flight; the button is disabled for
        // the same span.
        if (sending) return;
        if (!U.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        final String txt = replyInput.getText().toString().trim();
        // Input is trimmed first, so whitespace does not count toward the two-character minimum.
        if (txt.length() < 2) {
            U.toast("回复内容太短");
            return;
        }
        sending = true;
        if (btnReply != null) {
            btnReply.setEnabled(false);
            btnReply.setText("发送中…");
        }
        Api.reply(tid, txt, new Api.Cb() {
            public void ok(JSONObject r) {
                sending = false;
                if (btnReply != null) {
                    btnReply.setEnabled(true);
                    btnReply.setText("发送");
                }
                replyInput.setText("");
                U.toast("回复成功");
                // The local card is shown immediately; the two delayed page-1 reloads then rebuild
                // the list from the server and replace it.
                appendLocal(txt);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> load(), 1200);
                handler.postDelayed(() -> load(), 3500);
            }

            public void err(String m) {
                sending = false;
                if (btnReply != null) {
                    btnReply.setEnabled(true);
                    btnReply.setText("发送");
                }
                U.toast(m);
            }
        });
    }

    void share() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // The shared link is built from tid, not from curWebUrl.
        i.putExtra(Intent.EXTRA_TEXT, subject + "\nhttps://www.forum.example/thread-" + tid + "-1-1.html");
        startActivity(Intent.createChooser(i, "分享帖子"));
    }

    @Override
    public void onBackPressed() {
        // Steps back through the body WebView's history first, if it has any, before closing the
        // activity.
        if (body != null && body.canGoBack()) body.goBack();
        else super.onBackPressed();
    }

    /**
     * Bridge exposed to the body page; it moves each height report onto the UI thread, where
     * resize applies it.
     */
    class Bridge {
        @JavascriptInterface
        public void setH(int h) {
            ThreadActivity.this.runOnUiThread(() -> resize(h));
        }
    }
}
