/*
 * Process-wide helpers that read the static ctx: dp conversion, toasts, colour parsing, compact
 * counts, and a login session stored in a private SharedPreferences file. onAuthExpired clears
 * that session and notifies one weakly held AuthListener on the main thread. ctx must be set
 * before any method other than num and color is called.
 */
package net.normelia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/** 全局工具 */
public class U {
    /**
     * Every preference, dp and toast call dereferences this, so it must be assigned before they
     * are used.
     */
    public static Context ctx;
    public static final String RED  = "#EF0909";
    public static final String LINE = "#EDEDF0";
    public static final String GRAY = "#8A8A8E";
    public static final String DARK = "#1C1C1E";

    private static SharedPreferences sp() { return ctx.getSharedPreferences("normelia", Context.MODE_PRIVATE); }

    /**
     * For example, 12 at density 2.75 gives 33 pixels.
     */
    public static int dp(float v) { return Math.round(v * ctx.getResources().getDisplayMetrics().density); }
    public static void toast(String s) {
        if (s == null || s.length() == 0) return;
        Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Missing keys default to "" and 0, so a cleared session reads as logged out.
     */
    public static String token() { return sp().getString("token", ""); }
    public static String uname() { return sp().getString("username", ""); }
    public static int uid() { return sp().getInt("uid", 0); }
    public static String avatar() { return sp().getString("avatar", ""); }
    public static void saveLogin(String t, int u, String n, String a) {
        sp().edit().putString("token", t).putInt("uid", u).putString("username", n).putString("avatar", a).apply();
    }
    public static void logout() { sp().edit().remove("token").remove("username").remove("avatar").remove("uid").apply(); }
    /**
     * Being logged in depends only on a non-empty token; uid and username are not checked.
     */
    public static boolean isLogin() { return token().length() > 0; }

    /**
     * 全局 token 失效监听器：登录过期时回调。
     * 用弱引用避免内存泄漏。
     */
    public interface AuthListener { void onAuthLost(String msg); }
    /**
     * Holds a single listener; setAuthListener replaces any earlier one, and a listener that has
     * been garbage-collected simply stops receiving.
     */
    private static WeakReference<AuthListener> authRef;
    public static void setAuthListener(AuthListener l) {
        authRef = (l == null) ? null : new WeakReference<>(l);
    }
    /** 仅当持有者是该 listener 本身时才清除，避免误清后来者注册的新 listener */
    public static void clearAuthListener(AuthListener l) {
        final WeakReference<AuthListener> ref = authRef;
        // The reference check keeps a departing owner from removing a listener registered after
        // it.
        if (ref != null && ref.get() == l) authRef = null;
    }
    /**
     * 处理登录过期：清掉本地失效 token，恢复未登录态；
     * 若有 AuthListener 则回调（主线程 Handler 投递以防其他线程触发）。
     * 返回值：true = 之前登录过（已清会话），false = 之前已是未登录。
     */
    public static boolean onAuthExpired(final String msg) {
        boolean had = isLogin();
        if (had) logout();
        final WeakReference<AuthListener> ref = authRef;
        final AuthListener l = (ref == null) ? null : ref.get();
        if (l != null) {
            final String m = (msg == null || msg.length() == 0) ? "登录已过期，请重新登录" : msg;
            // Posting to the main Looper runs onAuthLost on the UI thread even when expiry is
            // detected on a worker thread.
            try { new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { l.onAuthLost(m); } }); }
            catch (Exception ignored) { }
        }
        return had;
    }

    public static int color(String hex) { return Color.parseColor(hex); }

    public static String num(int n) {
        // Integer division truncates: 15999 gives "1w", 1500 gives "1k", and 999 or any negative
        // stays plain.
        if (n >= 10000) return (n / 10000) + "w";
        if (n >= 1000) return (n / 1000) + "k";
        return n + "";
    }
}
