/*
 * Builds one shared SSLSocketFactory, created lazily, whose server trust check first asks the
 * platform's default trust manager. Only when that check rejects a chain that names the site
 * domain does it retry against certificates bundled as raw resources. Sockets it creates for site
 * hosts are limited to TLSv1.2 and TLSv1.3. Sockets for other hosts, or sockets made from a bare
 * InetAddress, keep the platform defaults. warmUp can start the build early on a background
 * thread, and socketFactory then returns the cached result, since both share the volatile factory
 * and prepared fields.
 */
package net.normelia.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS 兼容层
 * - 只对站点域名强制 TLSv1.2 / TLSv1.3（其他域名不受影响）
 * - 信任链 = 系统默认信任库 ∪ 打包的 ISRG Root 证书
 * - 校验始终开启
 */
public final class Tls {

    // 打包的 ISRG Root 证书资源
    private static final int[] ANCHOR_RES = new int[] {
            R.raw.isrg_root_x1,
            R.raw.isrg_root_yr
    };

    /**
     * Volatile, so the unlocked fast-path read in socketFactory sees a fully built instance; it
     * stays null while no build has succeeded.
     */
    private static volatile SSLSocketFactory factory;
    /**
     * Set to TRUE after every finished build attempt, whether it succeeded or failed; warmUp only
     * tests it against null, so later warm-ups are skipped.
     */
    private static volatile Boolean prepared;

    private Tls() {}

    /** 是否为本站域名（自身 + 子域）— 仅本站走特殊 TLS */
    public static boolean isSiteHost(String host) {
        if (host == null) return false;
        String h = host.trim().toLowerCase();
        if (h.length() == 0) return false;
        int c = h.lastIndexOf(':');
        // Drops a trailing port only when no ']' is present, so "a.b:8443" becomes "a.b" while a
        // bracketed IPv6 literal is kept whole and then fails the domain checks.
        if (c > 0 && h.indexOf(']') < 0) h = h.substring(0, c); // 去端口（IPv6 不处理）
        if (h.equals("forumhub.example") || h.equals("www.forumhub.example")) return true;
        return h.endsWith(".forumhub.example");
    }

    /** 构建站点 SSLSocketFactory（系统 ∪ ISRG Root，强制 TLS1.2/1.3） */
    public static SSLSocketFactory socketFactory(Context ctx) {
        // Double-checked locking: the volatile read avoids the lock once a factory exists, and the
        // re-check inside the lock keeps concurrent callers from building twice.
        SSLSocketFactory f = factory;
        if (f != null) return f;
        synchronized (Tls.class) {
            if (factory != null) return factory;
            try {
                X509TrustManager sys   = systemTrust();
                X509TrustManager extra = anchorTrust(ctx);
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; the Combined trust
                // manager alone decides server trust.
                sc.init(null, new TrustManager[]{ new Combined(sys, extra) }, new SecureRandom());
                factory = new TuningFactory(sc.getSocketFactory());
            } catch (Throwable t) {
                // The caller gets null and must handle it; because the fast path tests factory,
                // the next call tries the whole build again.
                factory = null; // 构建失败时返回 null
            }
            prepared = Boolean.TRUE;
            return factory;
        }
    }

    /** 后台预热工厂（异步，不阻塞主线程） */
    public static void warmUp(final Context ctx) {
        // Calls made before the first attempt finishes can each start a thread, but the lock in
        // socketFactory still allows only one build at a time.
        if (prepared != null) return;
        new Thread(new Runnable() {
            @Override public void run() {
                // The result is only cached here, so errors are dropped; a failed build shows up
                // as null from the next socketFactory call.
                try { socketFactory(ctx); } catch (Throwable ignored) { }
            }
        }, "tls-warmup").start();
    }

    /* ---- 内部实现 ---- */

    private static X509TrustManager systemTrust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers())
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        throw new IllegalStateException("no system trust manager");
    }

    private static X509TrustManager anchorTrust(Context ctx) {
        // Without a context no resources can be read, so Combined works from the system trust
        // manager alone.
        if (ctx == null) return null;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null parameters creates an empty in-memory store that holds only the
            // bundled anchors.
            ks.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            int n = 0;
            for (int i = 0; i < ANCHOR_RES.length; i++) {
                InputStream in = null;
                try {
                    in = ctx.getResources().openRawResource(ANCHOR_RES[i]);
                    X509Certificate c = (X509Certificate) cf.generateCertificate(in);
                    // Aliases carry the loop index so the entries never overwrite one another.
                    ks.setCertificateEntry("isrg-" + i, c);
                    // Each resource is read on its own and a failing one is skipped, so n counts
                    // only the loaded anchors; for example, one good and one unreadable resource
                    // gives n == 1 and still a usable trust manager.
                    n++;
                } catch (Exception ignored) {
                } finally {
                    if (in != null) try { in.close(); } catch (Exception e) { }
                }
            }
            // With nothing loaded, null is returned instead of a trust manager over an empty
            // store, so Combined never consults it.
            if (n == 0) return null;
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            for (TrustManager tm : tmf.getTrustManagers())
                if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        } catch (Throwable ignored) { }
        return null;
    }

    /** 链里是否包含本站域名（不削弱系统信任校验） */
    private static boolean chainIsSite(X509Certificate[] chain) {
        if (chain == null || chain.length == 0) return false;
        for (int i = 0; i < chain.length; i++) {
            X509Certificate c = chain[i];
            if (c == null) continue;
            String s = null;
            try { s = c.getSubjectX500Principal().getName(); } catch (Throwable ignored) { }
            if (s != null && s.toLowerCase().contains("forumhub.example")) return true;
            try {
                Collection<List<?>> sans = c.getSubjectAlternativeNames();
                if (sans != null) {
                    for (List<?> e : sans) {
                        // Each alternative-name entry is a list of a type code and a value;
                        // entries shorter than two are skipped, and the value is compared by its
                        // string form, whatever its type.
                        if (e == null || e.size() < 2) continue;
                        Object v = e.get(1);
                        if (v != null && String.valueOf(v).toLowerCase().contains("forumhub.example")) return true;
                    }
                }
            } catch (Throwable ignored) { }
        }
        return false;
    }

    /** Combined：先系统链，失败再备用链（备用仅用于已识别的本站链，且不削弱校验） */
    private static final class Combined implements X509TrustManager {
        private final X509TrustManager sys;
        private final X509TrustManager extra;
        Combined(X509TrustManager s, X509TrustManager e) { sys = s; extra = e; }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String auth)
                throws CertificateException {
            // Client chains are checked against the system trust manager only; the bundled anchors
            // play no part here.
            sys.checkClientTrusted(chain, auth);
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String auth)
                throws CertificateException {
            CertificateException first;
            // A pass returns at once; non-certificate throwables are wrapped so the method only
            // ever throws CertificateException.
            try { sys.checkServerTrusted(chain, auth); return; }
            catch (CertificateException e) { first = e; }
            catch (Throwable t) { first = new CertificateException(t); }
            // 系统链校验失败：若是本站链，尝试打包锚点；其他站点保持失败
            if (extra != null && chainIsSite(chain)) {
                // The fallback runs only when anchors were loaded and the chain names the site;
                // its own failure is ignored so the system's error is rethrown.
                try { extra.checkServerTrusted(chain, auth); return; }
                catch (Throwable ignored) { }
            }
            throw first;
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] a = null;
            X509Certificate[] b = null;
            try { a = sys.getAcceptedIssuers(); } catch (Throwable ignored) { }
            if (extra != null) try { b = extra.getAcceptedIssuers(); } catch (Throwable ignored) { }
            // Never returns null: an empty system list yields the bundled issuers or an empty
            // array, an empty bundled list yields the system issuers, and otherwise the lists are
            // joined with system issuers first, e.g. 140 plus 2 gives 142.
            if (a == null || a.length == 0) return b == null ? new X509Certificate[0] : b;
            if (b == null || b.length == 0) return a;
            X509Certificate[] all = new X509Certificate[a.length + b.length];
            System.arraycopy(a, 0, all, 0, a.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            return all;
        }
    }

    /** 仅对站点连接强制 TLSv1.2/1.3；非站点原样返回 */
    private static final class TuningFactory extends SSLSocketFactory {
        private final SSLSocketFactory base;
        TuningFactory(SSLSocketFactory base) { this.base = base; }

        private Socket tune(Socket s, String host) {
            // Plain sockets and non-site hosts pass through unchanged; the InetAddress overloads
            // pass a null host, which isSiteHost always rejects.
            if (!(s instanceof SSLSocket)) return s;
            if (!isSiteHost(host)) return s;
            SSLSocket ss = (SSLSocket) s;
            try {
                // Keeps only supported TLSv1.2 and TLSv1.3; for example, supported [TLSv1,
                // TLSv1.1, TLSv1.2] becomes [TLSv1.2]. If neither is present, keep is empty and
                // the socket's existing protocols stay as they were.
                String[] sup = ss.getSupportedProtocols();
                if (sup == null) return ss;
                List<String> keep = new ArrayList<String>();
                for (int i = 0; i < sup.length; i++)
                    if ("TLSv1.2".equals(sup[i]) || "TLSv1.3".equals(sup[i])) keep.add(sup[i]);
                if (keep.size() > 0)
                    ss.setEnabledProtocols(keep.toArray(new String[keep.size()]));
            } catch (Throwable ignored) { }
            return ss;
        }

        @Override public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
        @Override public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException {
            // The layered overload wraps an existing connected socket; tuning is decided by the
            // host name the caller passes.
            return tune(base.createSocket(s, h, p, a), h);
        }
        @Override public Socket createSocket(String h, int p) throws IOException {
            return tune(base.createSocket(h, p), h);
        }
        @Override public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException {
            return tune(base.createSocket(h, p, a, lp), h);
        }
        @Override public Socket createSocket(InetAddress h, int p) throws IOException {
            // No host name is known for an address-only socket, so its protocols are never
            // restricted.
            return tune(base.createSocket(h, p), null);
        }
        @Override public Socket createSocket(InetAddress a, int p, InetAddress la, int lp) throws IOException {
            return tune(base.createSocket(a, p, la, lp), null);
        }
    }
}
