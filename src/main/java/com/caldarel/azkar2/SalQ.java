/*
 * Decides whether a given time falls inside the user's quiet hours and moves salat reminder times
 * out of that window. The quiet window is whole hours from qFrom up to qTo, read fresh from
 * Settings.load on every call, and it may wrap past midnight. pre and shift both rely on quietAt.
 * pre drops a stored next time kept under "salatNext" so the caller can plan again. shift rolls a
 * time forward to qTo o'clock. Every method swallows its own exceptions and falls back to "not
 * quiet" or the unchanged input.
 */
package com.caldarel.azkar2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

public final class SalQ {

    /**
     * Preferences file that holds the "salatNext" timestamp in milliseconds.
     */
    private static final String P = "az";

    private SalQ() {
    }

    // whether the given time falls inside the configured quiet hours
    static boolean quietAt(Context c, long whenMs) {
        try {
            Settings s = Settings.load(c);
            if (s == null || !s.qOn) return false;
            int a = s.qFrom, b = s.qTo;
            // An equal start and end hour means an empty window, not a full day.
            if (a == b) return false;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(whenMs);
            int h = cal.get(Calendar.HOUR_OF_DAY);
            boolean in;
            // Only the hour is compared and minutes are ignored. With 9..17, hour 13 is inside and
            // hour 17 is outside. With a wrapping 22..6, both 23 and 3 are inside and 6 is
            // outside.
            if (a < b) {
                in = h >= a && h < b;
            } else {
                in = h >= a || h < b;
            }
            return in;
        } catch (Throwable e) {
            return false;
        }
    }

    // clear a stored salat next time that no longer fits the current settings
    public static void pre(Context c) {
        if (c == null) return;
        try {
            SharedPreferences sp = c.getSharedPreferences(P, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long next = sp.getLong("salatNext", 0);
            // Zero or a missing key means nothing is stored, so there is nothing to check.
            if (next <= 0) return;
            Settings s = Settings.load(c);
            if (s == null) return;
            // Gap is salatMin minutes, at least one minute, so salatMin 0 still gives 60000 ms.
            long gap = Math.max(1, s.salatMin) * 60000L;
            // quietAt is already false when quiet hours are off, so the first test only matters
            // with quiet on. The second test only runs with quiet off: with salatMin 15, a stored
            // time more than 16 minutes ahead is dropped.
            if (quietAt(c, next) || (!s.qOn && next - now > gap + 60000L)) {
                sp.edit().remove("salatNext").apply();
                Err.log(c, "salat: replan", "stored next did not fit the quiet window");
            }
        } catch (Throwable e) {
        }
    }

    // roll a next time out of the quiet window to the moment it ends
    public static long shift(Context c, long whenMs) {
        try {
            if (c == null || !quietAt(c, whenMs)) return whenMs;
            Settings s = Settings.load(c);
            if (s == null) return whenMs;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(whenMs);
            // Sets the same calendar day to qTo:00:00.000. For 22..6, a time of 03:00 becomes
            // 06:00 that morning, while 23:30 gives 06:00 earlier that day and is pushed one day
            // ahead by the next step.
            cal.set(Calendar.HOUR_OF_DAY, s.qTo);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (cal.getTimeInMillis() <= whenMs) cal.add(Calendar.DAY_OF_MONTH, 1);
            long out = cal.getTimeInMillis();
            Err.log(c, "salat: quiet window", "next moved to " + clock(out));
            return out;
        } catch (Throwable e) {
            return whenMs;
        }
    }

    /**
     * Formats as 24-hour HH:mm with US digits, and returns an empty string if that fails.
     */
    static String clock(long ms) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ms);
            return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        } catch (Throwable e) {
            return "";
        }
    }
}
