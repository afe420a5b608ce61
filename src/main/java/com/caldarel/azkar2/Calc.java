/*
 * Computes daily prayer times from a date, a latitude and longitude, and a named calculation
 * method. times is the entry point: it picks a UTC offset from the settings, asks hours for six
 * local decimal-hour times, and turns them into epoch milliseconds. hours runs three passes, and
 * each pass feeds the previous results back as day fractions into sun, ang and asr. This way the
 * sun's position is evaluated near the moment being solved for.
 */
package com.caldarel.azkar2;

import java.util.TimeZone;

public class Calc {

    static double rad(double d){return Math.toRadians(d);}
    static double dsin(double d){return Math.sin(rad(d));}
    static double dcos(double d){return Math.cos(rad(d));}
    static double dtan(double d){return Math.tan(rad(d));}

    /**
     * Wraps into [0, 360), so fixA(-30) = 330 and fixA(725) = 5; fixH does the same for [0, 24).
     */
    static double fixA(double a){return a - Math.floor(a/360.0)*360.0;}
    static double fixH(double h){return h - Math.floor(h/24.0)*24.0;}

    // Returns [declination, equationOfTime] in degrees / hours
    static double[] sun(double jd) {
        double d  = jd - 2451545.0;        // days since J2000
        double g  = fixA(357.529 + 0.98560028*d);
        double q  = fixA(280.459 + 0.98564736*d);
        double L  = fixA(q + 1.915*dsin(g) + 0.020*dsin(2*g));
        double e  = 23.439 - 0.00000036*d;
        // Dividing by 15 turns degrees into hours, 15 degrees per hour, so ra and eqt are both in
        // hours.
        double ra = Math.toDegrees(Math.atan2(dcos(e)*dsin(L), dcos(L))) / 15;
        double eqt= q/15 - fixH(ra);
        double dec= Math.toDegrees(Math.asin(dsin(e)*dsin(L)));
        return new double[]{dec, eqt};
    }

    // Julian date from calendar date
    static double julian(int y, int m, int dy) {
        // January and February count as months 13 and 14 of the previous year. For example,
        // 2000-01-01 becomes y 1999, m 13, a 19 and b -13, giving 2452653 + 428 + 1 - 13 - 1524.5
        // = 2451544.5.
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + dy + b - 1524.5;
    }

    // Time (hours) at which the sun is `an` degrees below the horizon, before (neg) or after noon
    static double ang(double an, double td, double lat, double d, boolean neg) {
        double d2 = d + td;
        double[] s = sun(d2);
        double eqt = s[1], dec = s[0];
        // z is solar noon in hours. t is the hour angle, the time from noon to the moment the sun
        // sits an degrees below the horizon.
        double z = fixH(12 - eqt);
        double arg = (-dsin(an) - dsin(dec)*dsin(lat)) / (dcos(dec)*dcos(lat));
        // Clamping keeps acos defined where the sun never reaches that depth. An arg above 1 gives
        // t = 0, so the time collapses onto noon; an arg below -1 gives t = 12.
        arg = Math.max(-1, Math.min(1, arg));
        double t = Math.toDegrees(Math.acos(arg)) / 15;
        return z + (neg ? -t : t);
    }

    static double asr(double shafi, double td, double lat, double d) {
        double d2 = d + td;
        double dec = sun(d2)[0];
        // ph is the sun's altitude when a shadow equals shafi times the object's height plus its
        // noon shadow. Passing -ph to ang asks for the moment the sun stands ph degrees above the
        // horizon, after noon.
        double ph = Math.toDegrees(Math.atan(1 / (shafi + dtan(Math.abs(lat - dec)))));
        return ang(-ph, td, lat, d, false);
    }

    /** Calculation-method parameters [fajrAngle, ishaAngle, ishaMinutesOrZero]. */
    public static double[] method(String m) {
        // Any unmatched name gets the default angles, and a null m throws NullPointerException
        // from the switch. A nonzero third value makes hours put isha that many minutes after
        // sunset and ignore the isha angle.
        switch (m) {
            case "isna":    return new double[]{15, 15, 0};
            case "mwl":     return new double[]{18, 17, 0};
            case "ummqura": return new double[]{18.5, 0, 90};
            case "karachi": return new double[]{18, 18, 0};
            case "kuwait":  return new double[]{18, 17.5, 0};
            case "qatar":   return new double[]{18, 0, 90};
            default:        return new double[]{19.5, 17.5, 0};
        }
    }

    public static long[] times(Settings s, int y, int m, int dd) {
        TimeZone tz = TimeZone.getDefault();
        java.util.Calendar day = new java.util.GregorianCalendar(tz);
        day.clear(); day.set(y, m - 1, dd, 12, 0, 0);
        long noonMs = day.getTimeInMillis();

        double offsetHours;
        // The summer and winter settings ignore the zone's own daylight rules. Any other value
        // uses the zone's real offset at local noon of the requested day.
        if ("summer".equals(s.dst)) {
            // raw UTC offset + 1
            offsetHours = tz.getRawOffset() / 3600000.0 + 1;
        } else if ("winter".equals(s.dst)) {
            offsetHours = tz.getRawOffset() / 3600000.0;
        } else {
            offsetHours = tz.getOffset(noonMs) / 3600000.0;
        }
        double[] mp = method(s.method);
        double[] hours = hours(y, m, dd, s.lat, s.lon, offsetHours, mp[0], mp[1], mp[2]);

        long[] out = new long[6];
        java.util.Calendar utcMid = new java.util.GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utcMid.clear();
        utcMid.set(y, m - 1, dd, 0, 0, 0);
        long utcMidnight = utcMid.getTimeInMillis();
        for (int i = 0; i < 6; i++) {
            // Each time is rounded to a whole minute. hours already added offsetHours, so
            // subtracting it gives the UTC instant: for example, 12.5 with offset 2 gives UTC
            // midnight + 750 min - 2 h, which is 10:30 UTC.
            long utcMs = utcMidnight + Math.round(hours[i] * 60) * 60000L;
            out[i] = utcMs - (long) (offsetHours * 3600000.0);
        }
        return out;
    }

    /** Prayer times (decimal hours, local time) for a calendar date and location. */
    public static double[] hours(int y, int m, int dy, double lat, double lon, double zone,
                                 double fajrA, double ishaA, double ishaMin) {
        double jd = julian(y, m, dy);
        // Shifts the Julian date by the longitude as a fraction of a day, 360 degrees to one day.
        double d = jd - lon/360;           // geo -> time
        // Starting guesses as day fractions: 05:00 for fajr, 06:00 for sunrise, 12:00 for noon,
        // 13:00 for asr, and 18:00 for both sunset and isha.
        double[] t = {5.0/24, 6.0/24, 12.0/24, 13.0/24, 18.0/24, 18.0/24};
        double[] out = new double[6];
        for (int it = 0; it < 3; it++) {
            out[2] = fixH(12 - sun(d + t[2])[1]);
            out[0] = ang(fajrA, t[0], lat, d, true);
            // An angle of 0.833 degrees below the horizon marks sunrise here at index 1 and sunset
            // at index 4.
            out[1] = ang(0.833, t[1], lat, d, true);
            out[3] = asr(1, t[3], lat, d);
            out[4] = ang(0.833, t[4], lat, d, false);
            out[5] = (ishaMin > 0) ? out[4] + ishaMin/60 : ang(ishaA, t[5], lat, d, false);
            for (int i = 0; i < 6; i++) t[i] = out[i]/24;
        }
        // Converts to the local clock: each 15 degrees of longitude east moves the time back one
        // hour, and zone adds the UTC offset. For example, lon 30 with zone 2 leaves the times
        // unchanged.
        for (int i = 0; i < 6; i++) out[i] = out[i] + zone - lon/15;
        return out;
    }
}
