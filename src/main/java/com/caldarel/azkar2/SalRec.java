/*
 * Receives the salat alarm broadcast and turns it into a sound and a card. First it logs the stage
 * and records the firing, makes sure the notification channel exists, cancels the older
 * AlarmReceiver salat alarm and plans the next occurrence. If quiet hours apply it stops there.
 * Otherwise it starts SalSvc, as a foreground service on API 26 and later, and posts the card
 * directly when the start fails. Each step has its own try block, so one failing step does not
 * skip the ones after it.
 */
package com.caldarel.azkar2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class SalRec extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        if (c == null) return;
        try { SalSvc.stage(c, "rec"); } catch (Throwable e) {}
        try { Sal.fired(c); } catch (Throwable e) {}
        try { SalSvc.channel(c); } catch (Throwable e) {}
        try { legacy(c); } catch (Throwable e) {}
        // Planning runs before the quiet check, so the next reminder is scheduled even when this
        // one is silenced.
        try { Sal.plan(c); } catch (Throwable e) { Err.log(c, "salat2", "plan " + e); }
        try {
            if (SalSvc.quiet(c)) {
                SalSvc.stage(c, "quiet");
                Sal.mark(c, "salat2 quiet");
                return;
            }
        } catch (Throwable e) {}
        try {
            Intent si = new Intent(c, SalSvc.class);
            // startForegroundService obliges the service to call startForeground shortly after,
            // which SalSvc does from onCreate through go.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(si);
            else c.startService(si);
            SalSvc.stage(c, "svc start requested");
            Sal.mark(c, "salat2 svc");
        } catch (Throwable e) {
            SalSvc.stage(c, "svc start fail " + e);
            Err.log(c, "salat2", "start " + e);
            // Fallback: shows the card through NotificationManager without any sound.
            try { SalSvc.post(c); } catch (Throwable e1) {}
        }
    }

    /**
     * Cancels the alarm registered with request code 300 and AlarmReceiver as target. Extras do
     * not take part in PendingIntent matching, so "kind" and "idx" only restate what was sent.
     */
    static void legacy(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(c, AlarmReceiver.class);
            i.putExtra("kind", "salat");
            i.putExtra("idx", 0);
            PendingIntent pi = PendingIntent.getBroadcast(c, 300, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        } catch (Throwable e) {}
    }
}
