/*
 * Loads remote images into ImageViews off the main thread, with an in-memory LRU cache keyed by
 * URL and shape. A three-thread pool downloads the bytes, decodes them downsampled, and optionally
 * crops them to a circle. The result is posted back to the main thread and applied only if the
 * view still carries the same tag. The view shows a placeholder colour until then.
 */
package net.normelia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 带 LRU 缓存 + 内存友好的图片加载。 */
public class Image {
    /**
     * Sized in bytes because sizeOf returns getByteCount. The budget is one eighth of the maximum
     * heap with a 2 MiB floor, so a 256 MiB heap gives a 32 MiB cache.
     */
    static final LruCache<String, Bitmap> CACHE;
    static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * sample halves the decode until the longest side is at most twice this value, so decoded
     * images stay at or below 640 px on their longest side.
     */
    static final int MAX_PX = 320;

    static { int mb = (int) (Runtime.getRuntime().maxMemory() / 8); if (mb < 2 * 1024 * 1024) mb = 2 * 1024 * 1024;
        CACHE = new LruCache<String, Bitmap>(mb) { protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); } };
    }
    static final int PLACEHOLDER = 0xFFEDEDF0;

    public static void circle(ImageView iv, String p) { load(iv, p, true); }
    public static void load(ImageView iv, String p, boolean round) {
        if (iv == null) return;
        iv.setImageDrawable(null); iv.setBackgroundColor(PLACEHOLDER); // RecyclerView 复用防串图 + 加载占位
        final String url = Api.webUrl(p); if (url == null || url.length() == 0) return;
        // The shape suffix keeps round and plain versions of one URL as separate cache entries.
        // The tag is set before any async work so that a late result for a recycled view can be
        // recognised and dropped.
        final String key = url + (round ? "#c" : "#n"); iv.setTag(key);
        // A cache hit is applied synchronously. A recycled bitmap is treated as a miss because it
        // can no longer be drawn.
        Bitmap hit = CACHE.get(key); if (hit != null && !hit.isRecycled()) { apply(iv, hit); return; }
        POOL.execute(() -> {
            Bitmap bmp = null; HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(12000); c.setReadTimeout(20000);
                c.setRequestProperty("User-Agent", "NormeLia-Android/" + BuildConfig.VERSION_NAME);
                c.setRequestProperty("Accept-Encoding", "identity");
                InputStream in = c.getInputStream();
                byte[] data = readAll(in); in.close();
                if (data != null && data.length > 0) {
                    // This is a two-pass decode. The first pass reads only the dimensions without
                    // allocating pixels, and the second decodes with the computed sample size.
                    BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    o.inSampleSize = sample(o.outWidth, o.outHeight, MAX_PX); o.inJustDecodeBounds = false;
                    o.inPreferredConfig = Bitmap.Config.RGB_565; // 无 alpha，省一半内存
                    Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    if (raw != null) bmp = round ? round(raw) : raw;
                    // 圆头像为新位图，原始大图立即回收，只在 LruCache 留一份
                    if (round && raw != null) raw.recycle();
                }
            } catch (Throwable e) { bmp = null; } finally { if (c != null) c.disconnect(); }
            // A failing put is ignored, and the bitmap is still delivered to the view below.
            if (bmp != null) { try { CACHE.put(key, bmp); } catch (Throwable ignore) {} }
            final Bitmap ok = bmp;
            // If the view has been rebound to another key, or the load failed so ok is null,
            // nothing is applied and the placeholder stays.
            UI.post(() -> { if (key.equals(iv.getTag()) && ok != null && !ok.isRecycled()) apply(iv, ok); });
        });
    }
    /**
     * Returns null on any read error. Reading stops once read returns zero or less.
     */
    static byte[] readAll(InputStream in) { try { ByteArrayOutputStream b = new ByteArrayOutputStream(8192); byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) b.write(buf, 0, n); return b.toByteArray(); } catch (Throwable e) { return null; } }
    /**
     * Example with 2000x1500 and max 320: big is 2000. 2000 > 640 gives s=2, 1000 > 640 gives s=4,
     * and 500 stops the loop, so the result is 4. Unknown dimensions give 1.
     */
    static int sample(int w, int h, int max) { int s = 1; if (w <= 0 || h <= 0) return 1; int big = Math.max(w, h); while (big / s > max * 2) s *= 2; return s; }
    /**
     * Clears the placeholder background so it cannot show through transparent corners of round
     * images.
     */
    static void apply(ImageView iv, Bitmap b) { iv.setBackgroundColor(0x00000000); iv.setImageBitmap(b); }
    /**
     * Centre-crops to a square of the shorter side, then draws a circle with DST_IN so only pixels
     * inside it survive. ARGB_8888 is required to keep the corners transparent. For 300x200, size
     * is 200, sx is 50 and sy is 0.
     */
    static Bitmap round(Bitmap s) {
        int w = s.getWidth(), h = s.getHeight(); if (w <= 0 || h <= 0) return s;
        int size = Math.min(w, h);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setFilterBitmap(true);
        int sx = (w - size) / 2, sy = (h - size) / 2;
        cv.drawBitmap(s, new Rect(sx, sy, sx + size, sy + size), new RectF(0, 0, size, size), p);
        Paint m = new Paint(Paint.ANTI_ALIAS_FLAG); m.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        m.setColor(0xFFFFFFFF); cv.drawCircle(size / 2f, size / 2f, size / 2f, m);
        return out;
    }
}
