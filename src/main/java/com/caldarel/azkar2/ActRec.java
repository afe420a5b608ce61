/*
 * Handles taps on the mute and stop buttons of this app's notifications, which arrive as
 * broadcasts carrying "act", "kind" and "idx" extras. onReceive records the action through
 * SalSvc.stage and sends it to mute or stop. Both dispatch by kind: "salat" goes to SalSvc,
 * "adhan" and "pre" go to AdhanService (and "pre" also to RemService), and every other kind goes
 * to RemService. stop first cancels the notification ids that ids returns and only then shuts the
 * services down. Each failure is logged through Err.log with a tag and the kind.
 */
package com.caldarel.azkar2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يعالج كتم/إيقاف أي تنبيه من إشعاره. الأخطاء تُسجَّل عبر Err. */
public class ActRec extends BroadcastReceiver {
  /**
   * act and kind are declared outside the try so that the catch can still put them in the log
   * text.
   */
  @Override public void onReceive(Context c, Intent i) {
    String act=null, kind=null;
    try {
      act = i.getStringExtra("act");
      kind = i.getStringExtra("kind");
      // A missing idx becomes 0.
      int idx = i.getIntExtra("idx",0);
      SalSvc.stage(c, "act "+act+" "+kind);
      // Any act other than "mute", including a missing one, is handled as a stop.
      if ("mute".equals(act)) mute(c,kind,idx);
      else stop(c,kind,idx);
    } catch (Throwable t) { Err.log(c,"act",act+" "+kind+" "+t); }
  }

  /** IDs الإشعارات لكل نوع */
  static int[] ids(String kind, int idx) {
    // The exact kinds are tested before the "ak" prefix, so "akmorn", "akeve" and "akpost" get
    // their own ids and never reach the generic branch. For example, "pre" with idx 3 returns 503
    // and 701.
    if ("salat".equals(kind)) return new int[]{SalSvc.NID};
    if ("adhan".equals(kind)) return new int[]{500+idx};
    if ("pre".equals(kind)) return new int[]{500+idx, Rem.ID_PRE};
    if ("akmorn".equals(kind)) return new int[]{Rem.ID_MORN, 610};
    if ("akeve".equals(kind)) return new int[]{704, 611};
    if ("akpost".equals(kind)) return new int[]{705, 600+idx};
    // Any other kind that starts with "ak" maps to 600+idx, so idx 4 gives 604. A null or unknown
    // kind falls through to 703.
    if (kind != null && kind.startsWith("ak")) return new int[]{600+idx};
    return new int[]{Rem.ID_EVE}; // افتراضي
  }

  static void mute(Context c, String kind, int idx) {
    try {
      // For "salat", muting is left entirely to SalSvc.mute.
      if ("salat".equals(kind)) { SalSvc.mute(c); return; }
      if ("adhan".equals(kind)||"pre".equals(kind)) {
        Intent s=new Intent(c,AdhanService.class); s.setAction("mute"); c.startService(s);
        // "pre" is also sent to RemService with its kind, so both services are told to go silent.
        if ("pre".equals(kind)){
          Intent r=new Intent(c,RemService.class); r.setAction("com.caldarel.azkar2.REM_MUTE"); r.putExtra("kind",kind); c.startService(r);
        }
        return;
      }
      // باقي الأنواع: الكتم عبر RemService
      Intent r=new Intent(c,RemService.class); r.setAction("com.caldarel.azkar2.REM_MUTE"); r.putExtra("kind",kind); c.startService(r);
    } catch (Throwable t){ Err.log(c,"act mute",kind+" "+t); }
  }

  static void stop(Context c, String kind, int idx) {
    try {
      NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
      // Cancelling has its own try, so a failure here still lets the second block stop the
      // services.
      if (nm!=null) for (int id:ids(kind,idx)) nm.cancel(id);
    } catch (Throwable t){ Err.log(c,"act cancel",kind+" "+t); }
    try {
      if ("salat".equals(kind)) {
        c.stopService(new Intent(c,SalSvc.class));
        // إلغاء منبه الصلاة المجدول
        android.app.AlarmManager am=(android.app.AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is rebuilt with the same component, action and request code 300 as the
        // scheduled alarm, so AlarmManager.cancel matches it and removes it.
        if (am!=null){ Intent i=new Intent(c,SalRec.class); i.setAction("com.caldarel.azkar2.SALAT"); PendingIntent p=PendingIntent.getBroadcast(c,Sal.RC,i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT); am.cancel(p); }
        return;
      }
      if ("adhan".equals(kind)||"pre".equals(kind)) {
        Intent s=new Intent(c,AdhanService.class); s.setAction("stop"); c.startService(s);
        if ("pre".equals(kind)) { Intent r=new Intent(c,RemService.class); r.setAction(RemService.ACTION_STOP); c.startService(r); }
        return;
      }
      // For the remaining kinds, RemService is told to stop and RemAkService is stopped as well.
      Intent r=new Intent(c,RemService.class); r.setAction(RemService.ACTION_STOP); c.startService(r);
      c.stopService(new Intent(c,RemAkService.class));
    } catch (Throwable t){ Err.log(c,"act stop",kind+" "+t); }
  }
}
