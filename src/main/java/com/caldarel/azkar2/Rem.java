/*
 * Builds and posts reminder notifications for the three kinds "pre", "akmorn" and "akeve". run is
 * the entry point. For "pre" it starts RemService, which shows the notification and plays a sound.
 * For the other two it builds the notification here and passes it to RemAkService through
 * akService. If the service cannot start, the notification is posted directly instead. The "ak"
 * helpers (postAk, buildAk, viewsFor) take the same service route but build through Noti. On API
 * 26+ ensure must run before posting, so that the channel named by ch(kind) exists.
 */
package com.caldarel.azkar2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Reminder notifications for the kinds "pre" (before prayer), "akmorn" and "akeve",
 * each on its own channel.
 */
public class Rem {

    /**
     * These kind keys also select the channel (ch), the channel name (nm) and the notification id
     * (nid).
     */
    public static final String K_PRE  = "pre";
    public static final String K_MORN = "akmorn";
    public static final String K_EVE  = "akeve";

    static final int ID_PRE  = 701;
    static final int ID_MORN = 702;
    static final int ID_EVE  = 703;

    /**
     * ensure recreates these channels on every call, after deleting the ids listed in OLD.
     */
    static final String C_PRE  = "az4_rem_pre_v1";
    static final String C_MORN = "az4_rem_morn_v1";
    static final String C_EVE  = "az4_rem_eve_v1";

    // Fallback if settings are unreadable or have no notification colour set.
    static final int    FALLBACK_COLOR = 0xFF11884D;
    static final int    ICON       = R.drawable.ic_notif;
    static final int    PI_FLAGS   = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    static final String[] OLD = {"az2_pre_v1","az2_akmorn_v3","az2_akeve_v3","az2_akpost_v3","az2_adhan_v1","az2_salat_v1","az3_rem_pre_v1","az3_rem_morn_v1","az3_rem_eve_v1"};
    static final String[] REM_SND = {"hayya_afasy","ila_salati","ehab","hayya_makkah","custom_pre"};

    public static boolean isRem(String k) { return K_PRE.equals(k) || K_MORN.equals(k) || K_EVE.equals(k); }

    /**
     * Any kind other than pre or morning, including null, maps to the evening channel; nm falls
     * back the same way.
     */
    static String ch(String k) {
        if (K_PRE.equals(k)) return C_PRE;
        if (K_MORN.equals(k)) return C_MORN;
        return C_EVE;
    }

    static String nm(String k) {
        if (K_PRE.equals(k)) return "التذكير قبل الصلاة";
        if (K_MORN.equals(k)) return "أذكار الصباح";
        return "أذكار المساء";
    }

    // User-selected notification colour, with a fallback.
    static Settings load(Context c) { try { return Settings.load(c); } catch (Throwable e) { return null; } }
    /**
     * Both unreadable settings (load returns null) and a stored colour of 0 give FALLBACK_COLOR,
     * so 0 can never be used as a colour.
     */
    static int color(Context c) {
        Settings s = load(c);
        int col = s == null ? FALLBACK_COLOR : s.notifColor;
        return col == 0 ? FALLBACK_COLOR : col;
    }

    /**
     * Only the pre kind asks AdhanService.text, using idx. A null, empty or throwing result falls
     * back to the fixed text, and the other kinds use their channel name.
     */
    static String title(Context c, String k, int idx, Settings s) {
        if (K_PRE.equals(k)) {
            try { String t = AdhanService.text(K_PRE, idx, s); if (t != null && t.length() > 0) return t; } catch (Throwable ignored) {}
            return "بقي قليل على الصلاة";
        }
        return nm(k);
    }

    /**
     * Channels don't exist below API 26, so the method does nothing there. Deleting an old id that
     * was never created is caught, so OLD can hold ids from any install. Re-creating an existing
     * channel id only updates its name and keeps the user's settings, which is why calling ensure
     * on every run is harmless.
     */
    public static void ensure(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager mgr = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;
        for (int i=0;i<OLD.length;i++) { try { mgr.deleteNotificationChannel(OLD[i]); } catch (Throwable ignored) {} }
        channel(mgr, C_PRE, nm(K_PRE), false);
        channel(mgr, C_MORN, nm(K_MORN), true);
        channel(mgr, C_EVE, nm(K_EVE), true);
    }

    /**
     * The pre channel is made silent because RemService plays its own sound. Vibration and lights
     * are off on all three. Failures are swallowed so that one bad channel doesn't stop the
     * others.
     */
    private static void channel(NotificationManager mgr, String id, String name, boolean sound) {
        try {
            NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            if (!sound) ch.setSound(null, null);
            ch.enableVibration(false); ch.enableLights(false);
            mgr.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    /**
     * Weighted luminance of the RGB bytes, with alpha ignored. Example: FALLBACK_COLOR has r=17,
     * g=136, b=77, which gives about 0.014+0.381+0.022=0.417. That is below 0.55, so it counts as
     * dark and gets white text.
     */
    static boolean dark(int color) {
        double l = ((color>>16)&255)/255.0*0.2126 + ((color>>8)&255)/255.0*0.7152 + (color&255)/255.0*0.0722;
        return l < 0.55;
    }

    /** Custom notification card for Android 7+, or null when the layout resources are missing. */
    public static RemoteViews card(Context c, CharSequence title, CharSequence body, PendingIntent open) {
        if (Build.VERSION.SDK_INT < 24) return null;
        try {
            String pkg = c.getPackageName();
            Resources r = c.getResources();
            // The layout and view ids are looked up by name at runtime, and getIdentifier returns
            // 0 when a name is missing. The icon id is optional, so it is left out of the check
            // below.
            int layout = r.getIdentifier("noti_custom", "layout", pkg);
            int rootId = r.getIdentifier("rem_root", "id", pkg);
            int titleId = r.getIdentifier("rem_title", "id", pkg);
            int bodyId = r.getIdentifier("rem_body", "id", pkg);
            int iconId = r.getIdentifier("rem_icon", "id", pkg);
            if (layout == 0 || rootId == 0 || titleId == 0 || bodyId == 0) return null;
            int bg = color(c);
            boolean dark = dark(bg);
            // The body colours reuse the title RGB with lower alpha: 0xD9 is about 85% opacity and
            // 0xB3 about 70%, which keeps the body text softer than the title.
            int titleColor = dark ? 0xFFFFFFFF : 0xFF1A1A1A;
            int bodyColor = dark ? 0xD9FFFFFF : 0xB31A1A1A;
            RemoteViews v = new RemoteViews(pkg, layout);
            v.setInt(rootId, "setBackgroundColor", bg);
            v.setTextViewText(titleId, title == null ? "" : title);
            v.setTextViewText(bodyId, body == null ? "" : body);
            v.setTextColor(titleId, titleColor);
            v.setTextColor(bodyId, bodyColor);
            if (iconId != 0) v.setImageViewResource(iconId, R.drawable.ic_notif);
            // The click target is the root view, so tapping anywhere on the card fires the open
            // intent.
            if (open != null) v.setOnClickPendingIntent(rootId, open);
            return v;
        } catch (Throwable e) { return null; }
    }

    /**
     * This matches any kind with the "ak" prefix, including akmorn, akeve and akpost, not only the
     * reminder kinds.
     */
    public static boolean ak(String kind) { return kind != null && kind.startsWith("ak"); }

    // The posted notification must outlive the receiver, so it is held by RemAkService.
    public static void postAk(Context c, String kind, int idx) {
        // A null notification or an id of 0 counts as failure, and nothing is posted. Noti.rec
        // runs only after the handoff to the service or plain post has been attempted.
        if (c == null) return;
        Notification n = buildAk(c, kind, idx);
        int id = 0;
        try { id = Noti.nid(kind, idx); } catch (Throwable ignored) {}
        if (n == null || id == 0) return;
        akService(c, kind, idx, n, id);
        try { Noti.rec(c, kind, idx); } catch (Throwable ignored) {}
    }

    /**
     * The delete intent uses the notification id as its request code, so each id gets its own
     * PendingIntent. Swiping the notification away sends ACTION_STOP to RemAkService. On API 26+
     * startForegroundService requires the service to call startForeground, which RemAkService does
     * with the same parcel and id.
     */
    private static void akService(Context c, String kind, int idx, Notification n, int id) {
        if (c == null || n == null || id == 0) return;
        try { Intent del = new Intent(c, RemAkService.class); del.setAction(RemAkService.ACTION_STOP); n.deleteIntent = PendingIntent.getService(c, id, del, PI_FLAGS); } catch (Throwable ignored) {}
        try {
            Intent svc = new Intent(c, RemAkService.class);
            svc.putExtra(RemAkService.EXTRA_N, n);
            svc.putExtra(RemAkService.EXTRA_ID, id);
            svc.putExtra(RemAkService.EXTRA_KIND, kind);
            svc.putExtra(RemAkService.EXTRA_IDX, idx);
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc); else c.startService(svc);
            try { Sal.mark(c, "ak fgs " + kind + " id " + id); } catch (Throwable ignored) {}
            // Returning here skips plainPost, so the notification is never shown twice. plainPost
            // runs only when starting the service threw.
            return;
        } catch (Throwable e) { try { Sal.mark(c, "ak fgs blocked " + e.getClass().getSimpleName()); } catch (Throwable ignored) {} }
        plainPost(c, id, n);
    }

    /**
     * Noti's channels are created first so that the built notification has a channel to post on. A
     * build failure is logged and gives null.
     */
    static Notification buildAk(Context c, String kind, int idx) {
        try { Noti.channels(c); } catch (Throwable ignored) {}
        try { return Noti.build(c, kind, idx); } catch (Throwable e) { try { Sal.mark(c, "ak build " + e); } catch (Throwable ignored) {} return null; }
    }

    private static void plainPost(Context c, int id, Notification n) { try { NotificationManager m = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE); if (m != null) m.notify(id, n); } catch (Throwable e) { try { Sal.mark(c, "ak post " + e); } catch (Throwable ignored) {} } }

    /**
     * Null and "adhan" kinds get no card. Otherwise Noti supplies the title, body and open intent
     * for the same card layout.
     */
    public static RemoteViews viewsFor(Context c, String kind, int idx) {
        try { if (kind == null || "adhan".equals(kind)) return null;
        return card(c, Noti.ttl(c, kind, idx), Noti.txt(kind), Noti.open(c, kind)); } catch (Throwable e) { return null; }
    }

    /**
     * The open intent uses the fixed request code 145, so every reminder built here shares one
     * PendingIntent slot. On API 26+ the builder is bound to the channel for the kind. Acts.add
     * gets the builder before build() so that its additions appear in the result.
     */
    public static Notification build(Context c, String kind, int idx) {
        Settings s = load(c);
        Intent open = new Intent(c, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, 145, open, PI_FLAGS);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, ch(kind)) : new Notification.Builder(c);
        b.setSmallIcon(ICON);
        b.setContentTitle(title(c, kind, idx, s));
        b.setContentText("تطبيق الأذكار");
        b.setAutoCancel(true);
        b.setColor(color(c));
        if (Build.VERSION.SDK_INT >= 26) b.setColorized(true);
        b.setCategory(Notification.CATEGORY_REMINDER);
        b.setPriority(Notification.PRIORITY_HIGH);
        b.setContentIntent(pi);
        Acts.add(c, b, kind, idx);
        // customContentView is set only when the card renders, so missing layout
        // resources leave the default notification view in place.
        if (!K_PRE.equals(kind)) {
            RemoteViews rv = card(c, title(c, kind, idx, s), "تطبيق الأذكار", pi);
            if (rv != null) b.setCustomContentView(rv);
        }
        return b.build();
    }

    /**
     * Posting under nid(kind) replaces any earlier notification of the same kind, without
     * stacking.
     */
    static void post(Context c, String kind, int idx) {
        NotificationManager mgr = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;
        mgr.notify(nid(kind), build(c, kind, idx));
    }

    /**
     * Returns false only when the kind is not a reminder. Once the kind is accepted it returns
     * true even if posting failed, and the error is logged through Sal.rcvErr. ensure runs first
     * so that build finds its channel.
     */
    public static boolean run(Context c, String kind, int idx) {
        if (!isRem(kind)) return false;
        try {
            ensure(c);
            if (K_PRE.equals(kind)) {
                // pre plays a sound, so it runs in RemService; if the service cannot
                // start, the notification is posted directly instead.
                Intent svc = new Intent(c, RemService.class);
                svc.putExtra(RemService.EXTRA_KIND, kind);
                svc.putExtra(RemService.EXTRA_IDX, idx);
                try {
                    if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc); else c.startService(svc);
                    Sal.mark(c, "rem pre service");
                } catch (Throwable startEx) {
                    Sal.rcvErr(c, startEx, "rem pre service");
                    post(c, kind, idx);
                    Sal.mark(c, "rem pre posted");
                }
            } else {
                // morn/eve: the notification is held by RemAkService.
                akService(c, kind, idx, build(c, kind, idx), nid(kind));
                Sal.mark(c, "rem " + kind + " posted");
            }
            return true;
        } catch (Throwable e) { try { Sal.rcvErr(c, e, "rem run"); } catch (Throwable ignored) {} return true; }
    }

    /**
     * Runs the reminder just like a real trigger and reports the channel it used, or null for a
     * kind that is not a reminder.
     */
    public static String test(Context c, String kind, int idx) {
        if (!isRem(kind)) return null;
        run(c, kind, idx);
        return "module " + ch(kind);
    }

    /**
     * Each kind gets its own id, so a reminder of one kind never replaces another kind's
     * notification. Unknown kinds fall back to ID_EVE.
     */
    static int nid(String kind) {
        if (K_PRE.equals(kind)) return ID_PRE;
        if (K_MORN.equals(kind)) return ID_MORN;
        if (K_EVE.equals(kind)) return 704;
        if ("akpost".equals(kind)) return 705;
        return ID_EVE;
    }

    /** Preview volume (0..1); returns 1 when a sound key is given or settings can't be read. */
    public static float previewVol(Context c, String kind) {
        if (kind != null) return 1f;
        try {
            int v;
            boolean listed = false;
            if ("custom_pre".equals(kind)) {
                for (int i=0;i<REM_SND.length;i++) if (REM_SND[i].equals(kind)) { listed = true; break; }
            }
            Settings s=load(c);
            if ("custom_pre".equals(kind) && !listed && (!kind.startsWith("salat_") || !"custom".equals(kind))) {
                v = s==null ? 100 : s.svolume;
            } else {
                v = s==null ? 100 : s.volume;
            }
            // Volume is clamped to 0..100 and then scaled. For example, 75 becomes 0.75, and 130
            // is capped by Math.min to 1.0.
            if (v < 0) v = 0;
            return Math.min(100,v)/100f;
        } catch (Throwable e) { return 1f; }
    }
}
