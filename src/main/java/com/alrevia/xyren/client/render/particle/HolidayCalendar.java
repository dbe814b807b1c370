/*
 * Static checks of the current UTC date against two fixed seasonal windows, plus an integer
 * distance helper that does not depend on the date.
 */
package com.alrevia.xyren.client.render.particle;

import java.util.Calendar;
import java.util.TimeZone;

public final class HolidayCalendar {

    private HolidayCalendar() {}

    private static Calendar utcCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    public static boolean isWinterHoliday() {
        return isWinterHolidayDate(utcCalendar());
    }

    static boolean isWinterHolidayDate(Calendar d) {
        int m = d.get(Calendar.MONTH);
        int day = d.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based constants, so this window runs from 5 December through 11
        // January inclusive and spans the year boundary.
        return (m == Calendar.DECEMBER && day >= 5)
            || (m == Calendar.JANUARY && day <= 11);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // The square root is truncated toward zero, so (0,0) to (1,1) gives 1, not 1.41, and (0,0)
        // to (3,4) gives exactly 5.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static boolean isSpringHoliday() {
        Calendar d = utcCalendar();
        int m = d.get(Calendar.MONTH);
        int day = d.get(Calendar.DAY_OF_MONTH);
        return (m == Calendar.MARCH && day >= 23)
            || (m == Calendar.APRIL && day <= 19);
    }
}
