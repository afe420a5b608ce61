/*
 * Holds every Arabic text shown in notifications: channel names used by Noti.nm, button labels and
 * title pieces. Noti.ttl joins ADHAN_PRE, the prayer name and ADHAN_POST, so ADHAN_PRE keeps its
 * trailing space.
 */
package com.caldarel.azkar2;

/**
 * ثوابت نصوص الإشعارات العربية — مصدر واحد لكل نص يظهر في الإشعار.
 */
final class NotiStrings {
    // ============ أسماء القنوات ============
    static final String CH_ADHAN    = "الأذان";
    static final String CH_SALAT    = "الصلاة على النبي";
    static final String CH_AKPOST   = "أذكار بعد الصلاة";
    static final String CH_AKMORN   = "أذكار الصباح";
    static final String CH_AKEVE    = "أذكار المساء";
    static final String CH_PRE      = "التذكير قبل الصلاة";

    // ============ أزرار ============
    static final String BTN_MUTE    = "كتم";
    static final String BTN_STOP    = "إيقاف";

    // ============ عنوان الأذان ونص الإشعار ============
    static final String ADHAN_POST  = " — الله أكبر";
    static final String ADHAN_PRE   = "حان الآن وقت صلاة ";
    /**
     * TXT_AK is the body for ak types and TXT_DEF is the body for the rest. TXT_DEF is also the
     * title when Noti.ttl fails.
     */
    static final String TXT_AK      = "اضغط لفتح الأذكار";
    static final String TXT_DEF     = "تطبيق الأذكار";
    private NotiStrings() {}
}
