/*
 * Tests the main activity's three pages: roaming, mobile and Wi-Fi, held in roamingFragment,
 * mobileFragment and wifiFragment and reached by index 0 to 2. The arrays at the top are indexed
 * the same way, so entry i of each feeds page i. Most tests seed preferences through laterRun, and
 * where needed the daily and peak tables. They then start the activity, idle the main looper and
 * compare each page's text, progress bars, chart data and colour with what was stored. Others
 * drive taps, menu items, back keys, the reset flow and a broadcast, and check the activities,
 * services, alarms and dialogs that follow.
 */
package com.mivonia.counterdata.ui.activity;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.database.TrafficDatabase;
import com.mivonia.counterdata.service.ServiceApps;
import com.mivonia.counterdata.service.ServiceData;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.library.general.datetime.DateUtils;

import lecho.lib.hellocharts.model.ColumnChartData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3-J8: the main screen's three pages. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * Preference key prefixes for pages 0, 1 and 2; each value a page reads sits under its prefix
     * plus a suffix shared by all pages.
     */
    private static final String[] TAGS = {"zAVun5dekePH84uDrEg4pU", "sWECatHAwruCrU3Eta8eth", "raP5preprU3H2NUbruCHEp"};
    /**
     * Network names passed to updateDailyGraphData; together with SPEED they also build the keys
     * seeded in iconsAndChartOpenTheirScreens.
     */
    private static final String[] NETS = {"ROAMING", "MOBILE", "WIFI"};
    private static final String[] SPEED = {".R.", ".M.", ".W."};
    /**
     * Daily table names, with the matching peak table names in PEAKS, one per page in the same
     * order.
     */
    private static final String[] DAILY = {"tableRoaming", "tableMobile", "tableWifi"};
    private static final String[] PEAKS = {"najus6aD", "meSpE8uW", "jujupR2G"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Preferences as an earlier run without usage access leaves them. */
    private SharedPreferences.Editor laterRun() {
        // All tests except the two first-run ones start from this editor; one test overrides the
        // last key to true.
        return prefs.edit().putBoolean("firstRunAcMa", false).putBoolean("sT85re2etrubreruHezavE", false)
                .putBoolean("wAg2SwUqUhapeqePr3tepr", false);
    }

    private static ActivityMain start() {
        // setup() takes the activity through create, start and resume, and idling then runs the
        // work it posted while starting.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View page(ActivityMain activity, int index) {
        // Index 0 is the roaming page, 1 the mobile page and 2 the Wi-Fi page, matching the arrays
        // above.
        return (index == 0 ? activity.roamingFragment : index == 1 ? activity.mobileFragment : activity.wifiFragment).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int colour(View page) {
        // The page colour is the colour of the GradientDrawable behind part1, which the colour
        // test compares with stored and default values.
        return ((GradientDrawable) page.findViewById(R.id.part1).getBackground()).getColor().getDefaultColor();
    }

    /** The chart's column for a day (day 31 comes first) holds its download, then its upload of 1 MB. */
    private static void assertDownloadThenUpload(View page, int column, float download) {
        // The chart view keeps its ColumnChartData in a field named data, read here by reflection.
        ColumnChartData chart = ReflectionHelpers.getField(page.findViewById(R.id.columnChartView), "data");
        assertEquals(download, chart.columns.get(column).values.get(0).value, 0f);
        // 1 << 20 is 1,048,576 bytes, the 1 MB upload carried by every seeded row.
        assertEquals(1 << 20, chart.columns.get(column).values.get(1).value, 0f);
    }

    private String nextStarted(ActivityMain activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void pagesShowStoredFiguresAndBackReturnsToMobile() {
        SharedPreferences.Editor editor = laterRun().putString("pubPeriodMonFrom", "01. May").putString("pubPeriodMonTooo", "31. May")
                .putLong("pubPeriodDayRema", 10).putInt("pubPeriodDayRePe", 67);
        for (int i = 0; i < 3; i++) {
            // Each page gets the same kinds of value offset by its index, for example 100, 101 and
            // 102 under one suffix, so a page showing another page's figures fails.
            editor.putLong(TAGS[i] + "CRukuF2craprAnEMu3rA8a", 1000).putLong(TAGS[i] + "C4ubrUgexApamefrApRufR", 100 + i)
                    .putLong(TAGS[i] + "kasteneswuVapha4pesw7t", 200 + i).putLong(TAGS[i] + "THEBR5prUtRestub45eneP", 10 + i)
                    .putLong(TAGS[i] + "vuw7abe5afuxufaT6EzABA", 20 + i).putLong(TAGS[i] + "kU6rEstufaBUtrEcraRe5E", 30 + i)
                    .putInt(TAGS[i] + "WrudaPu8uru8AQ7DRAfrUp", 40 + i);
        }
        // A past day with more down than up in the daily tables, and a day's peaks, as the service stores them.
        PackageCounterStore days = new PackageCounterStore(app);
        TrafficDatabase peaks = new TrafficDatabase(app);
        days.openForWrite();
        peaks.openWritable();
        // datePartsDaysAgo returns three date parts, which the inserts take as separate arguments.
        String[] day3 = DateUtils.datePartsDaysAgo(DateUtils.todayMs(), 3);
        String[] day5 = DateUtils.datePartsDaysAgo(DateUtils.todayMs(), 5);
        for (int i = 0; i < 3; i++) {
            // The daily row for 3 days ago holds (3 + i) MB down and 1 MB up; the peak row for 5
            // days ago holds (5 + i) MB and 1 MB in its last two columns.
            days.insertDailyTraffic(DAILY[i], 0, day3[0], day3[1], day3[2], (3L + i) << 20, 1L << 20);
            peaks.insertRecord(PEAKS[i], 0, day5[0], day5[1], day5[2], 0, 0, 0, (5L + i) << 20, 1L << 20);
        }
        days.close();
        peaks.close();
        for (int i = 0; i < 3; i++) {
            // Graph data and peak maxima are computed from the tables into the same editor, so the
            // single commit below stores them together with the figures.
            TrafficStatsUpdater.updateDailyGraphData(app, DAILY[i], NETS[i], editor);
        }
        TrafficStatsUpdater.updateMaxGraphValues(app, editor);
        editor.commit();
        ActivityMain activity = start();

        // The activity opens on the mobile page, and the roaming page stays hidden until the pager
        // moves to it.
        assertEquals("MOBILE", activity.getActionBar().getTitle());
        assertEquals(View.VISIBLE, page(activity, 1).getVisibility());
        assertEquals(View.GONE, page(activity, 0).getVisibility());
        for (int i = 0; i < 3; i++) {
            View page = page(activity, i);
            assertEquals("Remaining", text(page, R.id.remaining));
            assertEquals(String.valueOf(100 + i), text(page, R.id.periodUsedMB));
            assertEquals(String.valueOf(200 + i), text(page, R.id.periodRemainMB));
            assertEquals(String.valueOf(10 + i), text(page, R.id.todayUsedMB));
            assertEquals(String.valueOf(20 + i), text(page, R.id.leftHourlyOrDaily));
            assertEquals(String.valueOf(30 + i), text(page, R.id.usedDailyMB));
            // All three pages share one period start, remaining-day count and end, taken from the
            // pub-prefixed keys.
            assertEquals("01. May|10 days|31. May", text(page, R.id.periodFrom) + "|" + text(page, R.id.periodEnds) + "|" + text(page, R.id.periodTo));
            assertEquals(40 + i, ((DonutProgress) page.findViewById(R.id.DonutProgress)).getProgress());
            assertEquals(67f, ((RoundCornerProgressBar) page.findViewById(R.id.roundCornerProgressBar)).getProgress(), 0f);
            // The maximum label is download plus upload; on page 0, 3 MB + 1 MB gives "4 MB".
            assertEquals((4 + i) + " MB", text(page, R.id.max));
            // With day 31 in column 0, a day 3 days ago sits in column 31 − 3 = 28.
            assertDownloadThenUpload(page, 28, (3 + i) << 20);
            // The switch turns the chart to the peaks: on page 0, 5 MB + 1 MB gives "6 MB/s", and
            // the row from 5 days ago sits in column 31 − 5 = 26.
            page.findViewById(R.id.tvGraphSwitch).performClick();
            assertEquals("Speed", text(page, R.id.tvGraphSwitch));
            assertEquals((6 + i) + " MB/s", text(page, R.id.max));
            assertDownloadThenUpload(page, 26, (5 + i) << 20);
        }

        ViewPager pager = activity.findViewById(R.id.viewpager);
        // From the roaming and Wi-Fi pages, back returns to the mobile page without finishing;
        // only back on the mobile page finishes the activity.
        for (int index : new int[]{0, 2}) {
            pager.setCurrentItem(index);
            assertEquals(index == 0 ? "ROAMING" : "WI-FI", activity.getActionBar().getTitle());
            // Back is sent as a down event and then an up event, the way a real key press arrives.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals("MOBILE", activity.getActionBar().getTitle());
            assertFalse(activity.isFinishing());
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void colourMenuRepaintsOnlyTheCurrentPageAndTheSwatchRestoresItsDefault() {
        laterRun().commit();
        ActivityMain activity = start();
        // The default colours of pages 0 to 2 as ints; the swatch's reset restores the same
        // values.
        int[] defaults = {-5111783, -16742736, -16747712};
        String[] keys = {"colorRoam", "colorMobi", "colorWiFi"};
        for (int i = 0; i < 3; i++) {
            assertEquals(defaults[i], colour(page(activity, i)));
        }

        Dialog dialog = null;
        for (int index : new int[]{1, 2}) {
            ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(index);
            shadowOf(activity).clickMenuItem(R.id.action_color);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            View picker = dialog.findViewById(R.id.picker);
            long now = SystemClock.uptimeMillis();
            // A touch two thirds across the picker selects Color.BLUE, which is stored under the
            // current page's key and painted on that page only.
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.getWidth() * 2 / 3f, 1, 0));
            assertEquals(Color.BLUE, prefs.getInt(keys[index], 0));
            assertEquals(Color.BLUE, colour(page(activity, index)));
            assertEquals(defaults[0], colour(page(activity, 0)));
        }
        // Page 1 keeps its blue after page 2 is repainted, so each change affects the current page
        // alone.
        assertEquals(Color.BLUE, colour(page(activity, 1)));

        // The reset in the last dialog, opened on page 2, restores page 2's default in both the
        // preferences and the page.
        dialog.findViewById(R.id.llReset).performClick();
        assertEquals(defaults[2], prefs.getInt(keys[2], 0));
        assertEquals(defaults[2], colour(page(activity, 2)));
    }

    @Test
    public void iconsAndChartOpenTheirScreens() {
        SharedPreferences.Editor editor = laterRun();
        for (int i = 0; i < 3; i++) {
            // Before the start, each page gets a value of 1 under keys built from NETS and SPEED.
            editor.putLong(NETS[i] + ".DOWNLOAD.1", 1).putLong("strDownloadMax" + SPEED[i] + "1", 1);
        }
        editor.commit();
        ActivityMain activity = start();
        // These are parallel arrays: clicking icons[k] on any page must start screens[k].
        int[] icons = {R.id.ivApps, R.id.ivNow, R.id.ivSettings, R.id.ivPlan, R.id.ivPackage};
        Class<?>[] screens = {ActivityApps.class, ActivityNow.class, ActivitySettings.class, ActivityPlan.class, ActivityPackage.class};
        for (int i = 0; i < 3; i++) {
            View page = page(activity, i);
            for (int k = 0; k < icons.length; k++) {
                page.findViewById(icons[k]).performClick();
                assertEquals(screens[k].getName(), nextStarted(activity));
            }
            page.findViewById(R.id.part1).performClick();
            // Tapping part1 starts an activity whose int extra carries the page index.
            assertEquals(i, shadowOf(activity).getNextStartedActivity().getIntExtra("sTeRusufru7recajuzubaV", -1));

            page.findViewById(R.id.columnChartView).performClick();
            Intent data = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActivityDayByDayData.class.getName(), data.getComponent().getClassName());
            // The "type" extra is the page index plus one: 1 roaming, 2 mobile, 3 Wi-Fi.
            assertEquals(i + 1, data.getIntExtra("type", 0));
            page.findViewById(R.id.tvGraphSwitch).performClick();
            page.findViewById(R.id.columnChartView).performClick();
            Intent speed = shadowOf(activity).getNextStartedActivity();
            if (i == 2) {
                assertNull(speed); // the Wi-Fi page offers no speed screen
                continue;
            }
            assertEquals(ActivityDayByDaySpeed.class.getName(), speed.getComponent().getClassName());
            assertEquals(i + 1, speed.getIntExtra("type", 0));
        }
    }

    @Test
    public void resetWipesCountersAndTablesAndRestartsServicesAndAlarms() throws InterruptedException {
        // Seeds a saved counter, a stored int and one package row so that the reset has something
        // to wipe.
        laterRun().putLong("savedMobiDow", 5000).putInt(TAGS[1] + "WrudaPu8uru8AQ7DRAfrUp", 40).commit();
        PackageCounterStore store = new PackageCounterStore(app);
        store.openForWrite();
        store.insertPackage(500, 0, 1, 0);
        store.close();
        ActivityMain activity = start();
        // Clears the services started at launch, so the checks below see only those the reset
        // starts.
        shadowOf(app).clearStartedServices();

        page(activity, 1).findViewById(R.id.ivReset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv2).performClick();
        // Polls for the confirming toast up to 500 times, sleeping 10 ms and idling the main
        // looper each round, about 5 seconds in all.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Statistics have been reset.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getLong("savedMobiDow", -1));
        assertEquals(0, prefs.getInt(TAGS[1] + "WrudaPu8uru8AQ7DRAfrUp", -1));
        store.openForRead();
        Cursor packages = store.queryPackages(new String[]{"_id"});
        assertEquals(0, packages.getCount());
        packages.close();
        store.close();
        // The reset stops ServiceApps and then ServiceData, starts them again in reverse order,
        // and leaves two alarms scheduled.
        assertEquals(ServiceApps.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServiceData.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServiceData.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ServiceApps.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void resetIsOfferedOnlyWithoutUsageAccess() {
        // With this key true, the reset row is hidden on every page.
        laterRun().putBoolean("wAg2SwUqUhapeqePr3tepr", true).commit();
        ActivityMain activity = start();
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, page(activity, i).findViewById(R.id.llReset).getVisibility());
        }
    }

    @Test
    public void firstRunWithoutUsageAccessOpensThePlanThenTheNoticeShowsOnce() {
        // Only this key is set, so the first-run path runs: it starts the plan screen and shows no
        // dialog.
        prefs.edit().putBoolean("wAg2SwUqUhapeqePr3tepr", false).commit();
        ActivityMain first = start();
        assertEquals(ActivityPlan.class.getName(), nextStarted(first));
        assertNull(ShadowDialog.getLatestDialog());

        // The second start shows a notice. After its tv2 is clicked, a third start adds no dialog,
        // since the latest dialog is still the same one.
        start();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.tv2).performClick();
        assertFalse(notice.isShowing());
        start();
        assertEquals(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstRunWithUsageAccessOffersThePlanInADialog() {
        // With nothing stored, the first run offers the plan in a dialog instead of starting it,
        // and clicking tv2 starts it.
        ActivityMain activity = start();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv2).performClick();
        assertEquals(ActivityPlan.class.getName(), nextStarted(activity));
    }

    @Test
    public void msdBroadcastRefreshesAllThreePages() {
        laterRun().commit();
        ActivityMain activity = start();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < 3; i++) {
            // The used figures change after the start, so only a refresh can make the pages show
            // 7, 8 and 9.
            editor.putLong(TAGS[i] + "C4ubrUgexApamefrApRufR", 7 + i);
        }
        editor.commit();
        // The broadcast action is the package name plus ".MSD", and idling delivers it to the
        // activity's receiver.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".MSD"));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(7 + i), text(page(activity, i), R.id.periodUsedMB));
        }
    }
}
