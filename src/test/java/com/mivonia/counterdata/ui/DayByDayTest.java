/*
 * Tests the day-by-day data and speed screens, each started with a "type" extra. setPeriod()
 * stores a period type and recomputes the period bounds through
 * TrafficStatsUpdater.updatePeriodSettings. The tests then write rows for dates around those
 * bounds, open a screen, and compare rows() and the title before and after menu steps. loaded()
 * waits for the progress bar to disappear after each load, so every open() and menu() call returns
 * with the rows shown. period() builds the title expected for the current bounds, shifted by a
 * given span.
 */
package com.mivonia.counterdata.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivonia.counterdata.CountingDevice;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.database.TrafficDatabase;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.ui.activity.ActivityDayByDayData;
import com.mivonia.counterdata.ui.activity.ActivityDayByDaySpeed;
import com.mivonia.library.general.datetime.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: day-by-day data (J15) and day speed (J16), started with the "type" extra as the charts do. */
@RunWith(RobolectricTestRunner.class)
public class DayByDayTest {

    /**
     * These are the default preferences, which the screens and updatePeriodSettings read as well.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private <T extends Activity> T open(Class<T> type, int dataType) {
        T activity = Robolectric.buildActivity(type, new Intent().putExtra("type", dataType)).setup().get();
        // Idling once runs the work that setup posted before the wait begins.
        shadowOf(Looper.getMainLooper()).idle();
        return loaded(activity);
    }

    /** The screens load on a worker thread and hide the progress bar when the rows are shown. */
    private static <T extends Activity> T loaded(T activity) {
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // Allows at most 500 rounds of 10 ms of looper time plus a 10 ms sleep, about 5 seconds;
        // after that the assertion fails if the bar still shows.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertEquals(View.GONE, progress.getVisibility());
        return activity;
    }

    /** Each row's shown texts, joined by "|". */
    private static String rows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4}) {
                // Each row gives four texts: the first three end with "|" and the fourth with a
                // line break, as in "a|b|c|d\n".
                out.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.tv4 ? "\n" : "|");
            }
        }
        return out.toString();
    }

    private static <T extends Activity> T menu(T activity, int id) {
        // The click triggers a reload, and loaded() makes the call return only once the new rows
        // are shown.
        shadowOf(activity).clickMenuItem(id);
        return loaded(activity);
    }

    private static String title(Activity activity) {
        return activity.getActionBar().getTitle().toString();
    }

    private String period(long shift) {
        // One second is taken off the end bound, so the title shows the period's last day. The
        // shift moves both ends by the same span.
        return DateUtils.formatDateDotted(prefs.getLong("pubPeriodFrommmm", 0) + shift) + "-"
                + DateUtils.formatDateDotted(prefs.getLong("pubPeriodToooooo", 0) - 1000 + shift);
    }

    private void setPeriod(int type) {
        prefs.edit().putInt("pubPeriodTypeSel", type).putBoolean("wAg2SwUqUhapeqePr3tepr", false).commit();
        // updatePeriodSettings works from the type stored here; the tests then read the new bounds
        // from pubPeriodFrommmm and pubPeriodToooooo.
        TrafficStatsUpdater.updatePeriodSettings(RuntimeEnvironment.getApplication(), prefs, prefs.edit());
    }

    @Test
    public void dataScreenShowsTheDailyRowsOfThePeriodAndStepsBackAMonth() {
        setPeriod(2);
        long from = prefs.getLong("pubPeriodFrommmm", 0);
        PackageCounterStore store = new PackageCounterStore(RuntimeEnvironment.getApplication());
        store.openForWrite();
        String[] day = DateUtils.dateParts(from);
        // One row falls an hour into the period and one an hour before its start, which lies in
        // the previous period; 5 << 20 and 1 << 20 bytes show as 5.0 and 1.0.
        store.insertDailyTraffic("tableMobile", from + 3600000, day[0], day[1], day[2], 5 << 20, 1 << 20);
        String[] before = DateUtils.dateParts(from - 3600000);
        store.insertDailyTraffic("tableMobile", from - 3600000, before[0], before[1], before[2], 2 << 20, 0);
        store.close();

        ActivityDayByDayData activity = open(ActivityDayByDayData.class, 2);
        assertEquals(period(0), title(activity));
        // The day row is followed by a total row with an empty first text; 5.0 + 1.0 = 6.0 in the
        // last column.
        assertEquals(day[2] + "." + day[1] + "." + day[0] + "|5.0|1.0|6.0\n|5.0|1.0|6.0\n", rows(activity));

        menu(activity, R.id.menuItemBack);
        // Stepping back shows only the earlier row, under a title running from the 1st of its
        // month to the day before the current period starts.
        assertEquals(before[2] + "." + before[1] + "." + before[0] + "|2.0|0.0|2.0\n|2.0|0.0|2.0\n", rows(activity));
        assertEquals("01." + before[1] + "." + before[0] + "-" + before[2] + "." + before[1] + "." + before[0], title(activity));
    }

    @Test
    public void dataScreenSteppedTwiceWhileTheServiceWritesShowsTheSecondPeriodOnce() throws Exception {
        setPeriod(2);
        // 35 days before the current start lies before the previous period, which is at most 31
        // days long, and inside the period before that.
        long from = prefs.getLong("pubPeriodFrommmm", 0), twoBack = from - 35 * DateUtils.dayMs;
        PackageCounterStore store = new PackageCounterStore(RuntimeEnvironment.getApplication());
        store.openForWrite();
        String[] day = DateUtils.dateParts(twoBack);
        store.insertDailyTraffic("tableMobile", twoBack, day[0], day[1], day[2], 3 << 20, 0);
        store.close();
        ActivityDayByDayData activity = open(ActivityDayByDayData.class, 2);

        // The counting service holds the database while the user steps back twice.
        SQLiteDatabase service = SQLiteDatabase.openDatabase(activity.getDatabasePath("databaseDataCounter").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        service.beginTransaction();
        shadowOf(activity).clickMenuItem(R.id.menuItemBack);
        shadowOf(activity).clickMenuItem(R.id.menuItemBack);
        Thread.sleep(300);
        service.endTransaction();
        service.close();
        String expected = day[2] + "." + day[1] + "." + day[0] + "|3.0|0.0|3.0\n|3.0|0.0|3.0\n";
        // Only the period two steps back may show, with its single row exactly once.
        CountingDevice.await("the second period once", () -> rows(activity).equals(expected));
    }

    @Test
    public void dataScreenStepsWholeDaysWeeksAndCustomPeriods() {
        // Week start day 3, and custom periods of 10 days from day 5 of month 2.
        prefs.edit().putInt("pubPeriodDayOfWe", 3).putInt("prefCustomInterval", 10)
                .putInt("prefCustomStartDay", 5).putInt("prefCustomStartMon", 2).commit();
        for (int type : new int[]{0, 1, 3}) {
            setPeriod(type);
            // The length comes from the bounds of each type; two steps back must shift the title
            // by twice that length, and one step forward bring it back by one.
            long length = prefs.getLong("pubPeriodToooooo", 0) - prefs.getLong("pubPeriodFrommmm", 0);
            ActivityDayByDayData activity = open(ActivityDayByDayData.class, 3);
            menu(menu(activity, R.id.menuItemBack), R.id.menuItemBack);
            assertEquals("type " + type, period(-2 * length), title(activity));
            assertEquals("type " + type, period(-length), title(menu(activity, R.id.menuItemForward)));
        }
    }

    @Test
    public void speedScreenShowsAveragePeakAndShareForEachNetworkTypeAndOpensHelp() {
        long yesterday = DateUtils.todayMs() - DateUtils.dayMs;
        TrafficDatabase db = new TrafficDatabase(RuntimeEnvironment.getApplication());
        db.openWritable();
        db.insertRecord("meSpE8uW", yesterday, "y", "m", "d", 13, 3L << 30, 0, 1 << 20, 0);
        db.insertRecord("meSpE8uW", yesterday + 1, "y", "m", "d", 13, 0, 0, 2 << 20, 1 << 20);
        db.insertRecord("meSpE8uW", yesterday + 2, "y", "m", "d", 3, 1L << 30, 0, 1 << 19, 0);
        db.insertRecord("najus6aD", yesterday, "y", "m", "d", 1, 1000, 0, 1 << 10, 0);
        db.close();

        ActivityDayByDaySpeed activity = open(ActivityDayByDaySpeed.class, 2);
        // For type 13, 4G (LTE), the last two numbers of its rows add to 1 << 20 and 3 << 20,
        // giving an average of 2.000 and a peak of 3.000. Its first counts, 3 << 30 against 1 <<
        // 30 for type 3, give the shares 75.0 and 25.0.
        assertEquals("3G (UMTS)|0.500|0.500|25.0\n4G (LTE)|2.000|3.000|75.0\n", rows(activity));

        activity.findViewById(R.id.tvRoaming).performClick();
        // The roaming choice shows only the other table's row: type 1, 2G (GPRS), whose 1 << 10
        // bytes show as 0.001, with the whole share.
        assertEquals("2G (GPRS)|0.001|0.001|100.0\n", rows(loaded(activity)));

        shadowOf(activity).clickMenuItem(R.id.action_help);
        // Help is expected to open a web page through ACTION_VIEW.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("http://www.help.example/maximum-achieved-speed"), help.getData());
    }
}
