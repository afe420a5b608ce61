/*
 * Keeps a reminder notification alive as this service's foreground notification. Rem.akService
 * starts it with the Notification parcel and its id. If the parcel can't be read, the notification
 * is rebuilt from the kind and idx. A main-thread handler drives a repeating poll and a one-off
 * cap timer. All stop paths meet in release, which stays idempotent through the released flag.
 * stopForeground(false) leaves the notification visible after the service ends.
 */
package com.caldarel.azkar2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

/**
 * Holds a posted notification in the foreground. Every CHECK_MS it checks whether the notification
 * is still active and stops once it is gone, on ACTION_STOP, or after CAP_MS.
 */
public class RemAkService extends Service {

    public static final String ACTION_STOP = "com.caldarel.azkar2.AK_STOP";
    public static final String EXTRA_N = "n";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_IDX = "idx";

    private static final long CHECK_MS = 20 * 1000L;
    private static final long CAP_MS = 30 * 60 * 1000L;

    /**
     * Timers, polling and onStartCommand all run on the main thread, so id and released need no
     * locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int id;
    private boolean released;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The stop action is checked before the null test, so a swipe-away delete intent
            // always ends the service.
            if (intent != null && ACTION_STOP.equals(intent.getAction())) { release(); return START_NOT_STICKY; }
            if (intent == null) { stopSelf(); return START_NOT_STICKY; }

            Notification n = null;
            // If the parcel is missing or unreadable, the notification is rebuilt from the kind
            // and idx. A missing id is then taken from Noti.nid.
            try { n = intent.getParcelableExtra(EXTRA_N); } catch (Throwable be) { n = null; }
            int eid = intent.getIntExtra(EXTRA_ID, 0);
            if (n == null) {
                String kind = intent.getStringExtra(EXTRA_KIND);
                int idx = intent.getIntExtra(EXTRA_IDX, 0);
                n = Rem.buildAk(this, kind, idx);
                if (eid == 0) try { eid = Noti.nid(kind, idx); } catch (Throwable ignored) {}
            }
            if (n == null || eid == 0) { stopSelf(); return START_NOT_STICKY; }
            id = eid;
            startForeground(eid, n);

            // A new start drops the previous start's poll and cap before arming its own.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() { public void run() { check(); } }, CHECK_MS);
            handler.postDelayed(new Runnable() { public void run() { release(); } }, CAP_MS);
        } catch (Throwable e) {
            try { Sal.mark(this, "ak service " + e); } catch (Throwable ignored) {}
            release();
        }
        return START_NOT_STICKY;
    }

    private void check() {
        if (released) return;
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mgr != null) {
                // Only this app's active notifications are listed, and they are matched by id
                // alone. A null array is treated as unknown, and the service keeps waiting.
                StatusBarNotification[] a = mgr.getActiveNotifications();
                if (a != null) {
                    boolean ours = false;
                    for (int i=0;i<a.length;i++) if (a[i] != null && a[i].getId() == id) { ours = true; break; }
                    if (!ours) { release(); return; }
                }
            }
        } catch (Throwable ignored) {} // can't tell -> keep alive until dismissed / the cap
        handler.postDelayed(new Runnable() { public void run() { check(); } }, CHECK_MS);
    }

    private void release() {
        if (released) return;
        released = true;
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        // The argument false only detaches the notification from the service, so the reminder
        // stays on screen.
        try { stopForeground(false); } catch (Throwable ignored) {}
        stopSelf();
    }
}
