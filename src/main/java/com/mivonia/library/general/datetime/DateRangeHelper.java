/*
 * Computes local-time millisecond ranges for month-long periods that begin on a chosen day of the
 * month. rangesAroundToday reads today's date through currentDateParts, may move the month back,
 * and turns calendar dates into instants through dateToMs. offsetRange then shifts any range by
 * whole periods. Instances hold no state beyond a log tag.
 */
package com.mivonia.library.general.datetime;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateRangeHelper {

    private String tag = "GTNS";

    public DateRangeHelper(){

    }

    /**
     * Builds a "y.m.d" string and parses it to local midnight. The default lenient parser rolls
     * out-of-range parts over, so month 13 of 2023 becomes January 2024. Any parse failure is
     * logged and returns 0.
     */
    public long dateToMs(int year, int month, int day){
        long output = 0;
        try {
            String baseString = year + "." + month + "." + day;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
            Date date = formatter.parse(baseString);
            output = date.getTime();
        } catch (Exception e) {
            Log.e(tag + ".DateToMs", e.toString());
        }
        return output;
    }

    public long[] rangesAroundToday(int mmBack, int startDay) {
        String[] currentDateParts = currentDateParts();

        int mmCurrent = Integer.parseInt(currentDateParts[1]);
        int yyyyCurrent = Integer.parseInt(currentDateParts[0]);
        int dateCurrent = Integer.parseInt(currentDateParts[2]);

        long rangeStart;
        long rangeEnd;

        Log.d("MM1back", Integer.toString(mmBack));
        Log.d("MM1", Integer.toString(mmCurrent));

        // Only a negative mmBack moves the month. Example: March (3) with -5 gives -2, so the else
        // branch yields 3 + 12 - 5 = 10 of the previous year.
        if(mmBack < 0){
            Log.d("MM+back", Integer.toString(mmCurrent + mmBack));
            if((mmCurrent + mmBack) > 0) {
                mmCurrent = mmCurrent + mmBack;
            } else {
                mmCurrent += 12;
                mmCurrent += mmBack;
                yyyyCurrent -= 1;
            }
        }
        Log.d("MM2", Integer.toString(mmCurrent));

        // Today's real day of the month decides the side. Once startDay is reached, the period
        // runs from this month's startDay to next month's. Otherwise it runs from last month's to
        // this month's.
        if(dateCurrent >= startDay){
            rangeStart = dateToMs(yyyyCurrent, mmCurrent, startDay);
            if(mmCurrent+1 > 12 ){
                yyyyCurrent += 1;
                mmCurrent = 1;
            } else {
                mmCurrent += 1;
            }
            rangeEnd = dateToMs(yyyyCurrent, mmCurrent, startDay);
        } else {
            rangeEnd = dateToMs(yyyyCurrent, mmCurrent, startDay);
            if(mmCurrent -1 < 1 ){
                yyyyCurrent -= 1;
                mmCurrent = 12;
            } else {
                mmCurrent -= 1;
            }
            rangeStart = dateToMs(yyyyCurrent, mmCurrent, startDay);
        }

        long[] output = new long[2];
        output[0] = rangeStart;
        // Subtracting one second makes the end the last second inside the period rather than the
        // next period's start.
        output[1] = rangeEnd - 1000;

        return output;
    }

    /**
     * steps counts periods of periodMs and may be negative to shift the range earlier; the product
     * is computed as a long.
     */
    public long[] offsetRange(int steps, long start, long end, long periodMs){
        long offset = steps * periodMs;
        long[] range = new long[2];
        range[0] = start + offset;
        range[1] = end + offset;
        return range;
    }

    public String[] currentDateParts(){
        Date currentDate = new Date();
        SimpleDateFormat formattedYear = new SimpleDateFormat("yyyy");
        SimpleDateFormat formattedMonth = new SimpleDateFormat("MM");
        SimpleDateFormat formattedDay = new SimpleDateFormat("dd");
        String[] output = {formattedYear.format(currentDate), formattedMonth.format(currentDate), formattedDay.format(currentDate)};
        return output;
    }

}
