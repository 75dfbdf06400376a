/*
 * Turns an epoch-millisecond timestamp into a "yyyy.MM.dd HH:mm:ss" string using the device's
 * default time zone and locale.
 */
package com.mivonia.library.general.dateformat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateFormatter {

    public static String formatDateTime(long ms){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);

        return formatter.format(calendar.getTime());
    }

}
