/*
 * Reschedules every alarm through Sched.all when the broadcast arrives, catching any failure so
 * the receiver never throws.
 */
package com.caldarel.azkar2;

import android.content.BroadcastReceiver;

public class BootReceiver extends BroadcastReceiver {

    @Override public void onReceive(android.content.Context ctx, android.content.Intent intent) {
        // Reschedule all alarms after a reboot.
        try { Sched.all(ctx); } catch (Throwable t) {
        }
    }
}
