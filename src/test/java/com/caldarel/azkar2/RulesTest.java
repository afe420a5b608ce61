/*
 * Robolectric tests of the rules the jobs depend on. They cover Calc's times, how Settings.load
 * fills and clamps values, the quiet window and its shifts, and alarm guarding. They also cover
 * the salat reminder plan and status, the crash note, and Diag's file report. Settings go in as
 * JSON through Dev.settings. Other stored values are read and written directly in the same "az"
 * preferences through az. at builds times on today's device clock, and utc prints instants in UTC
 * so the expected strings do not depend on the device's zone.
 */
package com.caldarel.azkar2;

import static com.caldarel.azkar2.Dev.*;
import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static SharedPreferences az() { return app().getSharedPreferences("az", 0); }

    /**
     * Each instant is printed as UTC HH:mm, with single spaces between them.
     */
    static String utc(long[] t) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder();
        for (long x : t) sb.append(f.format(x)).append(' ');
        return sb.toString().trim();
    }

    /** Today at h:m on the device's clock. */
    static long at(int h, int m) {
        Calendar c = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so that results can be compared exactly with times
        // the code under test computes.
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test public void prayerTimesMatchIndependentlyWorkedTimes() {
        Settings s = new Settings();
        s.lat = 30.0444; s.lon = 31.2357; s.method = "egas";
        // Six instants come back for one day. The expected UTC strings were worked out separately.
        long[] cairo = Calc.times(s, 2026, 12, 18);
        assertEquals("03:12 04:45 09:52 12:40 14:58 16:21", utc(cairo));
        s.method = "no such method";
        // An unknown method name must give the same times as egas, the default method.
        assertArrayEquals(cairo, Calc.times(s, 2026, 12, 18));
        s.lat = 21.4225; s.lon = 39.8262; s.method = "ummqura";
        long[] mecca = Calc.times(s, 2026, 3, 20);
        assertEquals("02:09 03:25 09:28 12:53 15:32 17:02", utc(mecca));
        TimeZone tz = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            s.dst = "summer";
            // The times are absolute instants. A different default zone and a dst setting must
            // leave the Mecca result unchanged.
            assertArrayEquals(mecca, Calc.times(s, 2026, 3, 20));
        } finally { TimeZone.setDefault(tz); }
    }

    @Test public void settingsLoadFillsFixesClampsAndFallsBack() {
        Settings d = Settings.load(app());
        assertEquals("egas", d.method);
        assertEquals("salat_badr", d.salatSound);
        assertFalse(d.salatOn);
        // This JSON leaves some fields out, gives two short muezzin codes, and sets out-of-range
        // minutes and sound names the load must reject.
        settings("{\"lat\":21.5,\"muez\":[\"a1\",\"a9\",\"ia:x01\"],\"akPostMin\":0,\"salatMin\":-3,\"volume\":60,"
            + "\"salatSound\":\"tts\",\"preSound\":\"tone\",\"salatOn\":true}");
        Settings s = Settings.load(app());
        assertEquals(21.5, s.lat, 0);
        // lon was not given, so the default value stays.
        assertEquals(31.3785, s.lon, 0);
        assertTrue(s.salatOn && s.adhanOn);
        // The test expects the short codes mapped to names, ia: ids kept, and the list padded to
        // five entries with mulla.
        assertEquals("[nafees, afasy2, ia:x01, mulla, mulla]", Arrays.toString(s.muez));
        assertEquals(1, s.akPostMin);
        assertEquals(20, s.akMornMin);
        // Minutes of 0 and -3 both become 1. akMornMin, which was not given, keeps 20.
        assertEquals(1, s.salatMin);
        assertEquals(60, s.avolume);
        // The single volume of 60 must fill both the adhan volume and the salat volume.
        assertEquals(60, s.svolume);
        assertEquals("salat_badr", s.salatSound);
        assertEquals("ila_salati", s.preSound);
        settings("{\"lat\":");
        // Broken JSON must give back the defaults, not throw.
        assertEquals(d.lat, Settings.load(app()).lat, 0);
    }

    @Test public void quietWindowPlainWrappingAndEmpty() {
        settings("{\"qFrom\":9,\"qTo\":17}");
        assertTrue(SalQ.quietAt(app(), at(13, 30)));
        // The window includes its start hour and excludes its end, so 9 to 17 counts 13:30 but not
        // 17:00.
        assertFalse(SalQ.quietAt(app(), at(17, 0)));
        settings("{\"qFrom\":22,\"qTo\":6}");
        // When from is greater than to, the window wraps past midnight: 22 to 6 covers 23:00 and
        // 03:00 but not 06:00.
        assertTrue(SalQ.quietAt(app(), at(23, 0)) && SalQ.quietAt(app(), at(3, 0)));
        assertFalse(SalQ.quietAt(app(), at(6, 0)));
        settings("{\"qFrom\":6,\"qTo\":6}");
        // Equal from and to means an empty window.
        assertFalse(SalQ.quietAt(app(), at(6, 0)));
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        settings("{\"qFrom\":" + h + ",\"qTo\":" + (h + 1) % 24 + "}");
        assertTrue(Sal.quiet(app()));
        settings("{\"qOn\":false,\"qFrom\":" + h + ",\"qTo\":" + (h + 1) % 24 + "}");
        // qOn false turns the window off even while the current hour is inside it.
        assertFalse(Sal.quiet(app()));
    }

    @Test public void shiftMovesToTheWindowsEndAndPreDropsAStoredTimeInside() {
        settings("{\"qFrom\":22,\"qTo\":6}");
        // With the window from 22 to 6, 03:40 moves to 06:00 the same day, and 23:30 moves to
        // 06:00 the next day. The one-hour slack covers a day that is 23 or 25 hours long. Times
        // outside the window do not move.
        assertEquals(at(6, 0), SalQ.shift(app(), at(3, 40)));
        assertEquals(at(6, 0) + 86400000L, SalQ.shift(app(), at(23, 30)), 3600000L);
        assertEquals(at(12, 5), SalQ.shift(app(), at(12, 5)));
        assertEquals(at(6, 0), Sched.qshift(app(), at(3, 40)));
        assertEquals(at(6, 0) + 86400000L, Sched.qshift(app(), at(23, 30)), 3600000L);
        assertEquals(at(12, 5), Sched.qshift(app(), at(12, 5)));
        az().edit().putLong("salatNext", at(23, 0)).commit();
        SalQ.pre(app());
        // SalQ.pre drops a stored salatNext that falls inside the window, such as 23:00, and keeps
        // 12:00.
        assertFalse(az().contains("salatNext"));
        az().edit().putLong("salatNext", at(12, 0)).commit();
        SalQ.pre(app());
        assertTrue(az().contains("salatNext"));
        settings("{\"qFrom\":9,\"qTo\":17}");
        // With a plain 9 to 17 window, 13:30 moves to the window's end at 17:00.
        assertEquals(at(17, 0), Sched.qshift(app(), at(13, 30)));
    }

    @Test public void guardKeepsAnAlarmAheadAndCancelsStaleUnrecordedOrOff() {
        AlarmManager am = app().getSystemService(AlarmManager.class);
        PendingIntent pi = Sched.pi(app(), "adhan", 0, 100);
        long ahead = System.currentTimeMillis() + 3600000L;
        am.setExact(AlarmManager.RTC_WAKEUP, ahead, pi);
        Alm.note(app(), 100, ahead);
        // The alarm is kept: it was armed, and the recorded time is an hour ahead.
        Alm.guard(app(), pi, 100, 0);
        assertNotNull(alarm(100));
        settings("{\"adhanOn\":false}");
        Alm.guard(app(), pi, 100, 0);
        assertNull(alarm(100));
        // With adhan off, the guard cancels the alarm and also removes the record stored under
        // "arm" plus the code.
        assertFalse(az().contains("arm100"));
        settings("{}");
        am.setExact(AlarmManager.RTC_WAKEUP, ahead, pi);
        Alm.note(app(), 100, System.currentTimeMillis() + 1000);
        // A recorded time only one second ahead does not keep an alarm that is armed an hour out.
        Alm.guard(app(), pi, 100, 0);
        assertNull(alarm(100));
        am.setExact(AlarmManager.RTC_WAKEUP, ahead, pi);
        // Armed again with no new Alm.note call, the alarm is cancelled once more.
        Alm.guard(app(), pi, 100, 0);
        assertNull(alarm(100));
    }

    @Test public void planArmsKeepsRestartsAndCancels() {
        settings("{\"salatOn\":true,\"salatMin\":15,\"qOn\":false}");
        Sal.plan(app());
        long first = alarm(Sal.RC).getTriggerAtMs();
        Sal.plan(app());
        // A second plan with unchanged settings keeps the existing trigger instead of restarting
        // the countdown.
        assertEquals(first, alarm(Sal.RC).getTriggerAtMs());
        assertTrue(Sal.status(app()).contains("reminder: on, every 15 min, countdown kept"));
        settings("{\"salatOn\":true,\"salatMin\":20,\"qOn\":false}");
        Sal.plan(app());
        // Changing salatMin from 15 to 20 restarts the countdown at now plus 20 minutes, within
        // five seconds.
        assertEquals(System.currentTimeMillis() + 20 * 60000L, alarm(Sal.RC).getTriggerAtMs(), 5000);
        assertTrue(Sal.status(app()).contains("countdown restarted"));
        settings("{\"salatOn\":false}");
        Sal.plan(app());
        assertNull(alarm(Sal.RC));
        assertTrue(Sal.status(app()).contains("reminder: off"));
    }

    @Test public void planRecordsAMissedFire() {
        long now = System.currentTimeMillis();
        // A salatNext 5 minutes in the past, with the last fire 20 minutes ago, means the due time
        // passed with no fire. plan must record this under "missed".
        az().edit().putLong("salatNext", now - 300000L).putLong("lastFire", now - 1200000L).commit();
        settings("{\"salatOn\":true,\"qOn\":false}");
        Sal.plan(app());
        assertTrue(az().getString("missed", "").startsWith("due " + Sal.clockMs(now - 300000L) + ", no fire"));
    }

    @Test public void statusReportsPlanFiresMarksAndErrors() {
        settings("{\"salatOn\":true,\"qOn\":false}");
        Sal.plan(app());
        Sal.fired(app());
        Sal.mark(app(), "step one");
        Sal.rcvErr(app(), new IllegalStateException("boom"), "role");
        String st = Sal.status(app());
        // The status starts with Sal.NOTE, then the build line. The default interval of 10 minutes
        // shows because this JSON sets no salatMin.
        assertTrue(st.startsWith(Sal.NOTE + "\nbuild: 1.0/1"));
        assertTrue(st.contains("reminder: on, every 10 min"));
        assertTrue(st.contains("fires: 1, last fire: #"));
        assertTrue(st.contains("step one"));
        assertTrue(st.contains("errors: role java.lang.IllegalStateException: boom @ "));
        // rcvErr writes to the status and also appends the same error line to diag.txt through
        // Err.
        assertTrue(Sal.read(new File(app().getFilesDir(), "diag.txt")).contains("role java.lang.IllegalStateException"));
    }

    @Test public void noteNeverOverwritesARealCrashReport() {
        File crash = new File(app().getFilesDir(), "crash.txt");
        Sal.mark(app(), "first");
        assertTrue(Sal.read(crash).startsWith(Sal.NOTE));
        App.save(app(), Thread.currentThread(), new IllegalStateException("real"));
        Sal.mark(app(), "second");
        // After App.save writes a real report, mark must leave crash.txt holding that report and
        // not the note.
        assertTrue(Sal.read(crash).contains("IllegalStateException: real"));
    }

    @Test public void diagExtraShowsMissingEmptyAndTheTailOfLongFiles() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100; i++) sb.append("line ").append(100 + i).append(" ..........\n");
        try (FileOutputStream o = new FileOutputStream(new File(app().getFilesDir(), "salat2.txt"))) {
            o.write(sb.toString().getBytes("UTF-8"));
        }
        new File(app().getFilesDir(), "crash.old.txt").createNewFile();
        // Each entry takes about 57 bytes with its timestamp, so 400 entries pass Err.CAP of 20000
        // and the log rolls over to diag.txt.old.
        for (int i = 0; i < 400; i++) Err.log(app(), "test", "entry " + i + " ..........................");
        String x = Diag.extra(app());
        assertTrue(x.contains("=== salat2.txt (101 lines, 2000 chars) ===\n(last 60 of 101 lines)\nline 141 "));
        // A file that does not exist is shown as missing, and the zero-length crash.old.txt as
        // empty.
        assertTrue(x.contains("=== crash.txt.old === (missing)"));
        assertTrue(x.contains("=== crash.old.txt === (empty)"));
        assertTrue(x.contains("=== diag.txt.old ("));
    }

    @Test public void testCallsPostForTheirKindsAndSaySo() {
        // A morning azkar test must start RemAkService and return the module name. An adhan test
        // must post under Nid.ADHAN. testNotify must post under 78.
        assertEquals("module " + Rem.C_MORN, Sal.test(app(), "akmorn", 0));
        assertEquals(RemAkService.class.getName(), started().getComponent().getClassName());
        assertEquals("test adhan ok: " + Noti.CH_ADHAN, Sal.test(app(), "adhan", 1));
        assertNotNull(org.robolectric.Shadows.shadowOf(nm()).getNotification(Nid.ADHAN));
        assertTrue(Sal.testNotify(app()).endsWith(" salat on " + Noti.CH_SALAT));
        assertNotNull(org.robolectric.Shadows.shadowOf(nm()).getNotification(78));
    }

    @Test public void stopCancelsTheIdsTheServicesPostUnder() {
        // The ids a stop cancels must match those each service posts under: SalSvc.NID for salat,
        // and the Rem and Noti ids for the reminder and azkar kinds.
        assertArrayEquals(new int[]{SalSvc.NID}, ActRec.ids("salat", 0));
        assertEquals(Rem.nid("pre"), ActRec.ids("pre", 2)[1]);
        assertEquals(Rem.nid("akmorn"), ActRec.ids("akmorn", 0)[0]);
        assertEquals(Rem.nid("akeve"), ActRec.ids("akeve", 0)[0]);
        assertEquals(Noti.nid("akpost", 3), ActRec.ids("akpost", 3)[1]);
    }
}
