/*
 * Static helpers for local calendar arithmetic in milliseconds. todayMs supplies local midnight,
 * and the day, week and month range builders measure from it. dateToMs turns year-month-day values
 * into instants, and currentDateParts gives today's date as strings. Day lengths use the fixed
 * hourMs and dayMs constants rather than calendar days. The remaining methods format or split
 * timestamps with SimpleDateFormat in the default time zone and locale.
 */
package com.mivonia.library.general.datetime;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private static String tag = "GeneralTime";
    /**
     * 3,600,000 fits within int range, so evaluating this product in int arithmetic does not
     * overflow before it is widened; dayMs is then computed in long.
     */
    public static long hourMs = 1000 * 60 * 60;
    public static long dayMs = hourMs * 24;


    /**
     * Parses a lenient "y.m.d" string to local midnight. Out-of-range days roll into the next
     * month, and failures are logged and yield 0.
     */
    public static long dateToMs(int year, int month, int day){
        long toReturn = 0;
        try {
            String baseString = year + "." + month + "." + day;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
            Date date = formatter.parse(baseString);
            toReturn = date.getTime();
        } catch (Exception e) {
            Log.e(tag + ".DateToMs", e.toString());
        }
        return toReturn;
    }

    public static String[] currentDateParts(){
        Date currentDate = new Date();
        SimpleDateFormat formattedYear = new SimpleDateFormat("yyyy");
        SimpleDateFormat formattedMonth = new SimpleDateFormat("MM");
        SimpleDateFormat formattedDay = new SimpleDateFormat("dd");
        String[] output = {formattedYear.format(currentDate), formattedMonth.format(currentDate), formattedDay.format(currentDate)};
        return output;
    }

    /**
     * Starts on startDay of startMonth in the latest year where that date is not after today.
     */
    public static long[] dayRangeMs(int startDay, int startMonth, int numberOfDays){
        int year = Integer.parseInt(currentDateParts()[0]);
        long start = dateToMs(year, startMonth, startDay);
        // Both values are local midnights, so a start date equal to today stays in the current
        // year.
        if (start > todayMs()) {
            start = dateToMs(year - 1, startMonth, startDay);
        }
        // The long multiply widens the int count. Days are fixed 86,400,000 ms blocks, not
        // calendar days.
        long end = start + (numberOfDays * DateUtils.dayMs);
        long[] range = new long[2];
        range[0] = start;
        range[1] = end;
        return range;
    }


    public static int hoursLeftToday(){
        // Takes the milliseconds until the next midnight, truncates them to whole hours and adds
        // one; at 22:30 the 1.5 hours left give 1 + 1 = 2.
        return (int)(((todayMs() + dayMs) - System.currentTimeMillis()) / hourMs) + 1;
    }


    public static long[] todayRangeMs(){
        long[] output = new long[2];
        output[0] = todayMs();
        // The end is the next midnight, the start of tomorrow.
        output[1] = output[0] + dayMs;
        return output;
    }

    public static long[] weekRangeMs(int firstWeekdayNumber){
        /**
         * Monday = 1
         * Tuesday = 2
         * Wednesday = 3
         * Thursday = 4
         * Friday = 5
         * Saturday = 6
         * Sunday = 7
         */
        long[] output = new long[2];
        Calendar calendar = Calendar.getInstance();
        // Calendar counts Sunday as 1 through Saturday as 7; the switch shifts this to the Monday
        // = 1 numbering listed above.
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        long today = todayMs();
        long weekStart;
        long weekEnd;
        switch (weekday){
            case 1:
                weekday = 7;
                break;
            case 2:
                weekday = 1;
                break;
            case 3:
                weekday = 2;
                break;
            case 4:
                weekday = 3;
                break;
            case 5:
                weekday = 4;
                break;
            case 6:
                weekday = 5;
                break;
            case 7:
                weekday = 6;
                break;
        }
        // Counts the days back to the last firstWeekdayNumber, today included. Example: Monday (1)
        // with Saturday (6) as the first day goes 1 + (7 - 6) = 2 days back.
        if(weekday >= firstWeekdayNumber){
            weekStart = today - (dayMs * (weekday - firstWeekdayNumber));
            weekEnd = weekStart + (dayMs * 7);
        } else {
            weekStart = today - (dayMs * (weekday + (7 - firstWeekdayNumber)));
            weekEnd = weekStart + (dayMs * 7);
        }

        output[0] = weekStart;
        output[1] = weekEnd;
        return output;
    }

    /**
     * startDay is a day of the month. The range runs from the most recent such day to the same
     * day one month later. Example: today the 10th with day 15 gives the 15th of last month to the
     * 15th of this month. A day past a month's end rolls forward through lenient parsing.
     */
    public static long[] monthRangeMs(int startDay){
        String[] currentDateParts = DateUtils.currentDateParts();

        int mmCurrent = Integer.parseInt(currentDateParts[1]);
        int yyyyCurrent = Integer.parseInt(currentDateParts[0]);

        long rangeStart;
        long rangeEnd;
        int dateCurrent = Integer.parseInt(currentDateParts[2]);
        // December and January wrap the year in either branch, so a December start ends in January
        // of the next year.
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
        // Here the end is the next period's start itself, with no second subtracted.
        output[1] = rangeEnd;

        return output;

    }

    public static int daysFromToday(long ms){
        // Counts whole days from today's midnight, truncated toward zero. Any offset within one
        // day either side gives 0; for example, yesterday at 18:00 is -6 hours and yields 0.
        return (int)((ms - todayMs()) / dayMs);
    }


    public static String[] dateParts(long ms){
        SimpleDateFormat formattedYear = new SimpleDateFormat("yyyy");
        SimpleDateFormat formattedMonth = new SimpleDateFormat("MM");
        SimpleDateFormat formattedDay = new SimpleDateFormat("dd");
        // Returns the year, two-digit month and two-digit day as strings, in the default time
        // zone.
        String[] dateParts = {formattedYear.format(new Date(ms)), formattedMonth.format(new Date(ms)), formattedDay.format(new Date(ms))};
        return dateParts;
    }

    public static String formatDateDotted(long ms){
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        Date date = new Date(ms);

        return formatter.format(date);
    }

    public static String formatDayMonth(long ms){
        // MMMM yields the full month name in the default locale, for example "05. May" in English.
        SimpleDateFormat formatter = new SimpleDateFormat("dd. MMMM");
        Date date = new Date(ms);

        return formatter.format(date);
    }

    public static String[] datePartsDaysAgo(long currentMs, int daysBack){
        // Steps back in fixed 24-hour blocks from currentMs, not from midnight, so the time of day
        // carries along.
        long dateMs = currentMs - (dayMs * daysBack);

        SimpleDateFormat formattedYear = new SimpleDateFormat("yyyy");
        SimpleDateFormat formattedMonth = new SimpleDateFormat("MM");
        SimpleDateFormat formattedDay = new SimpleDateFormat("dd");
        String[] dateParts = {formattedYear.format(new Date(dateMs)), formattedMonth.format(new Date(dateMs)), formattedDay.format(new Date(dateMs))};
        return dateParts;
    }

    public static long todayMs() {
        long toReturn = 0;
        try {
            Date currentDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
            // Formatting to "yyyy.MM.dd" and parsing back drops the time of day, leaving local
            // midnight. A failure is logged and returns 0.
            toReturn = formatter.parse(formatter.format(currentDate)).getTime();
        } catch (Exception e) {
            Log.e(tag + ".GetTodayInMs", e.toString());
        }
        return toReturn;
    }






}
