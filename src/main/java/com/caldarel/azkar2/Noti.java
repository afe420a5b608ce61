/*
 * Builds and posts the app's notifications. post() hands ak types to Rem.postAk; otherwise it
 * creates channels, then build() gathers the title from ttl, the body from txt, the tap intent
 * from open, buttons and a custom view. It then notifies under the Nid id and logs through Sal.
 * Both build and post write a one-line report to the "az" SharedPreferences. The static chMarked
 * flag makes the channel log appear once per process.
 */
package com.caldarel.azkar2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * القنوات المنفصلة + بناء الإشعار ونشره.
 */
public final class Noti {

    /**
     * On API 26 and later, creating a channel again with an existing id does not reset its sound,
     * so the sound setting applies only when the channel is first created on a device.
     */
    static final String CH_ADHAN    = "az4_adhan_v1";
    static final String CH_SALAT    = "az4_salat_v1";
    static final String CH_AKPOST   = "az4_akpost_v1";
    static final String CH_PRE      = "az4_rem_pre_v1";

    static final String CH_AKMORN   = "az4_rem_morn_v1";
    static final String CH_AKEVE    = "az4_rem_eve_v1";

    static final int FGS_ID = Nid.ADHAN;

    // لون افتراضي بـ ARGB كاملة لأن setColor يحتاج alpha.
    static int col(android.content.Context x) { try { int c = Settings.load(x).notifColor; return c == 0 ? 0xFF11894D : c; } catch (Throwable e) { return 0xFF11894D; } }

    static final int ICON = R.drawable.ic_notif;

    /** قنوات قديمة تُحذف عند إنشاء القنوات الحالية. */
    static final String[] OLD = {"azkar_adhan","azkar_adhan2","azkar_ak","azkar_ak2","azkar_akp","azkar_akp2","azkar_akp3",
        "azkar_pre_custom","azkar_pre_custom2","azkar_salatin","azkar_salatin2",
        "az2_akpost_v1","az2_akmorn_v1","az2_akeve_v1","az2_akpost_v2","az2_akmorn_v2","az2_akeve_v2","az2_adhan_v1","az2_salat_v1","az2_akpost_v3","az2_akmorn_v3","az2_akeve_v3","az2_pre_v1",
        "az3_rem_pre_v1","az3_rem_morn_v1","az3_rem_eve_v1"};

    /**
     * Null, unknown and any ak type other than morning or evening all fall to the post-prayer
     * channel.
     */
    static String ch(String type) {
        if ("adhan".equals(type))  return CH_ADHAN;
        if ("pre".equals(type))    return CH_PRE;
        if ("salat".equals(type))  return CH_SALAT;
        if ("akmorn".equals(type)) return CH_AKMORN;
        if ("akeve".equals(type))  return CH_AKEVE;
        return CH_AKPOST;       // أذكار بعد الصلاة
    }

    /**
     * Reverse of ch: unrecognised ids get the post-prayer display name.
     */
    static String nm(String ch) {
        if (CH_ADHAN.equals(ch))  return NotiStrings.CH_ADHAN;
        if (CH_PRE.equals(ch))    return NotiStrings.CH_PRE;
        if (CH_SALAT.equals(ch))  return NotiStrings.CH_SALAT;
        if (CH_AKMORN.equals(ch)) return NotiStrings.CH_AKMORN;
        if (CH_AKEVE.equals(ch))  return NotiStrings.CH_AKEVE;
        return NotiStrings.CH_AKPOST;
    }

    /**
     * A null-safe prefix test, so a null type is never treated as ak.
     */
    static boolean isAk(String t) { return t != null && t.startsWith("ak"); }

    /** قنوات الأذكار بصوتها الافتراضي؛ باقي القنوات صامتة. */
    static boolean defSound(String ch) { return CH_AKPOST.equals(ch) || CH_AKMORN.equals(ch) || CH_AKEVE.equals(ch); }

    // ============ إنشاء القنوات ============
    static int imp(String ch) {
        // Every branch returns IMPORTANCE_HIGH, so all channels share one importance.
        if (CH_ADHAN.equals(ch)) return NotificationManager.IMPORTANCE_HIGH;
        if (CH_PRE.equals(ch)) return NotificationManager.IMPORTANCE_HIGH;
        if (CH_SALAT.equals(ch)) return NotificationManager.IMPORTANCE_HIGH;
        return NotificationManager.IMPORTANCE_HIGH;
    }

    /**
     * Returns at once below API 26, where the builder takes no channel. Any failure is swallowed,
     * so callers carry on even if no channel was made.
     */
    static void channels(android.content.Context c) {
        try {
            if (Build.VERSION.SDK_INT < 26) return;
            NotificationManager nm = (NotificationManager) c.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Only these four are created here. defSound is true only for CH_AKPOST, so adhan,
            // salat and pre are silenced with setSound(null, null), and vibration is off on all of
            // them.
            for (String ch : new String[]{CH_ADHAN, CH_SALAT, CH_AKPOST, CH_PRE}) {
                NotificationChannel ch2 = new NotificationChannel(ch, nm(ch), imp(ch));
                if (!defSound(ch)) ch2.setSound(null, null);
                ch2.enableVibration(false);
                nm.createNotificationChannel(ch2);
            }
            // Retired ids are deleted on every call, after the current channels exist.
            for (String old : OLD) nm.deleteNotificationChannel(old);
            // The static flag limits this log line to the first successful pass in the process.
            if (!chMarked) { chMarked = true; Sal.mark(c, "channels ready"); }
        } catch (Throwable ignored) {}
    }
    private static boolean chMarked;

    // ============ نصوص الإشعار من مصدر واحد ============
    static String ttl(android.content.Context c, String type, int idx) {
        try {
            // The title is ADHAN_PRE, then AdhanService.NAMES[idx], then ADHAN_POST. A negative or
            // out-of-range idx leaves the name empty rather than failing.
            if ("adhan".equals(type)) {
                String name = "";
                if (idx >= 0) {
                    try { if (idx < AdhanService.NAMES.length) name = AdhanService.NAMES[idx]; } catch (Throwable ignored) {}
                }
                return NotiStrings.ADHAN_PRE + name + NotiStrings.ADHAN_POST;
            }
            // Settings are loaded fresh on each call. Any exception in loading or in
            // AdhanService.text falls to the catch, so the title becomes TXT_DEF.
            if ("pre".equals(type))    return AdhanService.text("pre", idx, Settings.load(c));
            if ("salat".equals(type))  return AdhanService.text("salat", idx, Settings.load(c));
            if ("akmorn".equals(type)) return NotiStrings.CH_AKMORN;
            if ("akeve".equals(type))  return NotiStrings.CH_AKEVE;
            return NotiStrings.CH_AKPOST;
        } catch (Throwable e) { return NotiStrings.TXT_DEF; }
    }

    /**
     * The body text depends only on whether the type is ak; idx plays no part.
     */
    static String txt(String type) {
        if (isAk(type)) return NotiStrings.TXT_AK;
        return NotiStrings.TXT_DEF;
    }

    static PendingIntent open(android.content.Context c, String type) {
        Intent i = new Intent(c, MainActivity.class);
        // The "open" extra tells MainActivity which list to show. Non-ak types add no extra, so
        // tapping them just opens the activity.
        if ("akmorn".equals(type))      i.putExtra("open", "morn");
        else if ("akeve".equals(type))  i.putExtra("open", "eve");
        else if (isAk(type))             i.putExtra("open", "post");
        return PendingIntent.getActivity(c, 2, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The Intents differ by action, so each button gets its own PendingIntent aimed at
     * AdhanService.
     */
    static PendingIntent svc(android.content.Context c, String action, int reqCode) {
        Intent i = new Intent(c, AdhanService.class);
        i.setAction(action);
        return PendingIntent.getService(c, reqCode, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static int nid(String type, int idx) {
        return Nid.of(type, idx);
    }

    /**
     * تقرير آخر إشعار نُشر — يُحفظ في SharedPreferences.
     */
    static void rec(android.content.Context c, String type, int idx) {
        try {
            // One key is overwritten on every call, e.g. "posted 14:05:09 salat ch=az4_salat_v1
            // id=79". Errors are ignored so reporting never blocks posting.
            String t = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis()));
            c.getSharedPreferences("az", android.content.Context.MODE_PRIVATE).edit()
             .putString("lastPost", "posted "+t+" "+type+" ch="+ch(type)+" id="+nid(type, idx))
             .apply();
        } catch (Throwable ignored) {}
    }

    static Notification build(android.content.Context c, String type, int idx) {
        Notification.Builder b;
        // On API 26 and later, sound and importance come from the channel chosen by ch(type).
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(c, ch(type));
        else b = new Notification.Builder(c);
        b.setSmallIcon(ICON);
        b.setContentTitle(ttl(c, type, idx));
        b.setContentText(txt(type));
        b.setContentIntent(open(c, type));
        b.setColor(col(c)); if (Build.VERSION.SDK_INT >= 26) b.setColorized(true); b.setAutoCancel(true);
        if (isAk(type)) {
            // قبل O يُضبط الصوت الافتراضي على الإشعار نفسه؛ بعدها تتولاه القناة.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            // إشعار صامت.
            b.setSound(null); b.setDefaults(0);
        }

        // Adhan is ongoing, so it cannot be swiped away. Its two buttons send the mute and stop
        // actions to AdhanService.
        if ("adhan".equals(type)) {
            b.setCategory(Notification.CATEGORY_ALARM); b.setPriority(Notification.PRIORITY_HIGH); b.setOngoing(true);
            b.addAction(new Notification.Action.Builder(null, NotiStrings.BTN_MUTE,
                    svc(c,"mute",3)).build());
            b.addAction(new Notification.Action.Builder(null, NotiStrings.BTN_STOP,
                    svc(c,"stop",1)).build());
        } else {
            // Every non-adhan type gets its buttons from Acts.add.
            Acts.add(c, b, type, idx);
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        // A null view keeps the standard layout built from the title and text above.
        RemoteViews rv = Rem.viewsFor(c, type, idx);
        if (rv != null) b.setCustomContentView(rv);
        Notification n = b.build();
        rec(c, type, idx); return n;
    }

    static void post(android.content.Context c, String type, int idx) {
        // الأذكار لها مسار نشر خاص.
        if (Rem.ak(type)) { Rem.postAk(c, type, idx); return; }
        try {
            // Channels must exist before notify on API 26+, or the notification would target a
            // missing channel.
            channels(c);
            Notification n = build(c, type, idx);
            NotificationManager nm = (NotificationManager) c.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            if (nm == null) { Sal.mark(c, "post "+type+": no notification service"); return; }
            int nid = nid(type, idx);
            nm.notify(nid, n);
            rec(c, type, idx);
            Sal.mark(c, "posted "+type+" id "+nid);
        } catch (Throwable e) {
            Sal.rcvErr(c, e, "noti post "+type);
            try {
                Sal.mark(c, "post failed "+type);
            } catch (Throwable ignored) {}
        }
    }
}
