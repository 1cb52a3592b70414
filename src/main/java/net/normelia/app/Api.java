/*
 * Sends each request as a POST to the single endpoint BASE, tagged with an "act" parameter, and
 * parses the JSON reply of the form code, msg, data. A code of 0 hands data, or an empty object
 * when absent, to Cb.ok. A code of 401 may run U.onAuthExpired. Any other code, an empty body or a
 * parse failure goes to Cb.err. Most endpoint wrappers start from base(), which adds the session
 * token when logged in. The helpers at the end normalise list keys, links and paging flags from
 * the replies.
 */
package net.normelia.app;

import java.net.URI;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Api {
    /**
     * The site root can be overridden with the system property normelia.site, and BASE is derived
     * from it once, at class load.
     */
    public static final String SITE = System.getProperty("normelia.site", "https://www.forum.example");
    public static final String BASE = SITE + "/appapi/index.php";

    /**
     * Returns a new map on every call, so each wrapper can add its own keys without touching
     * another request; the token is added only while U.isLogin() is true.
     */
    private static HashMap<String,String> base() {
        HashMap<String,String> m = new HashMap<>();
        if (U.isLogin()) m.put("token", U.token());
        return m;
    }

    public interface Cb { void ok(JSONObject data); void err(String msg); }

    public static void call(String act, HashMap<String,String> p, Cb cb) {
        call(act, p, true, cb);
    }

    /**
     * Entries of p are copied after "act", so a key of the same name in p replaces it.
     */
    public static void call(String act, HashMap<String,String> p, boolean expireOnAuth, Cb cb) {
        HashMap<String,String> params = new HashMap<>();
        params.put("act", act);
        if (p != null) params.putAll(p);
        Net.post(BASE, params, new Net.Cb() {
            @Override public void ok(String body) {
                try {
                    // A null or blank body is reported as an error before any JSON parsing is
                    // tried.
                    if (body == null || body.trim().length() == 0) { cb.err("服务器无返回"); return; }
                    JSONObject j = new JSONObject(body);
                    // A reply with no code field becomes -1 and falls to the generic error branch.
                    int code = j.optInt("code", -1);
                    String msg = j.optString("msg", "请求失败");
                    if (code == 0) {
                        JSONObject d = j.optJSONObject("data");
                        cb.ok(d == null ? new JSONObject() : d);
                    } else if (code == 401) {
                        // Expiry handling runs only when the caller allowed it and a session
                        // exists; cb.err is always called before the optional toast.
                        boolean showDialog = false;
                        if (expireOnAuth && U.isLogin()) {
                            showDialog = U.onAuthExpired(msg);
                        }
                        String clean = (msg == null || msg.length() == 0) ? "登录已过期，请重新登录" : msg;
                        cb.err(clean);
                        if (showDialog) U.toast("登录已过期，请重新登录");
                    } else {
                        cb.err(msg);
                    }
                } catch (Exception e) { cb.err("数据解析失败"); }
            }
            @Override public void err(String m) { cb.err(m); }
        });
    }

    public static void home(Cb cb) { call("home", base(), cb); }
    public static void forums(Cb cb) { call("forums", base(), cb); }
    public static void config(Cb cb) { call("config", base(), cb); }

    /** order defaults to "new" when null */
    public static void threads(int fid, int page, String order, Cb cb) {
        HashMap<String,String> p = base();
        p.put("fid", fid+"");
        p.put("page", page+"");
        // The page size is fixed at 20, the same default hasMore falls back to.
        p.put("size", "20");
        p.put("order", order == null ? "new" : order);
        call("threads", p, cb);
    }

    /** thread detail page */
    public static void thread(int tid, int page, Cb cb) {
        HashMap<String,String> p = base();
        p.put("tid", tid+"");
        p.put("page", page+"");
        call("thread", p, cb);
    }

    public static void search(String q, int page, Cb cb) {
        HashMap<String,String> p = base();
        p.put("q", q);
        p.put("page", page+"");
        call("search", p, cb);
    }

    public static void mythreads(Cb cb) { call("mythreads", base(), cb); }

    public static void login(String username, String password, Cb cb) {
        HashMap<String,String> p = new HashMap<>();
        p.put("username", username);
        p.put("password", password);
        // The token is not sent, and a 401 here (for example, bad credentials) skips expiry
        // handling.
        call("login", p, false, cb);
    }

    /**
     * Sends the token but passes false, so a 401 from this check never triggers expiry handling.
     */
    public static void me(Cb cb) { call("me", base(), false, cb); }

    public static void register(String username, String password, String email, Cb cb) {
        HashMap<String,String> p = new HashMap<>();
        p.put("username", username);
        p.put("password", password);
        p.put("email", email);
        call("register", p, false, cb);
    }

    public static void newThread(int fid, String subject, String content, Cb cb) {
        HashMap<String,String> p = base();
        p.put("fid", fid+"");
        p.put("subject", subject);
        p.put("message", content);
        call("newthread", p, cb);
    }

    public static void reply(int tid, String content, Cb cb) {
        HashMap<String,String> p = base();
        p.put("tid", tid+"");
        p.put("message", content);
        call("reply", p, cb);
    }

    // —— helpers ——
    /** Pick the first non-null array among candidate keys */
    public static JSONArray pick(JSONObject d, String... keys) {
        // Keys are tried in the order given, and null keys are skipped; for example, pick(d,
        // "list", "threads") returns d["threads"] only when "list" is missing or not an array.
        if (d == null || keys == null) return null;
        for (String k : keys) {
            if (k == null) continue;
            JSONArray a = d.optJSONArray(k);
            if (a != null) return a;
        }
        return null;
    }

    /** Normalize a raw url to an absolute one */
    public static String webUrl(String u) {
        if (u == null) return null;
        u = u.trim();
        if (u.length() == 0) return null;
        String lu = u.toLowerCase();
        if (lu.startsWith("http://") || lu.startsWith("https://")) return u;
        if (lu.startsWith("//")) return "https:" + u;
        if (u.startsWith("/")) return SITE + u;
        // Non-web schemes are returned as-is
        if (lu.startsWith("javascript:") || lu.startsWith("data:")
                || lu.startsWith("mailto:") || lu.startsWith("tel:")) return u;
        try {
            return new URI(SITE + "/").resolve(u).toString();
        } catch (Exception e) {
            // If URI parsing throws, for example on a space in u, the site root and u are simply
            // joined with a slash.
            return SITE + "/" + u;
        }
    }

    /** Resolve a link/URL against a base URL — handles absolute, protocol-relative,
     *  host-root (/x) and relative (subdir/x) paths */
    public static String resolve(String base, String u) {
        if (u == null || u.trim().length() == 0) return null;
        u = u.trim();
        String lu = u.toLowerCase();
        if (lu.startsWith("http://") || lu.startsWith("https://")) return u;
        if (lu.startsWith("//")) return "https:" + u;
        // Non-http schemes are returned as-is
        if (lu.startsWith("javascript:") || lu.startsWith("data:")
                || lu.startsWith("mailto:") || lu.startsWith("tel:")
                || lu.startsWith("normelia:")) return u;
        try {
            String b = (base == null || base.trim().length() == 0) ? SITE + "/" : base.trim();
            return new URI(b).resolve(u).toString();
        } catch (Exception e) {
            return webUrl(u);
        }
    }

    /** Determine more-data flag from common API shapes */
    public static boolean hasMore(JSONObject d, int gotCount, int size) {
        // An explicit "hasmore" wins when it is a Boolean or one of "1", "0", "true" or "false";
        // any other value falls through to the count rules below.
        if (d == null) return false;
        if (d.has("hasmore")) {
            Object v = d.opt("hasmore");
            if (v instanceof Boolean) return (Boolean) v;
            String s = String.valueOf(v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) return true;
            if ("0".equals(s) || "false".equalsIgnoreCase(s)) return false;
        }
        int total = d.optInt("total", -1);
        int page = d.optInt("page", 1);
        int sz = d.optInt("size", size > 0 ? size : 20);
        if (sz <= 0) sz = size > 0 ? size : 20;
        // With a total, for example page 2, size 20 and total 45, 40 < 45 gives true.
        if (total >= 0) return page * sz < total;
        // Without a total, a full page implies more: 20 items at size 20 gives true, while 12 or 0
        // items give false.
        return gotCount >= sz && gotCount > 0;
    }
}
