/*
 * Robolectric tests for ActivityPlan's tabs and the period bounds behind them. Sizes are checked
 * in preferences under a type key plus the LIMIT or USED suffix, in megabytes whatever unit a tab
 * shows, with TYPES index i matching fragment page i. Period bounds come from
 * TrafficStatsUpdater.updatePeriodSettings, which writes pubPeriodFrommmm and pubPeriodToooooo;
 * leaving ActivityPlan recomputes them and writes per-type figures. ActivityMain is used to check
 * that its pages follow the chosen period type.
 */
package com.mivonia.counterdata.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.ui.activity.ActivityMain;
import com.mivonia.counterdata.ui.activity.ActivityPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8, J12: the plan tabs and the period rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    /**
     * TYPES order is the page order: TYPES[i] holds the figures of fragment page i.
     */
    private static final String[] TYPES = {"zAVun5dekePH84uDrEg4pU", "sWECatHAwruCrU3Eta8eth", "raP5preprU3H2NUbruCHEp"};
    private static final String LIMIT = "CRukuF2craprAnEMu3rA8a";
    private static final String USED = "3RustARufReCRuzuTRa6h5";
    /**
     * A fixed 24-hour day; day() below works in calendar days instead.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static List<Fragment> pages(ActivityController<ActivityPlan> plan) {
        shadowOf(Looper.getMainLooper()).idle();
        return plan.get().getFragmentManager().getFragments();
    }

    /** Midnight of today shifted by the given days. */
    private static long day(int shift) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Adding calendar days keeps the wall-clock midnight, so across a clock change two results
        // can differ by 23 or 25 hours rather than DAY.
        c.add(Calendar.DAY_OF_MONTH, shift);
        return c.getTimeInMillis();
    }

    @Test
    public void mobileTabStoresMegabytesAndLeavingRecomputesTheCustomPeriod() {
        prefs.edit().putBoolean("wAg2SwUqUhapeqePr3tepr", false).commit();
        // Extra value 1 opens the plan on page 1, so that page is visible and page 0 is gone.
        ActivityController<ActivityPlan> plan =
                Robolectric.buildActivity(ActivityPlan.class, new Intent().putExtra("sTeRusufru7recajuzubaV", 1)).setup();
        List<Fragment> pages = pages(plan);
        View mobile = pages.get(1).getView();
        assertEquals(View.VISIBLE, mobile.getVisibility());
        assertEquals(View.GONE, pages.get(0).getView().getVisibility());

        // Units tapped on the roaming tab leave the mobile tab saving in the MB it shows.
        pages.get(0).getView().findViewById(R.id.limitUnitGB).performClick();
        pages.get(0).getView().findViewById(R.id.usedUnitGB).performClick();
        EditText limit = mobile.findViewById(R.id.limit);
        ((EditText) mobile.findViewById(R.id.used)).setText("100");
        // 2048 MB shown in GB reads 2048 / 1024 = 2.0; typing 1.5 then stores 1.5 * 1024 = 1536 MB
        // at once, before any pause.
        limit.setText("2048");
        mobile.findViewById(R.id.limitUnitGB).performClick();
        assertEquals("2.0", limit.getText().toString());
        limit.setText("1.5");
        assertEquals(1536, prefs.getLong(TYPES[1] + LIMIT, 0));
        assertEquals(100, prefs.getLong(TYPES[1] + USED, 0));
        mobile.findViewById(R.id.next).performClick();
        assertEquals(View.VISIBLE, pages.get(2).getView().getVisibility());

        // Page 3 holds the period settings; tapping right on the period selector moves it to
        // Custom.
        View period = pages.get(3).getView();
        period.findViewById(R.id.periodRight).performClick();
        assertEquals("Custom", ((TextView) period.findViewById(R.id.period)).getText().toString());
        EditText interval = period.findViewById(R.id.etInterval);
        // Out-of-range entries are replaced as they are typed: an interval of 150 becomes 99, and
        // a start day of 45 is stored as 31.
        interval.setText("150");
        ((EditText) period.findViewById(R.id.etFromDay)).setText("45");
        assertEquals("99", interval.getText().toString());
        assertEquals(31, prefs.getInt("prefCustomStartDay", 0));

        // Leaving the plan recomputes the custom period: 99 days from a start on or before today's
        // midnight, with today inside it.
        plan.pause();
        long from = prefs.getLong("pubPeriodFrommmm", 0);
        assertEquals(99 * DAY, prefs.getLong("pubPeriodToooooo", 0) - from);
        assertTrue(from <= day(0) && day(0) < from + 99 * DAY);
        assertEquals(0, prefs.getLong(TYPES[1] + USED, -1)); // a new period starts from nothing used
        // The value under that suffix now equals the 1536 MB limit.
        assertEquals(1536, prefs.getLong(TYPES[1] + "kasteneswuVapha4pesw7t", -1));
    }

    @Test
    public void gigabyteTabsKeepTheStoredMegabytesWhenLoadingAndOnUnitTaps() {
        // Both unit preferences start at GB, and every type holds a 1023 MB limit and 107 MB used.
        SharedPreferences.Editor seed = prefs.edit().putString("limitUnits", "GB").putString("usedUnits", "GB");
        for (String type : TYPES) {
            seed.putLong(type + LIMIT, 1023).putLong(type + USED, 107);
        }
        seed.commit();
        List<Fragment> pages = pages(Robolectric.buildActivity(ActivityPlan.class, new Intent()).setup());
        // Tapping GB on a tab already in GB must not write a rounded figure back; 1023 MB shows as
        // 1023 / 1024 = 0.99902..., which has three decimals as 0.999.
        for (int i = 0; i < 3; i++) {
            pages.get(i).getView().findViewById(R.id.limitUnitGB).performClick();
            pages.get(i).getView().findViewById(R.id.usedUnitGB).performClick();
            assertEquals(TYPES[i], 1023, prefs.getLong(TYPES[i] + LIMIT, 0));
            assertEquals(TYPES[i], 107, prefs.getLong(TYPES[i] + USED, 0));
        }
        assertEquals("0.999", ((EditText) pages.get(0).getView().findViewById(R.id.limit)).getText().toString());
    }

    @Test
    public void periodBoundsForDayWeekMonthAndCustom() {
        Calendar today = Calendar.getInstance();
        // Days back to the latest Wednesday, today included: on a Monday, (2 - 4 + 7) % 7 = 5, so
        // the week runs from day(-5) to day(2).
        int weekBack = (today.get(Calendar.DAY_OF_WEEK) - Calendar.WEDNESDAY + 7) % 7;
        // Months start on the 15th: on the 10th the period runs from the 15th of last month to the
        // 15th of this month, and on the 20th it runs from this month's 15th to next month's.
        int monthBack = today.get(Calendar.DAY_OF_MONTH) >= 15 ? 0 : 1;
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(day(15 - today.get(Calendar.DAY_OF_MONTH)));
        month.add(Calendar.MONTH, -monthBack);
        long monthFrom = month.getTimeInMillis();
        month.add(Calendar.MONTH, 1);
        // Rows are period types 0 to 3, that is day, week, month and custom; the custom period
        // here is one day long, so it also runs from today to tomorrow.
        long[][] expected = {
                {day(0), day(1)},
                {day(-weekBack), day(7 - weekBack)},
                {monthFrom, month.getTimeInMillis()},
                {day(0), day(1)}};
        // Week start 3 and month day 15 give the Wednesday and the 15th above; the custom period
        // starts on 20 June with a one-day interval.
        prefs.edit().putInt("pubPeriodDayOfWe", 3).putInt("pubPeriodDayOfMo", 15)
                .putInt("prefCustomInterval", 1).putInt("prefCustomStartDay", 20).putInt("prefCustomStartMon", 6)
                .putBoolean("firstRunAcMa", false).putBoolean("sT85re2etrubreruHezavE", false).commit();
        // ActivityMain is built once and then paused and resumed for each type, so its pages show
        // each new period.
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        for (int type = 0; type < 4; type++) {
            prefs.edit().putInt("pubPeriodTypeSel", type).commit();
            TrafficStatsUpdater.updatePeriodSettings(RuntimeEnvironment.getApplication(), prefs, prefs.edit());
            assertEquals("type " + type, expected[type][0], prefs.getLong("pubPeriodFrommmm", 0));
            assertEquals("type " + type, expected[type][1], prefs.getLong("pubPeriodToooooo", 0));
            // Back on the main pages, "Used per day" is hidden for a day period only.
            main.pause().resume();
            for (Fragment page : main.get().getFragmentManager().getFragments()) {
                for (int id : new int[]{R.id.usedDailyTitle, R.id.usedDailyMB, R.id.usedDailyUnits}) {
                    assertEquals("type " + type, type == 0 ? View.INVISIBLE : View.VISIBLE, page.getView().findViewById(id).getVisibility());
                }
            }
        }
        // A custom period starts on the day and month given, in the latest year where that date has come.
        Calendar start = Calendar.getInstance();
        // With the start day and month of ten days ago and a 30-day interval, the period runs from
        // day(-10) to day(-10 + 30) = day(20); the month is stored counting from 1, hence the + 1.
        start.setTimeInMillis(day(-10));
        prefs.edit().putInt("prefCustomInterval", 30).putInt("prefCustomStartDay", start.get(Calendar.DAY_OF_MONTH))
                .putInt("prefCustomStartMon", start.get(Calendar.MONTH) + 1).commit();
        TrafficStatsUpdater.updatePeriodSettings(RuntimeEnvironment.getApplication(), prefs, prefs.edit());
        assertEquals(day(-10), prefs.getLong("pubPeriodFrommmm", 0));
        assertEquals(day(20), prefs.getLong("pubPeriodToooooo", 0));
    }

    @Test
    public void leavingOnAPeriodsLastDayShortenedByAClockChangeWritesTheFigures() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for the whole JVM, so the finally block puts the old default
        // back for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // One-day periods counted from a date across a clock change end an hour off today's
            // midnight, so less than a whole day is left.
            int month = TimeZone.getDefault().inDaylightTime(new Date()) ? 1 : 7;
            prefs.edit().putInt("pubPeriodTypeSel", 3).putInt("prefCustomInterval", 1).putInt("prefCustomStartDay", 10)
                    .putInt("prefCustomStartMon", month).putLong(TYPES[1] + LIMIT, 1000).commit();
            // Only setup and pause run, so the figures come from leaving the plan alone.
            Robolectric.buildActivity(ActivityPlan.class, new Intent()).setup().pause();
            // The 1000 MB limit is written for the mobile type even though less than a day is left
            // in the period.
            assertEquals(1000, prefs.getLong(TYPES[1] + "kasteneswuVapha4pesw7t", -1));
            assertEquals(0, prefs.getLong(TYPES[2] + "kasteneswuVapha4pesw7t", -1)); // no plan: the forecast
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
