/*
 * Puts a service in the foreground at once under Noti.FGS_ID with a plain notification, so that a
 * start through startForegroundService meets its deadline before the service posts its own
 * notification under the same id. log records an unexpected throwable through Err.
 */
package com.caldarel.azkar2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.service.notification.StatusBarNotification;

public final class Fg {

    private Fg() {}

    static void up(Service s) {
        try {
            NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
            // Already in the foreground: the notification shown under the id stays.
            for (StatusBarNotification a : nm.getActiveNotifications()) if (a.getId() == Noti.FGS_ID) return;
            Noti.channels(s);
            s.startForeground(Noti.FGS_ID, new Notification.Builder(s, Noti.CH_ADHAN)
                .setSmallIcon(R.drawable.ic_fg_logo).setContentTitle(NotiStrings.TXT_DEF).build());
        } catch (Throwable t) { log(s, t); }
    }

    static void log(Context c, Throwable t) {
        Err.log(c, "fg", String.valueOf(t));
    }
}
