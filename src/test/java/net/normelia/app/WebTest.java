package net.normelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: the in-app web page and its WebView rules. */
@RunWith(StubRunner.class)
public class WebTest {
    static WebActivity open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url).putExtra("title", "关于");
        return Robolectric.buildActivity(WebActivity.class, i).setup().get();
    }

    @Test public void pageLoadsRefreshesGoesBackAndShowsProgress() {
        WebActivity a = open("https://www.forum.example/about.php");
        WebView web = a.findViewById(R.id.web);
        assertEquals("https://www.forum.example/about.php", shadowOf(web).getLastLoadedUrl());
        assertEquals("关于", ScreensTest.text(a, R.id.title));
        a.findViewById(R.id.btnRefresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        ProgressBar progress = a.findViewById(R.id.progress);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void onlyHttpAddressesOpen() {
        assertTrue(open("").isFinishing());
        assertEquals("网页地址无效", Ui.toast());
        assertTrue(open("ftp://www.forum.example/a").isFinishing());
        assertEquals("暂不支持该链接", Ui.toast());
    }

    @Test public void linksNewWindowsAndDownloadsGoWhereTheyBelong() {
        WebActivity a = open("https://www.forum.example/forum.php");
        WebView web = a.findViewById(R.id.web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "thread-4-1-1.html");
        assertEquals("https://www.forum.example/thread-4-1-1.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "normelia://thread/4");
        Intent link = Ui.started();
        assertEquals(ThreadActivity.class.getName(), a.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        WebView.WebViewTransport transport = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView child = transport.getWebView();
        shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "https://www.forum.example/popup.php");
        assertEquals("https://www.forum.example/popup.php", Ui.started().getStringExtra("url"));

        CookieManager.getInstance().setCookie("https://www.forum.example/", "sid=42");
        shadowOf(web).getDownloadListener().onDownloadStart("https://www.forum.example/files/guide.pdf?v=2", "UA", "", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        List<Pair<String, String>> headers = shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders();
        assertTrue(headers.toString(), headers.contains(Pair.create("Cookie", "sid=42")) && headers.contains(Pair.create("User-Agent", web.getSettings().getUserAgentString())));
        assertTrue(Ui.toast().startsWith("已开始下载"));
    }

    @Test public void downloadNamesComeFromTheAddress() {
        assertEquals("guide.pdf", WebActivity.fileName("https://www.forum.example/files/guide.pdf?v=2"));
        assertEquals("readme.bin", WebActivity.fileName("https://www.forum.example/readme"));
        assertTrue(WebActivity.fileName("https://www.forum.example/files/").matches("normelia_\\d+\\.bin"));
    }

    @Test public void everySslErrorStopsTheLoad() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.isrg_root_x1));
        Object[][] cases = {{SslError.SSL_EXPIRED, "https://www.forumhub.example/a"},
                {SslError.SSL_NOTYETVALID, "https://bbs.forumhub.example/a"},
                {SslError.SSL_UNTRUSTED, "https://www.forumhub.example/a"},
                {SslError.SSL_EXPIRED, "https://www.other.example/a"}};
        for (Object[] c : cases) {
            SslErrorHandler h = ReflectionHelpers.callConstructor(SslErrorHandler.class);
            WebCompat.handleSslError(null, h, new SslError((int) c[0], new SslCertificate(cert), (String) c[1]));
            assertFalse(c[1] + "", shadowOf(h).wasProceedCalled());
            assertTrue(shadowOf(h).wasCancelCalled());
        }
        assertEquals("安全证书校验未通过，已停止加载", Ui.toast());
    }
}
