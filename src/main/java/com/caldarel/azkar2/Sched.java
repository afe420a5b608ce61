/*
 * Rebuilds every prayer-related alarm from scratch. Old alarms are first passed through Alm.guard
 * or cancelled, keyed by fixed request codes: adhan 100+k, pre 200+k, refresh 400, akpost 600+k,
 * akmorn 610, akeve 611. It then runs Sal.plan and computes prayer times for today and the next
 * two days with Calc.times. From those it sets one adhan and one pre alarm per prayer, azkar
 * prompts at offsets after chosen prayers, and a refresh at 00:10 tomorrow that calls all again.
 * All alarms go through set, which prefers exact wake-up alarms.
 */
package com.caldarel.azkar2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class Sched {

    // position in the Calc.times result for each of the five alarm slots
    static final int[] IDX = {0, 2, 3, 4, 5};

    /**
     * The request code together with the AlarmReceiver target identifies the alarm.
     * FLAG_UPDATE_CURRENT overwrites the extras of an existing match.
     */
    static PendingIntent pi(Context c, String kind, int idx, int req) {
        Intent i = new Intent(c, AlarmReceiver.class);
        i.putExtra("kind", kind);
        i.putExtra("idx", idx);
        return PendingIntent.getBroadcast(c, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // clear previous alarms and schedule the prayer, azkar and refresh alarms again
    public static void all(Context c) {
        Settings s = Settings.load(c);
        long now = System.currentTimeMillis();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        // previous adhan and pre alarms go through Alm.guard, the other kinds are cancelled
        for (int k = 0; k < 5; k++) {
            Alm.guard(c, pi(c, "adhan", k, 100 + k), 100 + k, k);
            Alm.guard(c, pi(c, "pre", k, 200 + k), 200 + k, k);
        }
        for (int k = 0; k < 5; k++) am.cancel(pi(c, "akpost", k, 600 + k));
        am.cancel(pi(c, "akmorn", 0, 610));
        am.cancel(pi(c, "akeve", 0, 611));
        am.cancel(pi(c, "refresh", 0, 400));

        Sal.plan(c);

        // prayer times for today and the next two days
        Calendar now0 = Calendar.getInstance();
        long[][] days = new long[3][];
        for (int d = 0; d < 3; d++) {
            Calendar cd = (Calendar) now0.clone();
            cd.add(Calendar.DAY_OF_MONTH, d);
            // Calendar months start at zero, hence the +1 before passing the month to Calc.times.
            days[d] = Calc.times(s, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH) + 1, cd.get(Calendar.DAY_OF_MONTH));
        }

        // adhan and pre alarms, one per prayer, at the first time still in the future
        for (int k = 0; k < 5; k++) {
            // -1 means no future time has been found yet.
            long a = -1, p = -1;
            for (int d = 0; d < 3; d++) {
                long t = days[d][IDX[k]];
                // The 1000 ms margin skips a time that is about to pass, and the next day's time
                // is used instead.
                if (a < 0 && t > now + 1000) a = t;
                // Pre alarm at preMin minutes before the prayer: Asr at 15:30 with preMin 10 gives
                // 15:20. If that has passed, the next day's is used.
                long pm = t - s.preMin * 60000L;
                if (p < 0 && pm > now + 1000) p = pm;
            }
            if (s.adhanOn && a > 0) {
                set(c, a, pi(c, "adhan", k, 100 + k));
                Alm.note(c, 100 + k, a);
            }
            if (s.preOn && s.preMin > 0 && p > 0) {
                set(c, p, pi(c, "pre", k, 200 + k));
                Alm.note(c, 200 + k, p);
            }
        }

        // azkar prompts at an offset after the prayer times
        for (int k = 0; k < 5; k++) {
            // Turning akPost off ends the whole loop. Otherwise each prayer gets one prompt at its
            // first future offset.
            if (!s.akPost) break;
            for (int d = 0; d < 3; d++) {
                long t = days[d][IDX[k]] + s.akPostMin * 60000L;
                if (t > now + 1000) { set(c, t, pi(c, "akpost", k, 600 + k)); break; }
            }
        }
        if (s.akMorn) for (int d = 0; d < 3; d++) {
            // The morning prompt follows slot 0 and the evening prompt follows slot 2, which reads
            // index 3 of the times.
            long t = days[d][IDX[0]] + s.akMornMin * 60000L;
            if (t > now + 1000) { set(c, t, pi(c, "akmorn", 0, 610)); break; }
        }
        if (s.akEve) for (int d = 0; d < 3; d++) {
            long t = days[d][IDX[2]] + s.akEveMin * 60000L;
            if (t > now + 1000) { set(c, t, pi(c, "akeve", 0, 611)); break; }
        }

        // roll forward at 00:10 for the next day
        Calendar tomorrow = Calendar.getInstance();
        // MILLISECOND is left as it was, so the refresh lands at 00:10:00 plus the current
        // millisecond count.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 10);
        tomorrow.set(Calendar.SECOND, 0);
        set(c, tomorrow.getTimeInMillis(), pi(c, "refresh", 0, 400));
    }

    // moves the time to the qTo hour when it falls in the quiet hours, else returns it unchanged
    static long qshift(Context c, long at) {
        // Continues only when qOn is true and qFrom differs from qTo. The range may wrap past
        // midnight: with 20 and 7, 22:00 becomes 07:00 the next day, 03:40 becomes 07:00 the same
        // morning, and 12:00 is returned unchanged.
        Settings s = Settings.load(c);
        if (!s.qOn) return at;
        int a = s.qFrom, b = s.qTo;
        if (a == b) return at;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(at);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        boolean inq = a < b ? (h >= a && h < b) : (h >= a || h < b);
        if (!inq) return at;
        if (h >= b) cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, b);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    static void set(Context c, long at, PendingIntent pi) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // If the exact call throws, for example a SecurityException when exact alarms are not
        // permitted, an inexact wake-up alarm is set instead.
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); }
        catch (Exception e) { try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); } catch (Throwable t) {} }
    }
}
