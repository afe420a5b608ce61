/*
 * Handles every scheduled alarm. It records that the alarm fired, reschedules all alarms through
 * Sched.all, and then lets Rem.run claim the event. Kinds starting with "ak" post a notification
 * directly. "salat" is skipped during the quiet window that Sal.quiet reports. "salat", "adhan"
 * and "pre" start AdhanService with kind and idx; if the foreground start is refused it retries
 * with a plain startService, and as a last resort posts a notification only.
 */
package com.caldarel.azkar2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * يعيد الجدولة عند كل منبه ثم يوجّه الحدث حسب نوعه؛ أخطاء المعالجة تُسجَّل عبر Sal.
 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) {
    Sal.fired(c);
    // Rescheduling runs before the kind is read, so even a null or "refresh" kind reschedules.
    Sched.all(c);                                   // إعادة الجدولة دائمًا أولًا
    try {
      String kind=i.getStringExtra("kind"); int idx=i.getIntExtra("idx",0);
      if (Rem.run(c, kind, idx)) return;            // عالجها Rem
      if (kind!=null && kind.startsWith("ak")) {
        try { Sal.mark(c,"post ak"); Noti.post(c, kind, idx); }
        catch(Exception e){ Sal.rcvErr(c,e,"receiver akNotify"); }
        return;
      }
      // "refresh" alarms exist only to trigger the rescheduling above.
      if (kind==null || kind.equals("refresh")) return;
      if (kind.equals("salat")) {
        Sal.mark(c,"salat branch entered");
        if (Sal.quiet(c)) { Sal.mark(c,"salat skipped: quiet window"); return; }
        Sal.mark(c,"salat goes to service");
      } else {
        if (kind.equals("pre")) Sal.mark(c,"pre alarm");
        Sal.mark(c,"adhan to service");
      }
      Intent svc=new Intent(c,AdhanService.class); svc.putExtra("kind",kind); svc.putExtra("idx",idx);
      try {
        // From API 26 a background start needs startForegroundService; AdhanService then calls
        // startForeground itself in onStartCommand.
        if (Build.VERSION.SDK_INT>=26) { c.startForegroundService(svc); Sal.mark(c,"svc started"); }
        else { c.startService(svc); Sal.mark(c,"svc started"); }
      } catch (Exception e){
        Sal.rcvErr(c, e, "fgs refused");
        // رُفضت خدمة المقدمة: محاولة خدمة عادية
        try {
          // The retry uses a fresh intent with the same extras.
          Intent svc2=new Intent(c,AdhanService.class); svc2.putExtra("kind",kind); svc2.putExtra("idx",idx);
          c.startService(svc2); Sal.mark(c,"svc retry ok");
        } catch (Exception e2){
          Sal.rcvErr(c, e2, "svc retry failed");
          // Last resort: the notification is posted through Noti.post and no sound is played.
          Sal.mark(c,"fallback posted"); Noti.post(c, kind, idx);   // إشعار احتياطي
        }
      }
    } catch (Throwable t) { Sal.rcvErr(c, t, "receiver onReceive"); }
  }
}
