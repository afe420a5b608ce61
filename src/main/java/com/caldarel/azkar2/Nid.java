/*
 * Maps a notification type and index to the id passed to NotificationManager.notify, so reposting
 * the same type and index replaces the earlier notification.
 */
package com.caldarel.azkar2;

/**
 * أرقام الإشعارات.
 * الثوابت 77-80 للأوقات الرئيسية، وأوراد الأذكار بمدى يبدأ من 600.
 */
public final class Nid {
    public static final int ADHAN = 77;
    public static final int PRE   = 78;
    public static final int SALAT = 79;
    public static final int OTHER = 80;

    private Nid() {}

    /** يُعيد رقم الإشعار المناسب حسب نوعه. يكفل رقم خاص لكل ورد. */
    public static int of(String type, int idx) {
        // Morning and evening are tested before the generic ak prefix, so they always get 610 and
        // 611 whatever idx is; any other ak type gets 600 plus idx (idx 3 gives 603).
        if ("akmorn".equals(type)) return 600 + 10;
        if ("akeve".equals(type))  return 600 + 11;
        if (type != null && type.startsWith("ak")) return 600 + idx;
        if ("adhan".equals(type)) return ADHAN;
        if ("pre".equals(type))   return PRE;
        if ("salat".equals(type)) return SALAT;
        return OTHER;
    }
}
