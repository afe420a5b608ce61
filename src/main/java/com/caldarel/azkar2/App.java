/*
 * Registers the notification channels through Noti when the process starts, and replaces the
 * default uncaught-exception handler for every thread. When any thread then crashes, save builds a
 * plain-text report with the time, OS release and API level, device, thread name, versionName and
 * stack trace. It writes the report to files/crash.txt after moving the previous report aside, and
 * the handler then ends the process. Each step catches its own failures, so a failure while
 * reporting is dropped rather than rethrown.
 */
package com.caldarel.azkar2;

import android.app.Application;

// Application: registers the notification channels and installs a crash
// handler that writes a report to crash.txt.
public class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        // Each step in its own try so one failing does not stop the other.
        try { channels(this); } catch (Throwable e) {
        }
        try { install(this); } catch (Throwable e) {
        }
    }

    static void install(final android.content.Context ctx) {
        // The handler keeps the Context passed here for the life of the process, and it does not
        // call whichever handler was installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try { save(ctx, t, e); } catch (Throwable x) {
                }
                // the report is on disk; end the process
                try { android.os.Process.killProcess(android.os.Process.myPid()); }
                catch (Throwable x) {
                }
                // Reached only if killProcess did not end the process, and exits with status 10.
                try { System.exit(10); } catch (Throwable x) {
                }
            }
        });
    }

    // Writes the crash report to crash.txt, keeping the previous one as crash.old.txt.
    static void save(android.content.Context ctx, Thread t, Throwable e) {
        String body;
        try {
            java.io.StringWriter sw = new java.io.StringWriter();
            java.io.PrintWriter pw = new java.io.PrintWriter(sw);
            pw.println("time: " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                java.util.Locale.US).format(new java.util.Date()));
            pw.println("android: " + android.os.Build.VERSION.RELEASE
                + " (API " + android.os.Build.VERSION.SDK_INT + ")");
            pw.println("device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            pw.println("thread: " + (t == null ? "?" : t.getName()));
            pw.println("app: " + version(ctx));
            pw.println();
            e.printStackTrace(pw);
            pw.flush();
            body = sw.toString();
        } catch (Throwable x) {
            // the trace itself failed to render -- still keep the exception type
            body = "crash: " + e;
        }
        try {
            java.io.File cur = new java.io.File(ctx.getFilesDir(), "crash.txt");
            // Keeps at most two reports: the new one and the one before it. The rename result is
            // ignored; if the rename fails, the FileOutputStream truncates and overwrites the old
            // crash.txt.
            if (cur.exists())
                cur.renameTo(new java.io.File(ctx.getFilesDir(), "crash.old.txt"));
            java.io.FileOutputStream f = new java.io.FileOutputStream(
                new java.io.File(ctx.getFilesDir(), "crash.txt"));
            f.write(body.getBytes("UTF-8"));
            f.close();
        } catch (Throwable x) {
        }
    }

    /**
     * Returns versionName, or an empty string when the package lookup throws, which leaves the
     * report line as a bare "app: ".
     */
    static String version(android.content.Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(
                ctx.getPackageName(), 0).versionName;
        } catch (Throwable e) { return ""; }
    }

    static void channels(android.content.Context ctx) {
        // Delegates to the one channel list (Noti).
        Noti.channels(ctx);
    }

    /**
     * Same lookup as version but returns versionCode as a decimal string, or "" on failure.
     */
    static String vcode(android.content.Context ctx) {
        try {
            return String.valueOf(ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0).versionCode);
        } catch (Throwable e) { return ""; }
    }
}
