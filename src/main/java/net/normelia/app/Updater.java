/*
 * Asks Api.config for the newest release. A version code above this build's shows a dialog with
 * the version name, the note and a button that opens the download address in WebActivity; only one
 * such dialog shows at a time. A manual check also reports "up to date" and errors by toast, while
 * the automatic ones on create and on resume stay quiet.
 */
package net.normelia.app;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** 检查更新 */
public class Updater {
    private static WeakReference<AlertDialog> showing;

    public static void autoCheck(MainActivity a) { check(a, false); }
    public static void resume(MainActivity a) { check(a, false); }

    public static void check(MainActivity a, boolean manual) {
        Api.config(new Api.Cb() {
            @Override public void ok(JSONObject d) {
                if (a.isFinishing()) return;
                if (d.optInt("versioncode") <= BuildConfig.VERSION_CODE) { if (manual) U.toast("已是最新版本"); return; }
                AlertDialog old = showing == null ? null : showing.get();
                if (old != null && old.isShowing()) return;
                String url = Api.webUrl(d.optString("url"));
                showing = new WeakReference<>(new AlertDialog.Builder(a)
                        .setTitle("发现新版本 " + d.optString("versionname"))
                        .setMessage(d.optString("note"))
                        .setPositiveButton("立即下载", (dlg, w) -> MainActivity.openWeb(a, url, "下载新版本"))
                        .setNegativeButton("以后再说", null)
                        .show());
            }
            @Override public void err(String m) { if (manual) U.toast(m); }
        });
    }
}
