/*
 * Posts a form to the forum API from a background pool and answers on the main thread: ok with
 * the body of a 2xx answer, err with a short message for a network failure or any other status.
 * https connections use the site socket factory from Tls when it could be built.
 */
package net.normelia.app;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** 网络请求：后台线程 POST 表单，主线程回调。 */
public class Net {
    public interface Cb { void ok(String body); void err(String msg); }

    static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    static final Handler UI = new Handler(Looper.getMainLooper());

    public static void post(String url, HashMap<String,String> params, Cb cb) {
        POOL.execute(() -> {
            String body = null, err = null; HttpURLConnection c = null;
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String,String> e : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                c = (HttpURLConnection) new URL(url).openConnection();
                if (c instanceof HttpsURLConnection) {
                    SSLSocketFactory f = Tls.socketFactory(U.ctx);
                    if (f != null) ((HttpsURLConnection) c).setSSLSocketFactory(f);
                }
                c.setConnectTimeout(12000); c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", "NormeLia-Android/" + BuildConfig.VERSION_NAME);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                c.setRequestMethod("POST"); c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(form.toString().getBytes("UTF-8")); out.close();
                int code = c.getResponseCode();
                if (code / 100 != 2) err = "服务器错误（" + code + "）";
                else {
                    byte[] data = Image.readAll(c.getInputStream());
                    if (data == null) err = "网络连接失败，请稍后重试";
                    else body = new String(data, "UTF-8");
                }
            } catch (Exception e) { err = "网络连接失败，请稍后重试"; } finally { if (c != null) c.disconnect(); }
            final String ok = body, msg = err;
            UI.post(() -> { if (msg == null) cb.ok(ok); else cb.err(msg); });
        });
    }
}
