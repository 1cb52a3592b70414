/*
 * Static helpers that give every WebView the same settings and a single response to certificate
 * errors. apply turns on scripts, storage and zoom, fixes text size, mixed-content mode and dark
 * mode, and paints a white background; it does nothing for a null view. The setters that may be
 * unsupported have their own try blocks so they fail alone, while a failure elsewhere skips the
 * remaining settings and is logged. handleSslError cancels the load, logs the host and primary
 * error code, and returns true, or returns false when given no handler.
 */
package net.normelia.app;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 系统 WebView 兼容层。
 *
 * <p>各子页面只需调用 {@link #apply(WebView)} 即可继承同一套设置。</p>
 */
public final class WebCompat {
    /**
     * Log tag used by both methods.
     */
    private static final String TAG = "NormeLiaWeb";

    /**
     * Only static methods, so it is never instantiated.
     */
    private WebCompat() {}

    /** 统一应用 WebView 兼容设置（可重复调用）。 */
    public static void apply(WebView web) {
        if (web == null) return;
        try {
            WebSettings s = web.getSettings();
            // If any setter from here to setJavaScriptCanOpenWindowsAutomatically throws, all
            // later settings are skipped and the outer catch logs it.
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);

            // 适配网站页面排版/缩放
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(false);
            s.setDefaultTextEncodingName("utf-8");
            s.setCacheMode(WebSettings.LOAD_DEFAULT);

            // 安全导向：不开启文件访问，避免被注入脚本读取本地资源
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setJavaScriptCanOpenWindowsAutomatically(true);

            // 不要让系统字体缩放把页面撑乱
            try { s.setTextZoom(100); } catch (Throwable ignored) {}

            // 混合内容采用兼容模式
            try { s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); } catch (Throwable ignored) {}
            // 关闭强制深色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try { s.setForceDark(WebSettings.FORCE_DARK_OFF); } catch (Throwable ignored) {}
            }
            // Runs after the dark-mode step, so pages without their own background show white.
            try { web.setBackgroundColor(0xFFFFFFFF); } catch (Throwable ignored) {}
        } catch (Throwable t) {
            Log.w(TAG, "apply settings failed: " + t);
        }
    }

    /**
     * 统一的 SSL 兜底。
     *
     * <p>不做 proceed：任何证书错误都取消加载并提示。</p>
     */
    public static boolean handleSslError(WebView view, SslErrorHandler handler, SslError error) {
        // With no handler, nothing is logged or cancelled.
        if (handler == null) return false;
        String topUrl = "";
        // When the error or its URL is null, topUrl stays as it was and the logged host may be
        // null.
        try { if (error != null && error.getUrl() != null) topUrl = error.getUrl(); } catch (Throwable ignored) {}
        String host = null;
        try { Uri u = Uri.parse(topUrl); host = u.getHost(); } catch (Throwable ignored) {}
        int priErr = -1;
        // -1 marks a call with no error object in the log line.
        try { if (error != null) priErr = error.getPrimaryError(); } catch (Throwable ignored) {}
        Log.w(TAG, "ssl cancel host=" + host + " err=" + priErr);
        // Cancel and the notice run for every error type; WebActivity ignores the returned true.
        try { handler.cancel(); } catch (Throwable ignored) {}
        U.toast("安全证书校验未通过，已停止加载");
        return true;
    }
}
