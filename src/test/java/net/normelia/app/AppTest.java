/*
 * Checks app-wide plumbing: the crash handler and TLS factory set up by App.onCreate, Updater's
 * dialog and its silence on automatic checks, Net's threading and failure message, Image loading
 * and caching, SeedDebug with no seed, and the Api calls for a user's own threads and for
 * registration. Requests go through the real Api and Net classes to ForumServer, and results are
 * awaited on the main looper through the Ui helpers. Shared static state, such as
 * ForumServer.config and the default uncaught handler, is put back in finally blocks so later
 * tests see the usual values.
 */
package net.normelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ForumServer;

/** Jobs 1 and 14 to 19: the start's crash guard and TLS, updates, the network, images, the seed and the spare Api calls. */
@RunWith(StubRunner.class)
public class AppTest {
    /**
     * A recording handler is installed before App.onCreate, so the handler that onCreate installs
     * wraps it. The assertSame then proves that the exception is handed on after crash.log is
     * written.
     */
    @Test public void theCrashGuardLogsAnUncaughtExceptionAndHandsItOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = {null};
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
            App app = (App) RuntimeEnvironment.getApplication();
            app.onCreate();
            RuntimeException boom = new RuntimeException("boom");
            // Calls the installed handler directly, with a named thread, instead of throwing, so
            // no real thread dies and the thread name can be checked in the log.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker-7"), boom);
            String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
            // The log must carry the build's version name with its code in brackets, the thread
            // name and the exception's toString.
            assertTrue(log, log.contains("ver=1.3.4(30)") && log.contains("thread=worker-7") && log.contains("java.lang.RuntimeException: boom"));
            assertSame(boom, handedOn[0]);
        } finally { Thread.setDefaultUncaughtExceptionHandler(before); }
        // After onCreate the site factory must exist; Net sets a factory on https connections only
        // when this returns non-null.
        assertNotNull(Tls.socketFactory(U.ctx));
    }

    /**
     * The server reports version code 31, above this build's 30, so Updater's automatic check on
     * create shows a dialog.
     */
    @Test public void aNewerVersionOffersOneDialogThatOpensTheDownload() {
        ForumServer.config.put("versioncode", 31);
        ForumServer.config.put("versionname", "1.3.5");
        try {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            Ui.until(() -> ShadowDialog.getLatestDialog() != null);
            // Resuming runs a second check. Updater returns early while its remembered dialog is
            // still showing, so the count below stays at one.
            c.pause().resume();
            Ui.settle();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(Ui.texts(d.getWindow().getDecorView()).contains("发现新版本 1.3.5"));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Ui.settle();
            // The config's relative download path is resolved against Api.SITE by Api.webUrl, and
            // the positive button passes it as the "url" extra of the started intent.
            assertEquals(Api.SITE + "/download/normelia.apk", Ui.started().getStringExtra("url"));
        } finally { ForumServer.config.put("versioncode", 30); }
    }

    /**
     * While Ui.failing is active the server answers 503, so Net reports the server-error message
     * with that code. The automatic check must stay silent, and only the manual one toasts it.
     */
    @Test public void aFailingCheckSpeaksOnlyWhenManual() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Ui.settle();
        Ui.failing(() -> {
            Updater.check(a, false);
            Ui.settle();
            assertNull(Ui.toast());
            Updater.check(a, true);
            Ui.until(() -> "服务器错误（503）".equals(Ui.toast()));
        });
        // The error path never builds a dialog, so none was shown by either check.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test public void netSendsTheFormOffTheMainThreadAndAnswersOnIt() throws Exception {
        boolean[] onMain = {false};
        Api.login("小林", "xiaolin88", new Api.Cb() {
            // Counts as success only if the callback runs on the main looper and the decoded user
            // has uid 2, showing that Api delivers parsed data through Net's main-thread post.
            public void ok(JSONObject d) { onMain[0] = Looper.myLooper() == Looper.getMainLooper() && d.optJSONObject("user").optInt("uid") == 2; }
            public void err(String m) {}
        });
        Ui.until(() -> onMain[0]);
        int closed;
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there. The connection is refused, so Net's catch branch answers, not the status branch.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        String[] err = {null};
        Net.post("http://127.0.0.1:" + closed + "/appapi/index.php", new HashMap<>(), new Net.Cb() {
            public void ok(String body) {}
            public void err(String m) { err[0] = m; }
        });
        Ui.until(() -> err[0] != null);
        assertEquals("网络连接失败，请稍后重试", err[0]);
    }

    @Test public void imagesLoadOffTheMainThreadIntoTheCacheAndOnlyIntoTheirView() {
        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        // The first load is decoded in the background, so the view has no drawable yet right after
        // the call.
        Image.circle(first, "/avatar/2.png");
        assertNull(first.getDrawable());
        Ui.until(() -> first.getDrawable() instanceof BitmapDrawable);
        // Circle loads are cached under the absolute address plus "#c", keeping them apart from
        // plain loads of the same image.
        assertNotNull(Image.CACHE.get(Api.SITE + "/avatar/2.png#c"));
        ImageView cached = new ImageView(RuntimeEnvironment.getApplication());
        // A second view asking for the same circle gets it from the cache within the call itself.
        Image.circle(cached, "/avatar/2.png");
        assertTrue(cached.getDrawable() instanceof BitmapDrawable);
        ImageView reused = new ImageView(RuntimeEnvironment.getApplication());
        Image.load(reused, "/avatar/1.png", false);
        // Changing the tag after the request imitates a recycled list row, and the finished load
        // must not land in a view whose tag no longer matches.
        reused.setTag("another row");
        Ui.settle();
        assertNull(reused.getDrawable());
        // A 2000x1500 source for a 320 target samples by 4, and a zero dimension falls back to 1.
        assertEquals(4, Image.sample(2000, 1500, 320));
        assertEquals(1, Image.sample(0, 1500, 320));
        // Rounding a 300x200 bitmap yields a result as wide as the shorter side, 200.
        assertEquals(200, Image.round(android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888)).getWidth());
    }

    @Test public void noSeedAssetImportsNothing() {
        SeedDebug.importIfEmpty(RuntimeEnvironment.getApplication());
        assertFalse(U.isLogin());
    }

    /**
     * After login, every thread from mythreads must be written by the logged-in user. Ui.await
     * yields the JSONObject on success and the error message string on failure.
     */
    @Test public void myThreadsAndRegisterWorkAgainstTheServer() {
        Ui.login("小林", "xiaolin88");
        JSONArray mine = ((JSONObject) Ui.await(Api::mythreads)).optJSONArray("threads");
        assertTrue(mine.length() > 0);
        for (int i = 0; i < mine.length(); i++) assertEquals("小林", mine.optJSONObject(i).optString("author"));
        // A nanoTime suffix keeps the name unused on each run, so the first registration succeeds
        // and the repeat gets the duplicate-name message.
        String name = "新会员" + System.nanoTime();
        Object made = Ui.await(cb -> Api.register(name, "pass1234", "new@forum.example", cb));
        assertEquals(name, ((JSONObject) made).optString("username"));
        assertEquals("该用户名已被注册", Ui.await(cb -> Api.register(name, "pass1234", "new@forum.example", cb)));
    }
}
