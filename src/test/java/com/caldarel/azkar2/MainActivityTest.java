/*
 * Robolectric tests of MainActivity's two views and its start-up work. With no extra it lists
 * today's five times from Calc with default Settings. With the "open" extra from Noti.open it
 * shows one azkar list. A fallback adhan notification must open the activity.
 */
package com.caldarel.azkar2;

import static com.caldarel.azkar2.Dev.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void launcherShowsTodaysPrayerTimesAndArmsTheAlarms() {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // armed alarms and asked for the permission.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Calendar d = Calendar.getInstance();
        long[] t = Calc.times(new Settings(), d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
        String body = text(a, R.id.main_body);
        for (int k = 0; k < 5; k++)
            assertTrue(body.contains(AdhanService.NAMES[k] + "  "
                + new SimpleDateFormat("HH:mm", Locale.US).format(new Date(t[Sched.IDX[k]]))));
        // onCreate asks only from API 33 and only when no saved state exists, so this check
        // assumes the test runs on SDK 33 or later.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNotNull(alarm(400));
    }

    @Test public void morningAzkarNotificationOpensTheMorningList() {
        // The intent saved in Noti.open's PendingIntent is exactly what a tap delivers, so the
        // activity receives the same "open" extra.
        Intent i = shadowOf(Noti.open(app(), "akmorn")).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        assertEquals(NotiStrings.CH_AKMORN, text(a, R.id.main_title));
        String body = text(a, R.id.main_body);
        for (String zikr : app().getResources().getStringArray(R.array.azkar_morn)) assertTrue(body.contains(zikr));
    }

    @Test public void fallbackAdhanNotificationOpensTheApp() {
        AdhanService.fallbackNotify(app(), "adhan", 2);
        // For slot 2 the fallback notification must be posted under id 502.
        Notification n = shadowOf(nm()).getNotification(502);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
