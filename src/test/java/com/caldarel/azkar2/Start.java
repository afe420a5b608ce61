package com.caldarel.azkar2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric, which stands in for the device: App is created, the device boots
 * (BOOT_COMPLETED), MainActivity is launched; prints the screen and the alarms armed. Not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== screen ==\n" + ((TextView) a.findViewById(R.id.main_title)).getText()
            + "\n" + ((TextView) a.findViewById(R.id.main_body)).getText() + "\n== alarms ==");
        shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().sorted().forEach(al -> {
            Intent i = shadowOf(al.operation).getSavedIntent();
            System.out.println(Sal.stamp(al.getTriggerAtMs()) + "  " + i.getComponent().getShortClassName()
                + "  " + i.getStringExtra("kind") + "  " + i.getIntExtra("idx", 0));
        });
    }
}
