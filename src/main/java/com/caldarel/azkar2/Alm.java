/*
 * Keeps a per-code record of the epoch time each alarm was set for, stored in the "az" preferences
 * file under "arm" plus the code. note writes that record after an alarm is handed to the system.
 * guard later reads it to decide between leaving the PendingIntent alone and cancelling it, and it
 * clears the record whenever it cancels. kind turns the numeric code into the label used in log
 * lines and in the enabled check, so both methods must be given the same code for one alarm.
 */
package com.caldarel.azkar2;

// Remembers the trigger time handed to the system for each alarm code, and
// refuses to cancel an alarm whose kind is still expected to fire.
//
// Every decision is logged through Sal.mark.
public final class Alm {
    private Alm() {}

    /**
     * Name of the preferences file that prefs(Context) opens in private mode; guard and note both
     * read and write through it.
     */
    private static final String P = "az";

    // tolerance when comparing a recorded trigger time with the current time
    private static final long SLACK = 1500L;

    private static android.content.SharedPreferences prefs(android.content.Context c) {
        return c.getSharedPreferences(P, android.content.Context.MODE_PRIVATE);
    }

    private static String key(int key) { return "arm" + key; }

    /**
     * Formats in the device's default time zone for log lines; if formatting throws, the raw
     * millisecond count is logged instead.
     */
    private static String hms(long ms) {
        try { return new java.text.SimpleDateFormat("HH:mm:ss",
                java.util.Locale.US).format(new java.util.Date(ms)); }
        catch (Throwable e) { return String.valueOf(ms); }
    }

    /**
     * Ranges are tested in order: 100 to 199 is adhan, 200 to 299 is pre, and 610, 611 and 400
     * each have their own label. Every other code, including negatives, falls through to akpost.
     */
    private static String kind(int code) {
        if (code >= 200 && code < 300) return "pre";
        if (code >= 100 && code < 200) return "adhan";
        if (code == 610) return "akmorn";
        if (code == 611) return "akeve";
        if (code == 400) {
                       return "salat"; }
        return "akpost";
    }

    // Whether the user still has this kind of alarm enabled; unknown kinds and
    // unreadable settings count as enabled.
    private static boolean wanted(android.content.Context c, String kind) {
        try {
            Settings s = Settings.load(c);
            if (s == null) return true;
            // Only adhan and pre consult the settings, so for every other kind guard keeps the
            // alarm as long as its recorded time is ahead.
            if ("adhan".equals(kind)) return s.adhanOn;
            if ("pre".equals(kind)) return s.preOn;
        } catch (Throwable e) {
        }
        return true;
    }

    // Cancel `pi` only when the alarm recorded for `key` is NOT supposed to fire.
    // While its recorded time is still ahead and its kind is enabled, the alarm
    // is kept. Otherwise the intent is cancelled and the record removed.
    public static void guard(android.content.Context c, android.app.PendingIntent pi, int key, int id) {
        if (c == null || pi == null) return;
        try {
            String kind = kind(key);
            android.content.SharedPreferences p = prefs(c);
            long t = p.getLong(key(key), 0);
            // Adding SLACK means a record due within the next 1.5 s counts as already past. For
            // example, t = real now + 1000 gives t <= now, so the alarm is cancelled and logged as
            // stale.
            long now = System.currentTimeMillis() + SLACK;
            if (t > now && wanted(c, kind)) {
                Sal.mark(c, kind + " keep #" + id + " " + hms(t));
                return;
            }
            android.app.AlarmManager am =
                (android.app.AlarmManager)c.getSystemService(android.content.Context.ALARM_SERVICE);
            if (am != null) am.cancel(pi);
            // The record is removed even when AlarmManager is unavailable, so a later guard for
            // this key sees no record.
            p.edit().remove(key(key)).apply();
            // log why the cancel went through
            if (t == 0) Sal.mark(c, kind + " cancel #" + id + " no record");
            else if (t <= now) Sal.mark(c, kind + " cancel #" + id + " stale " + hms(t));
            else Sal.mark(c, kind + " cancel #" + id + " off");
        } catch (Throwable e) {
        }
    }

    // Record what we just handed the system as an alarm.
    public static void note(android.content.Context c, int key, long at) {
        if (c == null) return;
        try {
            prefs(c).edit().putLong(key(key), at).apply();
            Sal.mark(c, kind(key) + " armed " + hms(at));
        } catch (Throwable e) {
        }
    }
}
