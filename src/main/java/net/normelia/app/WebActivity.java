/*
 * Shows one http(s) page in an in-app browser and routes every way out of it: links, popups,
 * downloads and the back key. onCreate checks the "url" extra, sets up the header, applies
 * WebCompat.apply plus local settings, installs both clients and then loads the page. In-page
 * links load in the same WebView, other schemes go to an ACTION_VIEW intent, and popups open a new
 * WebActivity through openWebPage. Downloads go through startDownload, which enqueues them with
 * DownloadManager, or hands them to the system if that fails.
 */
package net.normelia.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 内置论坛网页。
 */
public class WebActivity extends AppCompatActivity {

    /**
     * Assigned only after the URL checks pass, so it stays null when onCreate finishes early;
     * onBackPressed guards for that.
     */
    private WebView web;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_web);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        String safeUrl = url == null ? "" : url.trim();
        if (safeUrl.length() == 0) { U.toast("网页地址无效"); finish(); return; }
        String lower = safeUrl.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            U.toast("暂不支持该链接");
            finish();
            return;
        }

        ((TextView)findViewById(R.id.title)).setText(title == null ? "中非论坛" : title);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnRefresh).setOnClickListener(v -> web.reload());

        progress = findViewById(R.id.progress);
        web = findViewById(R.id.web);
        // The two guarded calls run after WebCompat.apply, so popup support and the "
        // NormeLia/<version>" user-agent suffix are added on top of the shared settings; a failure
        // in either still lets the page load.
        WebSettings s = web.getSettings();
        // 统一应用系统 WebView 兼容设置
        WebCompat.apply(web);
        try { s.setSupportMultipleWindows(true); } catch (Throwable ignored) {}
        try { s.setUserAgentString(s.getUserAgentString() + " NormeLia/" + BuildConfig.VERSION_NAME); } catch (Throwable ignored) {}

        // 接受 Cookie，包括第三方 Cookie
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, which is why web is passed here.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                // Example: progress 40 keeps the bar shown, and 100 hides it.
                progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) {
                // The child is never attached to a layout; it only catches the popup's first
                // navigation.
                WebView child = new WebView(WebActivity.this);
                child.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String href) {
                        // Returning true stops the child from loading; a non-blank href is passed
                        // to openWebPage, which still drops non-http(s) values.
                        if (href != null && href.trim().length() > 0) openWebPage(WebActivity.this, href, "论坛网页版");
                        return true;
                    }
                });
                // msg.obj is cast to WebViewTransport; if the cast or the send throws, the error
                // is swallowed and true is still returned.
                try {
                    ((WebView.WebViewTransport)msg.obj).setWebView(child);
                    msg.sendToTarget();
                } catch (Throwable ignored) {}
                return true;
            }
        });

        // Only the URL is passed on; the user agent, content disposition, MIME type and length
        // supplied here are ignored.
        web.setDownloadListener((dlUrl, ua, cd, mime, len) -> startDownload(dlUrl));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) { progress.setVisibility(View.VISIBLE); }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                WebCompat.handleSslError(view, handler, error);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // 主框架加载失败时隐藏进度条并提示
                if (failingUrl != null && failingUrl.equals(view.getUrl())) {
                    progress.setVisibility(View.GONE);
                    U.toast("页面加载失败：" + (description == null ? ("错误 " + errorCode) : description));
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String href) {
                if (href == null || href.trim().length() == 0) return true;
                // A null or blank result from Api.resolve keeps the raw href.
                String resolved = Api.resolve(view.getUrl(), href);
                if (resolved != null && resolved.trim().length() != 0) href = resolved;
                String lower = href.trim().toLowerCase();
                // 非 http(s) 链接交给系统处理
                if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                    // A scheme with no handling app throws inside the try, and the link is
                    // dropped; both paths return true so the WebView never loads it itself.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href.trim()))); } catch (Exception ignored) {}
                    return true;
                }
                // Loading here and returning true keeps http(s) navigation in this WebView, so the
                // back key can walk it.
                view.loadUrl(href);
                return true;
            }
        });

        web.loadUrl(safeUrl);
    }

    /**
     * Uses the same trim and scheme rules as onCreate and returns silently on null, blank or other
     * schemes. A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start one.
     */
    static void openWebPage(Context c, String url, String title) {
        if (url == null || url.trim().length() == 0) return;
        String safeUrl = url.trim();
        String lower = safeUrl.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return;
        Intent i = new Intent(c, WebActivity.class);
        i.putExtra("url", safeUrl);
        i.putExtra("title", title);
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    void startDownload(String href) {
        if (href == null || href.trim().length() == 0) return;
        // The href is resolved against a fixed site root, not the current page; a null result ends
        // the method with no message.
        String resolved = Api.resolve("https://www.site.example/", href.trim());
        if (resolved == null) return;
        String ua = null, cookie = null;
        // The WebView's user agent and the cookie for the resolved URL are copied onto the request
        // so the download runs in the same session; each header is skipped when its value is null.
        try { ua = web.getSettings().getUserAgentString(); } catch (Throwable ignored) {}
        try { cookie = CookieManager.getInstance().getCookie(resolved); } catch (Throwable ignored) {}
        try {
            DownloadManager.Request dm = new DownloadManager.Request(Uri.parse(resolved));
            if (ua != null) dm.addRequestHeader("User-Agent", ua);
            if (cookie != null) dm.addRequestHeader("Cookie", cookie);
            dm.addRequestHeader("Referer", "https://www.site.example/");
            dm.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The type is forced to a generic binary type whatever the server reports.
            dm.setMimeType("application/octet-stream");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // API 29 以下才指定公共下载目录
                try { dm.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName(resolved)); } catch (Throwable ignored) {}
            }
            DownloadManager mgr = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            // A successful enqueue returns early; a null manager or any exception falls through to
            // ACTION_VIEW, and if that throws too, "无法下载该附件" goes to U.toast.
            if (mgr != null) { mgr.enqueue(dm); U.toast("已开始下载，完成后可在通知栏或下载目录中查看"); return; }
        } catch (Throwable ignored) {}
        // 兜底：交给系统处理
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resolved))); } catch (Throwable ignored) { U.toast("无法下载该附件"); }
    }

    /**
     * Takes the last path segment before any query, else a timestamped default. Example:
     * ".../files/report.pdf?x=1" gives "report.pdf", ".../attach/12345" gives "12345.bin", and a
     * path ending in '/' or a name of 80 or more characters keeps "normelia_<millis>.bin".
     */
    static String fileName(String href) {
        String f = "normelia_" + System.currentTimeMillis() + ".bin";
        try {
            int q = href.indexOf('?');
            String p = q > 0 ? href.substring(0, q) : href;
            int slash = p.lastIndexOf('/');
            if (slash >= 0 && slash < p.length()-1) {
                String name = p.substring(slash+1);
                if (name.length() > 0 && name.length() < 80) f = name;
            }
        } catch (Throwable ignored) {}
        if (f.indexOf('.') < 0) f = f + ".bin";
        return f;
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and closes the activity only from the first page.
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }
}
