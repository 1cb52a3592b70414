package net.normelia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ForumServer;

/** Test steps: wait for the app's async work, read the screen, and see what was started. */
final class Ui {
    private Ui() {}

    /** Runs the main looper, moving its clock on, until cond holds (ten seconds of real time at most). */
    static void until(BooleanSupplier cond) {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) step();
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Lets the app run on for about a second and a half of its clock. */
    static void settle() {
        for (int i = 0; i < 15; i++) step();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Every shown text in the tree, one per line. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the nearest clickable view around the first text that holds text. */
    static void click(View root, String text) {
        View v = withText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Logs in through LoginActivity, as a user would. */
    static void login(String user, String password) {
        LoginActivity l = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) l.findViewById(R.id.etUser)).setText(user);
        ((EditText) l.findViewById(R.id.etPass)).setText(password);
        l.findViewById(R.id.btnLogin).performClick();
        until(U::isLogin);
    }

    /** Makes one Api call and returns what it answered: the data, or the error message. */
    static Object await(Consumer<Api.Cb> call) {
        Object[] got = {null};
        call.accept(new Api.Cb() {
            @Override public void ok(JSONObject d) { got[0] = d; }
            @Override public void err(String m) { got[0] = m; }
        });
        until(() -> got[0] != null);
        return got[0];
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The activity or chooser the app started last (null for none), forgetting the earlier ones. */
    static Intent started() {
        Intent last = null, i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) last = i;
        return last;
    }

    /**
     * Runs body while the forum's port answers every call with 503 instead of the stub, and
     * returns the acts that were sent meanwhile.
     */
    static List<String> failing(Runnable body) throws Exception { return answering(503, null, body); }

    /** Like failing, with the given status and, when not null, the given reply to every call. */
    static List<String> answering(int status, String reply, Runnable body) throws Exception {
        int port = Uri.parse(Api.SITE).getPort();
        List<String> acts = Collections.synchronizedList(new ArrayList<>());
        ForumServer.stop();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        down.createContext("/", ex -> {
            Matcher m = Pattern.compile("act=(\\w+)").matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            acts.add(m.find() ? m.group(1) : "");
            byte[] out = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out == null ? -1 : out.length);
            if (out != null) ex.getResponseBody().write(out);
            ex.close();
        });
        down.start();
        try { body.run(); } finally { down.stop(0); ForumServer.start(port); }
        return acts;
    }
}
