/*
 * When no token is stored yet, reads a bundled asset in SharedPreferences XML form and copies
 * token, username, avatar and uid into the "normelia" preferences. Values are pulled out with
 * regular expressions rather than an XML parser. Any exception leaves the preferences unchanged.
 */
package net.normelia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 调试用：尚未登录时，把登录态预置进设置。
 * 从 assets 读取 seed_login.xml，正则匹配 token/username/avatar/uid。
 */
public final class SeedDebug {
    private SeedDebug() {}

    public static void importIfEmpty(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("normelia", Context.MODE_PRIVATE);
            // A stored non-empty token always wins, so the asset matters only while no token is
            // saved.
            if (sp.getString("token", "").length() > 0) return; // 已登录就不覆盖
            InputStream is = ctx.getAssets().open("seed_login.xml");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            String xml = bos.toString("UTF-8");
            String token = body(xml, "string", "token");
            String username = body(xml, "string", "username");
            String avatar = body(xml, "string", "avatar");
            int uid = 0;
            try { uid = Integer.parseInt(attr(xml, "int", "uid")); } catch (Throwable ignore) {}
            // Without a token nothing is written, so the asset's username, avatar and uid are
            // dropped as well.
            if (token.length() == 0) return;
            sp.edit().putString("token", token).putString("username", username)
                    .putString("avatar", avatar).putInt("uid", uid).commit();
        } catch (Throwable ignore) {}
    }

    // <string name="key">value</string>（兼容值写在 value 属性里）
    private static String body(String xml, String tag, String key) {
        // <tag name="key" ...>body</tag>
        Pattern p = Pattern.compile("<" + tag + " name=\"" + key + "\"[^>]*>([^<]*)</" + tag + ">");
        Matcher m = p.matcher(xml);
        if (m.find()) return unesc(m.group(1));
        // 值可能在属性里
        Pattern q = Pattern.compile("<" + tag + " name=\"" + key + "\"[^>]*value=\"([^\"]*)\"");
        Matcher mq = q.matcher(xml);
        if (mq.find()) return unesc(mq.group(1));
        return "";
    }

    private static String attr(String xml, String tag, String name) {
        Pattern p = Pattern.compile("<" + tag + " name=\"" + name + "\"[^>]*value=\"([^\"]*)\"");
        Matcher m = p.matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String unesc(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
