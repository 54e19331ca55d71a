/*
 * Computes the five daily prayer times for a date and position using a compact solar model. Days
 * past a fixed epoch give the sun's declination and equation of time. Those give local solar noon,
 * and every other time is noon plus or minus an hour angle from ang. Results are UTC epoch
 * milliseconds, in the order of NAMES.
 */
package com.zalvarex.salah;

import java.util.Calendar;
import java.util.TimeZone;

/** حساب أوقات الصلاة محلياً. */
public class Prayer {
    /**
     * Degrees-to-radians factor: sin and cos take degrees, and dividing by R turns a radian result
     * back into degrees.
     */
    static final double R = Math.PI / 180;
    static final String[] NAMES = {"fajr","dhuhr","asr","maghrib","isha"};

    static double sin(double d){ return Math.sin(d*R); }
    static double cos(double d){ return Math.cos(d*R); }
    /**
     * Wraps a into [0,b), e.g. fix(-30,360) = 330 and fix(370,360) = 10.
     */
    static double fix(double a,double b){ a = a - b*Math.floor(a/b); return a<0?a+b:a; }

    /** يُرجع [fajr, dhuhr, asr, maghrib, isha] كـ ms utc */
    public static long[] calc(Calendar utcDay, double latitude, double longitude){
        int year = utcDay.get(Calendar.YEAR), month = utcDay.get(Calendar.MONTH), day = utcDay.get(Calendar.DATE);
        // إزاحة المنطقة الزمنية للجهاز بالساعات عند ظهر هذا اليوم
        Calendar noon = Calendar.getInstance();
        noon.clear(); noon.set(year,month,day,12,0,0);
        // Device zone offset at local noon of that date, in hours, e.g. 3.0 for UTC+3.
        double hours = TimeZone.getDefault().getOffset(noon.getTimeInMillis())/3600000.0;

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear(); cal.set(year,month,day,0,0,0);
        // Day count from UTC midnight of the date, moved by -longitude/360 of a day plus half a
        // day.
        double jDate = cal.getTimeInMillis()/86400000.0 + 2440587.5 - longitude/360.0 + 0.5;

        double offset = jDate - 2451545.0;
        double g = fix(357.529 + 0.98560028*offset, 360);
        double q = fix(280.459 + 0.98564736*offset, 360);
        double L = fix(q + 1.915*sin(g) + 0.020*sin(2*g), 360);
        double e = 23.439 - 0.00000036*offset;
        double RA = Math.atan2(cos(e)*sin(L), cos(L)) / R /15; // hours
        RA = fix(RA,24);
        double D = Math.asin(sin(e)*sin(L)) / R;
        double EqT = q/15 - RA;
        // Solar noon in device-local hours. The loop below subtracts hours again, so for longitude
        // 45 and EqT 0 this is 12+hours-3, stored as 09:00 UTC.
        double Dhuhr = fix(12 - EqT, 24) + hours - longitude/15;

        // The third angle comes from the gap between latitude and declination, so asr shifts with
        // the season.
        double[] adj = {19.5, 0.833, -Math.atan(1/(1+Math.tan(Math.abs(latitude-D)*R))) / R, 0.833, 17.5};
        double[] raw = new double[5];
        raw[0] = Dhuhr - ang(adj[0],D,latitude);
        raw[1] = Dhuhr;
        raw[2] = Dhuhr + ang(adj[2],D,latitude);
        raw[3] = Dhuhr + ang(adj[3],D,latitude);
        raw[4] = Dhuhr + ang(adj[4],D,latitude);

        long[] times = new long[5];
        // Minutes are rounded before scaling, so each time is a whole minute counted from UTC
        // midnight.
        for (int i=0;i<5;i++) times[i] = cal.getTimeInMillis() + Math.round((raw[i]-hours)*60)*60000L;
        return times;
    }

    static double ang(double q,double D,double lat){
        double a = (-sin(q)-sin(D)*sin(lat)) / (cos(D)*cos(lat));
        // Clamping means a sun that never reaches the angle gives acos of ±1, so 0 or 12 hours
        // from noon rather than NaN.
        a = Math.max(-1, Math.min(1, a));
        return Math.acos(a)/R/15;
    }
}
