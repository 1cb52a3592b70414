/*
 * Thread model built from loosely shaped JSON. parse fills each field from the first usable key in
 * a list of alternative names, through str, i and when. Missing keys give "" or 0 instead of
 * errors. when turns numeric timestamps into Shanghai-time text.
 */
package net.normelia.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** 帖子数据模型（字段做多名兜底，不假设固定字段名） */
public class T {
    public int tid, fid, authorid;
    public String subject = "", author = "", time = "", lastpost = "", summary = "";
    public int views, replies, digest, sticky, heats, hasimage;

    public static T parse(JSONObject o) {
        T t = new T();
        // A null object yields an empty thread with tid 0 and empty strings.
        if (o == null) return t;
        t.tid        = i(o, "tid", "id", "threadid", "thread_id", "topicid");
        t.fid        = i(o, "fid", "forumid", "forum_id", "gid");
        t.subject    = str(o, "subject", "title", "name", "threadname");
        t.author     = str(o, "author", "username", "author_name", "nickname", "poster");
        t.authorid   = i(o, "authorid", "author_id", "uid", "userid");
        t.time       = when(o, "time", "dateline", "created_at", "posttime", "date");
        t.lastpost   = when(o, "lastpost", "last_post", "lastreply", "updated_at");
        t.views      = i(o, "views", "viewcount", "views_count", "hits", "click");
        t.replies    = i(o, "replies", "replycount", "reply_count", "comments", "replynum");
        t.digest     = i(o, "digest", "is_digest", "essence");
        t.sticky     = i(o, "sticky", "is_sticky", "top", "stick");
        t.heats      = i(o, "heats", "heat", "hot");
        t.hasimage   = i(o, "hasimage", "has_image", "hasimg", "image");
        t.summary    = str(o, "summary", "abstract", "description", "digest_text", "excerpt");
        // A thread with no title borrows its summary, cut to the first 40 characters.
        if (t.subject.length() == 0 && t.summary.length() > 0)
            t.subject = t.summary.length() > 40 ? t.summary.substring(0, 40) : t.summary;
        return t;
    }

    /** 按多个候选字段名取字符串（返回第一个非空） */
    public static String str(JSONObject o, String... keys) {
        if (o == null || keys == null) return "";
        for (String k : keys) {
            // Absent keys and JSON-null keys are skipped, and the next name is tried.
            if (k == null || !o.has(k) || o.isNull(k)) continue;
            String s = o.optString(k, "");
            if (s == null) continue;
            String v = s.trim();
            // The texts "null" (any case) and "[]" also count as empty, so
            // {"subject":"[]","title":"Hi"} yields "Hi".
            if (v.length() > 0 && !"null".equalsIgnoreCase(v) && !"[]".equals(v)) return v;
        }
        return "";
    }

    /** 按多个候选字段名取 int（兼容数字和纯数字字符串） */
    public static int i(JSONObject o, String... keys) {
        if (o == null || keys == null) return 0;
        for (String k : keys) {
            if (k == null || !o.has(k) || o.isNull(k)) continue;
            // A nonzero number returns at once. When optInt gives 0, the text is parsed: "0"
            // returns 0 and ends the search, while text that does not parse moves on to the next
            // key.
            int v = o.optInt(k, 0);
            if (v != 0) return v;
            String s = o.optString(k, "");
            if (s != null) {
                try { return Integer.parseInt(s.trim()); } catch (Exception ignore) {}
            }
        }
        return 0;
    }

    /** 时间字段：兼容时间戳（10/13位）和已格式化字符串，时间戳统一输出 yyyy-MM-dd HH:mm */
    public static String when(JSONObject o, String... keys) {
        String v = str(o, keys);
        if (v.length() == 0) return "";
        // 纯数字时间戳
        if (v.matches("\\d{10}") || v.matches("\\d{13}")) {
            try {
                long ts = Long.parseLong(v);
                // Ten digits are read as seconds, so "1700000000" becomes 1700000000000 ms.
                if (v.length() == 10) ts *= 1000L;
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                return f.format(new Date(ts));
            } catch (Exception ignore) {}
        }
        return v;
    }
}
