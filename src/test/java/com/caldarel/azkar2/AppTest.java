package com.caldarel.azkar2;

import static com.caldarel.azkar2.Dev.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Calendar;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void startCreatesChannelsAndInstallsCrashHandler() {
        for (String ch : new String[]{Noti.CH_ADHAN, Noti.CH_SALAT, Noti.CH_AKPOST, Noti.CH_PRE})
            assertEquals(Noti.nm(ch), nm().getNotificationChannel(ch).getName());
        assertEquals(App.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
    }

    @Test public void crashReportKeepsThePreviousOne() {
        App.save(app(), Thread.currentThread(), new IllegalStateException("first"));
        App.save(app(), Thread.currentThread(), new IllegalStateException("second"));
        String now = Sal.read(new File(app().getFilesDir(), "crash.txt"));
        assertTrue(now.contains("second") && now.contains("app: 1.0"));
        assertTrue(Sal.read(new File(app().getFilesDir(), "crash.old.txt")).contains("first"));
    }

    @Test public void bootArmsPrayerAndRefreshAlarms() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        TreeSet<Integer> codes = new TreeSet<>();
        for (ScheduledAlarm a : alarms()) codes.add(shadowOf(a.operation).getRequestCode());
        assertEquals("[100, 101, 102, 103, 104, 200, 201, 202, 203, 204, 400]", codes.toString());
        Calendar d = Calendar.getInstance();
        long[] today = Calc.times(new Settings(), d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
        for (int k = 0; k < 5; k++) {
            long at = alarm(100 + k).getTriggerAtMs(), t = today[Sched.IDX[k]];
            assertTrue(at == t || (t <= System.currentTimeMillis() && Math.abs(at - t - 86400000L) < 600000L));
            long gap = at - 5 * 60000L - alarm(200 + k).getTriggerAtMs();
            assertTrue(Math.abs(gap) < 600000L || Math.abs(gap + 86400000L) < 600000L);
            assertEquals("adhan", shadowOf(alarm(100 + k).operation).getSavedIntent().getStringExtra("kind"));
        }
    }
}
