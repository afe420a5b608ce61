/*
 * Arms a single wake-up alarm for the prayer reminder through AlarmManager, posts the reminder
 * notification, and keeps a running diagnostic report. All state lives in the "az"
 * SharedPreferences file. plan, fired, cnote, mark, remind and rcvErr each write their own keys
 * there, and status reads them all back into one text report. note copies that report into
 * crash.txt in filesDir. plan computes the target, arms a PendingIntent to SalRec and records what
 * it did. remind picks a sound, builds the notification and posts it under a fixed id per kind.
 * The static customMp is the only in-memory state.
 */
package com.caldarel.azkar2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * Plans the prayer reminder alarm and keeps a plain-text diagnostic report
 * of its state.
 */
public final class Sal {

    /**
     * Request code for the reminder alarm, used by pi() for both arming and cancelling so the two
     * always address the same alarm; tryNow uses 301 so a test never replaces it.
     */
    static final int RC = 300;
    /**
     * status() reports begin with this same text, and note() only overwrites crash.txt when the
     * existing content starts with it.
     */
    static final String NOTE = "reminder plan";

    /** Arm the next reminder, or cancel it. Safe to call any time. */
    public static void plan(Context ctx) {
        // Runs before anything else, even when the reminder is off or a later step fails.
        SalQ.pre(ctx);
        SharedPreferences p;
        long now;
        AlarmManager am;
        int min;
        long prevNext;
        boolean reset;
        try {
            Settings s = Settings.load(ctx);
            p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
            now = System.currentTimeMillis();
            am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Without an alarm service nothing is armed, cancelled or recorded.
            if (am == null) return;

            // When the reminder is off, cancel works because pi() rebuilds an equal PendingIntent.
            // salatIv is set to 0, which status() reads as "off".
            if (!s.salatOn) {
                cnote(ctx, RC, "plan: reminder turned off");
                am.cancel(pi(ctx));
                p.edit().remove("salatNext").remove("salatAt")
                    .putInt("salatIv", 0).apply();
                note(ctx, status(ctx));
                return;
            }
            // A zero or negative interval from settings is clamped to one minute.
            min = s.salatMin < 1 ? 1 : s.salatMin;
            prevNext = p.getLong("salatNext", 0);
            // Example: salatNext 10:30, now 10:10, salatIv 15 and min 15 give reset false, so
            // 10:30 is kept; if min became 20, reset is true and the base becomes 10:30 again, but
            // now counted from now.
            int prevIv = p.getInt("salatIv", -1);
            // Keep the previous target only when it is still ahead and was
            // planned for the same interval; otherwise restart the countdown
            // from now.
            reset = !(prevNext > now && prevIv == min);
        } catch (Throwable t) {
            // Any failure while loading settings or preferences returns before arming, leaving
            // whatever alarm is already set untouched.
            Fg.log(ctx, t);
            return;
        }
        // The long literal keeps the multiplication in long arithmetic; min 15 adds 900,000 ms to
        // now.
        long base = reset ? now + min * 60_000L : prevNext;
        // The shifted value, not base, is what gets armed and stored as salatNext.
        long when = SalQ.shift(ctx, base);
        boolean exact = false;
        try {
            // If exact alarms are refused, the call throws, exact stays false and the inexact
            // fallback below is used.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(ctx));
            exact = true;
        } catch (Throwable t) {
            // Exact alarms may be refused; fall back to an inexact one.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi(ctx));
            } catch (Throwable t2) {
                Fg.log(ctx, t2);
                // When both arming calls fail, no preferences are written and the report is not
                // refreshed.
                return;
            }
        }
        try {
            // salatNext is read again before it is overwritten below, so this check still sees the
            // previous target.
            long prevNext2 = p.getLong("salatNext", 0);
            long prevFire = p.getLong("lastFire", 0);
            // Example: previous target 10:00:00, now 10:05:00 (cutoff 10:03:30) and lastFire 09:45
            // mean that target passed without a fire, so "missed" is recorded. Only the latest
            // miss is kept.
            if (prevNext2 > 0 && prevNext2 < now - 90_000 && prevFire < prevNext2) {
                // The previous arm came due without a fire; record it.
                p.edit().putString("missed",
                    "due " + clockMs(prevNext2) + ", no fire, seen at "
                        + clockMs(now)).apply();
            }
            // evt consumes a sequence number, so lastArm lines can be ordered against marks,
            // cancels and fires.
            p.edit().putString("lastArm", evt(ctx, "arm rc=" + RC + " due "
                + clockMs(when) + (exact ? " exact" : " inexact"))).apply();
            // salatNext feeds the next plan() keep-or-reset decision and the missed check.
            // salatArm, salatExact and salatReset are only read by status().
            p.edit().putLong("salatNext", when).putLong("salatAt", when)
                .putLong("salatArm", now).putInt("salatIv", min)
                .putBoolean("salatExact", exact).putBoolean("salatReset", reset)
                .apply();
            note(ctx, status(ctx));
        } catch (Throwable t) {
            Fg.log(ctx, t);
        }
    }

    /** Builds a plain-text diagnostic report of the reminder state. */
    static String status(Context ctx) {
        // Every value comes from "az". Any exception yields a short error report instead of
        // propagating.
        try {
            SharedPreferences p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
            int iv = p.getInt("salatIv", 0);
            long nx = p.getLong("salatNext", 0);
            // lf is only shown when no lastFireEvt string has been stored by fired().
            long lf = p.getLong("lastFire", 0);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            String line;
            // A positive salatIv means plan() last armed the reminder. Before any arm, salatExact
            // defaults to true and is shown as "set".
            if (iv > 0) {
                line = "\nreminder: on, every " + iv + " min"
                    + (p.getBoolean("salatReset", false)
                        ? ", countdown restarted" : ", countdown kept")
                    + ", next " + (nx > 0 ? clock(nx) : "none")
                    + ", armed at " + (p.getLong("salatArm", 0) > 0
                        ? clockS(p.getLong("salatArm", 0)) : "none")
                    + ", exact alarm: " + (p.getBoolean("salatExact", true)
                        ? "set" : "fallback (inexact)");
            } else {
                line = "\nreminder: off";
            }
            // The report starts with the NOTE text, so a later note() call may replace it.
            return NOTE
                + "\nbuild: " + App.version(ctx) + "/" + App.vcode(ctx)
                + "\n" + stamp(System.currentTimeMillis()) + line
                + ", canScheduleExactAlarms: " + canExact(am)
                + ", quiet window: " + (quiet(ctx) ? "active" : "off")
                + "\nfires: " + p.getInt("fires", 0)
                + ", last fire: " + (p.getString("lastFireEvt", null) != null
                    ? p.getString("lastFireEvt", "")
                    : (lf > 0 ? clockS(lf) : "never"))
                + "\nlast arm: " + p.getString("lastArm", "none")
                + "\nlast cancel: " + p.getString("lastCancel", "none")
                + "\nmissed: " + p.getString("missed", "none")
                + "\nlast mark: " + p.getString("lastMark", "none")
                + "\nnotif: " + notifState(ctx)
                + "\nchannels: " + chans(ctx)
                + "\nlast post: " + p.getString("lastPost", "none")
                + "\nerrors: " + p.getString("lastErr", "none")
                + "\n";
        } catch (Throwable t) {
            return NOTE + "\nstatus error: " + t;
        }
    }

    /** Records a numbered step marker and refreshes the report. */
    public static void mark(Context ctx, String what) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
            // Stores only the latest step marker, numbered through evt, then rewrites the report.
            p.edit().putString("lastMark", evt(ctx, what)).apply();
            note(ctx, status(ctx));
        } catch (Throwable ignored) { }
    }

    /** Records an error together with its top stack frame. */
    public static void rcvErr(Context ctx, Throwable t, String role) {
        try {
            // A null throwable is recorded with cause "null", an empty message and no frame.
            String cause = t == null ? "null" : t.getClass().getName();
            // String concatenation turns a null message into "null". The message is cut to 140
            // characters.
            String msg = t == null ? "" : t.getMessage() + "";
            if (msg.length() > 140) msg = msg.substring(0, 140);
            String at = "";
            // Only the top stack frame is kept, as class.method:line.
            if (t != null && t.getStackTrace() != null
                    && t.getStackTrace().length > 0) {
                StackTraceElement e = t.getStackTrace()[0];
                at = e.getClassName() + "." + e.getMethodName()
                    + ":" + e.getLineNumber();
            }
            SharedPreferences p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
            String line = role + " " + cause + ": " + msg + " @ " + at
                + " at " + clockS(System.currentTimeMillis());
            // lastErr holds only the most recent error; Err.log gets the same line.
            p.edit().putString("lastErr", line).apply();
            Err.log(ctx, line);
            note(ctx, status(ctx));
        } catch (Throwable ignored) { }
    }

    /** Shows a reminder right now, bypassing the alarm. Same path as remind(). */
    public static String testNotify(Context ctx) {
        return remind(ctx);
    }

    // ── The notification ───────────────────────────────────────────────────
    public static String remind(Context ctx) {
        // The default kind is "salat" with index 0, which takes the non-pre branch below.
        return remind(ctx, "salat", 0);
    }

    public static String remind(Context ctx, String kind, int idx) {
        try {
            Settings st = Settings.load(ctx);
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return "no notification service";
            // Only the exact kind "pre" selects the pre-reminder sound, title, channel and
            // notification id; every other kind is treated alike.
            boolean pre = "pre".equals(kind);

            // Each kind has its own sound choice.
            String sound = pre
                ? (st != null ? st.preSound : null)
                : (st != null ? st.salatSound : null);
            // A missing settings object or an empty choice falls back to the default sound for the
            // kind.
            if (sound == null || sound.length() == 0)
                sound = pre ? "ila_salati" : "salat_badr";
            // "all" is replaced by a random sound name through pick().
            if ("all".equals(sound)) sound = pick(ctx);
            Noti.channels(ctx);
            // A custom sound plays through a separate MediaPlayer. The notification is still
            // posted on its channel afterwards.
            if ("custom".equals(sound))
                playCustom(ctx, pre ? "custom_pre" : "custom_remind");

            String chan = pre ? "az4_rem_pre_v1" : "az4_salat_v1";
            // The marker is written before building, so a failure after this point shows the
            // attempt in lastMark without a matching lastPost.
            mark(ctx, "about to post " + kind + " " + sound + " on " + chan);

            // The channel-id constructor exists only from API 26; older versions use the plain
            // builder.
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, chan)
                : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_notif);
            if (pre) {
                String text = null;
                try {
                    // If the text lookup throws or returns empty, the fixed title below is used.
                    text = AdhanService.text("pre", idx, st);
                } catch (Throwable ignored) { }
                b.setContentTitle(text == null || text.length() == 0
                    ? "بقي قليل على الصلاة"
                    : text);
            } else {
                b.setContentTitle("\u0627\u0644\u0644\u0647\u0645 \u0635\u0644\u0650\u0651 \u0648\u0633\u0644\u0645 \u0639\u0644\u0649 \u0646\u0628\u064a\u0646\u0627 \u0645\u062d\u0645\u062f");
            }
            b.setContentText("تطبيق الأذكار");
            b.setAutoCancel(true);
            b.setCategory("reminder");
            b.setPriority(Notification.PRIORITY_HIGH);
            // A failure to set the colour leaves the notification uncoloured but still posts it.
            try { b.setColor(AdhanService.col(ctx)); b.setColorized(true);
            } catch (Throwable ignored) { }
            try {
                // Tapping opens MainActivity. Request code 2 and FLAG_UPDATE_CURRENT keep one
                // reusable PendingIntent.
                b.setContentIntent(PendingIntent.getActivity(ctx, 2,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE));
            } catch (Throwable ignored) { }

            // Fixed ids mean a new post of the same kind replaces the previous one, while a
            // pre-reminder and a reminder can be shown together.
            nm.notify(pre ? 79 : 78, b.build());
            String out = "posted " + clockS(System.currentTimeMillis()) + " " + kind + " on " + chan;
            ctx.getSharedPreferences("az", Context.MODE_PRIVATE).edit().putString("lastPost", out).apply();
            note(ctx, status(ctx));
            return out;
        } catch (Throwable t) {
            // Failures are recorded through rcvErr and returned as text; remind never throws.
            rcvErr(ctx, t, "remind " + kind);
            return "error " + t.getClass().getName() + ": " + t.getMessage();
        }
    }

    /**
     * Creates one channel with the given sound, or a silent one when sound is null, always with
     * vibration off. The platform does not change the sound of a channel that already exists.
     */
    static void ensure(NotificationManager nm, String id, String name,
                       int imp, Uri sound) {
        try {
            // Channels exist only from API 26, so older versions do nothing.
            if (Build.VERSION.SDK_INT < 26) return;
            NotificationChannel c =
                new NotificationChannel(id, name, imp);
            if (sound == null) {
                c.setSound(null, null);
            } else {
                c.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            }
            c.enableVibration(false);
            nm.createNotificationChannel(c);
        } catch (Throwable ignored) { }
    }

    /**
     * Draws a random sound name and redraws up to six times while it equals the last one stored.
     * With five names, the chance of still repeating after seven draws is (1/5)^7, about 0.0013%.
     */
    static String pick(Context ctx) {
        String[] all = {"salat_badr", "salat_qatami", "salat_afasy",
            "salat_ibrahimi", "salat_maher"};
        SharedPreferences p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
        String last = p.getString("lastSalat", "");
        String pick = all[(int)(Math.random() * all.length)];
        for (int i = 0; i < 6 && pick.equals(last); i++)
            pick = all[(int)(Math.random() * all.length)];
        p.edit().putString("lastSalat", pick).apply();
        return pick;
    }

    /**
     * Holds the player currently playing a custom sound, so the next playCustom can release it
     * first. Only one custom sound plays at a time.
     */
    static android.media.MediaPlayer customMp;

    // The recording lives in filesDir under the given name.
    static void playCustom(Context ctx, String kind) {
        android.media.MediaPlayer mp = null;
        try {
            // kind doubles as the file name, for example "custom_pre". A missing file means
            // silence with no error recorded.
            java.io.File f = new java.io.File(ctx.getFilesDir(), kind);
            if (!f.exists()) return;
            if (customMp != null) {
                try { customMp.release(); } catch (Throwable ignored) { }
                customMp = null;
            }
            mp = new android.media.MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            mp.setDataSource(f.getAbsolutePath());
            // prepare() is synchronous, so the caller waits until the file is ready to play.
            mp.prepare();
            mp.start();
            customMp = mp;
        } catch (Throwable t) {
            // Playback errors release the player and are recorded through rcvErr; the caller
            // continues to post the notification.
            if (mp != null) try { mp.release(); } catch (Throwable ignored) { }
            rcvErr(ctx, t, "custom sound");
        }
    }

    /**
     * Reports whether the app's notifications are blocked. The check needs API 24, so older
     * versions report "unknown".
     */
    static String notifState(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return "no service";
            if (Build.VERSION.SDK_INT >= 24)
                return nm.areNotificationsEnabled()
                    ? "enabled" : "BLOCKED by system";
            return "unknown (api<24)";
        } catch (Throwable t) {
            return "error: " + t.getClass().getSimpleName();
        }
    }

    /**
     * Lists each known channel id with its importance: "missing" if it was never created, "none"
     * if it is blocked, "n/a" below API 26. Any error is appended to the partial text.
     */
    static String chans(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            String[] ids = {"az4_rem_morn_v1", "az4_akpost_v1", "az4_adhan_v1",
                "az4_salat_v1", "az4_rem_eve_v1", "az4_rem_pre_v1", "az4_upd_v1"};
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                if (i > 0) sb.append(' ');
                sb.append(id).append('=');
                if (Build.VERSION.SDK_INT < 26) {
                    sb.append("n/a");
                    continue;
                }
                NotificationChannel c = nm == null ? null
                    : nm.getNotificationChannel(id);
                if (c == null) sb.append("missing");
                else sb.append(c.getImportance()
                    == NotificationManager.IMPORTANCE_NONE
                    ? "none" : String.valueOf(c.getImportance()));
            }
        } catch (Throwable t) {
            sb.append("error ").append(t.getClass().getSimpleName());
        }
        return sb.toString();
    }

    /**
     * Reports whether the current hour falls inside the configured quiet window, which may wrap
     * past midnight. Any failure counts as not quiet.
     */
    public static boolean quiet(Context ctx) {
        try {
            Settings st = Settings.load(ctx);
            if (!st.qOn) return false;
            int a = st.qFrom, b = st.qTo;
            // Equal start and end hours make an empty window.
            if (a == b) return false;
            int now = java.util.Calendar.getInstance()
                .get(java.util.Calendar.HOUR_OF_DAY);
            // Example: from 22 to 6 wraps, so hour 23 or hour 5 is quiet and hour 12 is not; from
            // 13 to 15, hours 13 and 14 are quiet.
            return a < b ? (now >= a && now < b) : (now >= a || now < b);
        } catch (Throwable t) { return false; }
    }

    /** Counts a fire and records when it happened. */
    public static void fired(Context ctx) {
        try {
            // Increments the fire counter and stores the fire time. plan() compares lastFire
            // against the previous target to detect misses.
            SharedPreferences p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            p.edit().putInt("fires", p.getInt("fires", 0) + 1)
                .putLong("lastFire", now)
                .putString("lastFireEvt", "#" + seq(ctx) + " "
                    + clockMs(now) + " fire")
                .apply();
        } catch (Throwable ignored) { }
    }

    /** Records a cancel event for the report, kept apart from lastArm. */
    static void cnote(Context ctx, int rc, String src) {
        try {
            // Only the latest cancel line is kept, numbered through evt.
            SharedPreferences p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
            p.edit().putString("lastCancel", evt(ctx, "cancel rc=" + rc
                + " " + src)).apply();
        } catch (Throwable ignored) { }
    }

    /** Arms a one-off test fire through AlarmReceiver, 60 seconds from now. */
    public static String tryNow(Context ctx) {
        // Uses request code 301 and AlarmReceiver with a "test" extra, so it never replaces or
        // cancels the reminder alarm armed by plan().
        try {
            AlarmManager am = (AlarmManager)
                ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return "no alarm service";
            long when = System.currentTimeMillis() + 60_000L;
            Intent i =
                new Intent(ctx, AlarmReceiver.class);
            i.putExtra("kind", "salat").putExtra("idx", 0).putExtra("test", true);
            PendingIntent p = PendingIntent.getBroadcast(ctx, 301, i,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, p);
            } catch (Throwable t) {
                // If the inexact call also throws, the outer catch logs it and "error" is
                // returned.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, p);
            }
            cnote(ctx, 301, "test arm");
            // Returns the armed time as HH:mm.
            return clock(when);
        } catch (Throwable t) {
            Fg.log(ctx, t);
            return "error";
        }
    }

    /**
     * The exact-alarm permission check is called by reflection. Below API 31 no such restriction
     * exists, so the answer is "yes"; a failed reflective call gives "?".
     */
    static String canExact(AlarmManager am) {
        if (Build.VERSION.SDK_INT < 31) return "yes";
        try {
            Object o = AlarmManager.class
                .getMethod("canScheduleExactAlarms").invoke(am);
            return Boolean.TRUE.equals(o) ? "yes" : "NO";
        } catch (Throwable t) { return "?"; }
    }

    /**
     * Same component, request code and flags on every call, so arming and cancelling always match
     * one alarm. FLAG_UPDATE_CURRENT refreshes the extras.
     */
    static PendingIntent pi(Context ctx) {
        Intent i = new Intent(ctx, SalRec.class);
        i.setAction("com.caldarel.azkar2.SALAT");
        i.putExtra("kind", "salat").putExtra("idx", 0);
        return PendingIntent.getBroadcast(ctx, RC, i,
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Writes the report to crash.txt. Existing content is kept if it is non-empty and does not
     * start with NOTE; an empty file or an older report is replaced whole.
     */
    static void note(Context ctx, String s) {
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), "crash.txt");
            // Never clobber a real crash report with this diagnostic.
            if (f.exists()) {
                String old = read(f);
                if (old != null && old.length() > 0 && !old.startsWith(NOTE))
                    return;
            }
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                fos.write(s.getBytes("UTF-8"));
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Reads the whole file as UTF-8; a failure or an empty read gives "".
     */
    static String read(java.io.File f) {
        try {
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            byte[] b = new byte[(int) f.length()];
            int n = in.read(b);
            in.close();
            return n > 0 ? new String(b, 0, n, "UTF-8") : "";
        } catch (Throwable t) { return ""; }
    }

    /**
     * All formatters use Locale.US and the device's default time zone. This one gives date and
     * minutes for the report header.
     */
    static String stamp(long ms) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm",
            java.util.Locale.US).format(new java.util.Date(ms));
    }

    /**
     * Millisecond precision for event lines, for example 14:05:09.231.
     */
    static String clockMs(long ms) {
        return new java.text.SimpleDateFormat("HH:mm:ss.SSS",
            java.util.Locale.US).format(new java.util.Date(ms));
    }

    /**
     * Persistent counter shared by every evt and fired line, starting at 1. A failure returns 0
     * without storing anything.
     */
    static int seq(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("az", Context.MODE_PRIVATE);
            int n = p.getInt("seq", 0) + 1;
            p.edit().putInt("seq", n).apply();
            return n;
        } catch (Throwable t) { return 0; }
    }

    /** A numbered, time-stamped event line. */
    static String evt(Context ctx, String what) {
        // Example: "#12 14:05:09.231 cancel rc=300 plan: reminder turned off".
        return "#" + seq(ctx) + " " + clockMs(System.currentTimeMillis())
            + " " + what;
    }

    /**
     * Seconds precision, used for arm, error, fire and post times.
     */
    static String clockS(long ms) {
        return new java.text.SimpleDateFormat("HH:mm:ss",
            java.util.Locale.US).format(new java.util.Date(ms));
    }

    /**
     * Minutes only, used for the next target and for tryNow's return value.
     */
    static String clock(long ms) {
        return new java.text.SimpleDateFormat("HH:mm",
            java.util.Locale.US).format(new java.util.Date(ms));
    }

    /** Runs a test notification for the given kind and records the outcome. */
    public static String test(Context ctx, String kind, int idx) {
        // A non-null answer from Rem.test is returned as is, and nothing below runs.
        String rem = Rem.test(ctx, kind, idx);
        if (rem != null) return rem;
        try {
            String id;
            if ("pre".equals(kind)) {
                // For "pre", id holds remind's result text, which may itself describe an error.
                id = remind(ctx, kind, idx);
            } else {
                // Other kinds are posted through Noti, and the reported id is the channel id
                // Noti.ch gives.
                Noti.post(ctx, kind, idx);
                id = Noti.ch(kind);
            }
            String msg = "test " + kind + " ok: " + id;
            mark(ctx, msg);
            return msg;
        } catch (Throwable t) {
            // Failures are marked in the report too, and returned instead of thrown.
            String msg = "test " + kind + " FAILED "
                + t.getClass().getName() + ": " + t.getMessage();
            mark(ctx, msg);
            return msg;
        }
    }
}
