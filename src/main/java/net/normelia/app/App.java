/*
 * Runs once at process start. It stores the application context in U.ctx, installs a crash
 * handler, imports seed data and warms up TLS. On an uncaught exception, the handler appends a
 * report (time, app version, device, thread and stack trace) to crash.log in the files directory.
 * It then passes the exception on to the handler that was installed before it.
 */
package net.normelia.app;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // U.ctx is set before the crash guard and the seed import run.
        U.ctx = getApplicationContext();
        installCrashGuard();
        SeedDebug.importIfEmpty(this);
        // Warm up the TLS provider
        Tls.warmUp(this);
    }

    private void installCrashGuard() {
        // The earlier handler is kept so the usual crash handling still happens after the log is
        // written.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                // Any failure while writing the log is swallowed so it cannot replace the original
                // crash.
                try { writeCrash(t, e); } catch (Throwable ignored) {}
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    private void writeCrash(Thread t, Throwable e) {
        if (e == null) return;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        try {
            pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            pw.println("ver=" + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")");
            pw.println("device=" + Build.MANUFACTURER + " " + Build.MODEL
                    + " android=" + Build.VERSION.RELEASE + "(API" + Build.VERSION.SDK_INT + ")");
            pw.println("thread=" + (t == null ? "-" : t.getName()));
            e.printStackTrace(pw);
            pw.flush();
        } catch (Throwable ignored) {}
        FileOutputStream fos = null;
        File f = new File(getFilesDir(), "crash.log");
        try {
            // Keep log under ~200KB by truncating when too large
            boolean append = f.length() < 200 * 1024;
            fos = new FileOutputStream(f, append);
            fos.write(sw.toString().getBytes("UTF-8"));
            fos.write("\n----\n".getBytes("UTF-8"));
            fos.flush();
        } catch (Throwable ignored) {
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
        }
    }
}
