/*
 * Decides whether two millisecond timestamps fall on the same calendar day in the device's default
 * time zone, by comparing year and day of year.
 */
package com.mivonia.counterdata.date;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static boolean isSameDay(long firstMs, long secondMs) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(new Date(firstMs));
        cal2.setTime(new Date(secondMs));
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }
}
