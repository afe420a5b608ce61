/*
 * Adds a mute button and a stop button to a Notification.Builder. Each button's PendingIntent
 * broadcasts to ActRec with act, kind and idx, and ActRec then mutes or stops by kind. add must be
 * called before the builder is built.
 */
package com.caldarel.azkar2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

/**
 * إضافة أزرار الكتم/الإيقاف لكل إشعار حسب نوعه.
 */
public final class Acts {

  static final int FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
  static final int ICON = R.drawable.ic_notif;
  static final String MUTE = "كتم", STOP = "إيقاف";

  /** إنشاء PendingIntent مستقر لكل (نوع+كتم/إيقاف+رقم) */
  static PendingIntent pi(Context c, String act, String kind, int idx) {
    Intent i = new Intent(c, ActRec.class);
    i.setAction("com.caldarel.azkar2.ACT");
    i.putExtra("act", act); i.putExtra("kind", kind); i.putExtra("idx", idx);
    // The request code is 4000 + (low 10 bits of kind's hash)×2, plus 0 for mute or 1 for stop, so
    // it lies in 4000..6047, plus idx×8192. A null kind gives 4000 or 4001. idx is part of the
    // code, so each notification of a kind keeps its own idx, and a later call with the same
    // kind, act and idx updates the extras of the existing PendingIntent through
    // FLAG_UPDATE_CURRENT.
    int code = 4000 + ((kind == null ? 0 : kind.hashCode() & 0x3ff) * 2) + ("mute".equals(act) ? 0 : 1) + idx * 8192;
    return PendingIntent.getBroadcast(c, code, i, FLAGS);
  }

  /** زر كتم */
  static void addMute(Context c, Notification.Builder b, String kind, int idx) {
    // If building the action fails, the error is swallowed and the notification is still built
    // without that button.
    try { b.addAction(new Notification.Action.Builder(
        Icon.createWithResource(c, ICON), MUTE, pi(c, "mute", kind, idx)).build()); } catch (Throwable ignore) {}
  }

  /** زر إيقاف */
  static void addStop(Context c, Notification.Builder b, String kind, int idx) {
    try { b.addAction(new Notification.Action.Builder(
        Icon.createWithResource(c, ICON), STOP, pi(c, "stop", kind, idx)).build()); } catch (Throwable ignore) {}
  }

  /**
   * Mute is added first, so it appears before stop.
   */
  public static void add(Context c, Notification.Builder b, String kind, int idx) {
    addMute(c, b, kind, idx);
    addStop(c, b, kind, idx);
  }
}
