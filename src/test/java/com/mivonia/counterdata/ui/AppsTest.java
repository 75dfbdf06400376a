/*
 * Tests the per-app traffic screen and ServiceApps, with uid traffic taken from the UidStats
 * shadow. record() runs TrafficStatsUpdater.recordAppTraffic inside UidStats.olderDevice, once as
 * a first run and once more to record the rise. stored() instead writes rows straight into the
 * store. open() starts ActivityApps and waits until its progress bar is gone, and row() reads one
 * text from a freshly built row view. The tests check the listed names and volumes, which apps are
 * left out, the kept choices, and that a second service start waits for the first.
 */
package com.mivonia.counterdata.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivonia.counterdata.CountingDevice;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.database.AppCounterStore;
import com.mivonia.counterdata.service.ServiceApps;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.ui.activity.ActivityApps;
import com.mivonia.library.general.datetime.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidStats.class)
public class AppsTest {
    private static final long MB = 1024 * 1024;

    private static void record(boolean firstRun) {
        UidStats.olderDevice(() -> TrafficStatsUpdater.recordAppTraffic(RuntimeEnvironment.getApplication(), 0, 2, firstRun));
    }

    private static ActivityController<ActivityApps> open() {
        ActivityController<ActivityApps> controller = Robolectric.buildActivity(ActivityApps.class).setup();
        CountingDevice.await("the screen", () -> controller.get().progressBar.getVisibility() == View.GONE);
        return controller;
    }

    private static String row(ActivityApps activity, int position, int id) {
        ListView list = activity.findViewById(android.R.id.list);
        // getView with no view to reuse builds a new row each call, so the text reflects the
        // adapter's data for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void appWithTrafficIsListedWithItsVolumeAndOpensAppInfo() {
        UidStats.app("com.example.web", "Web", 10123, 5 * MB, MB);
        record(true);
        UidStats.BYTES.put(10123, new long[]{7 * MB, 2 * MB});
        record(false);

        ActivityApps activity = open().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Web", row(activity, 0, R.id.tv1));
        // After the first-run record at 5 MB down and 1 MB up, the second at 7 and 2 MB adds (7 −
        // 5) + (2 − 1) = 3 MB; the first-run bytes are not listed.
        assertEquals("3.0 [MB]", row(activity, 0, R.id.tv2));

        // Clicking the row's layout opens the system app-details settings for that package.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:com.example.web", next.getDataString());
    }

    private static long mobileBytes(int uid) {
        AppCounterStore store = new AppCounterStore(RuntimeEnvironment.getApplication());
        store.openForRead();
        // Reads only the first row since today's start, down plus up; gives 0 when there is none.
        Cursor rows = store.queryAppSince("AppsMobile", new String[]{"DO", "UP"}, uid, DateUtils.todayMs());
        long bytes = rows.moveToNext() ? rows.getLong(0) + rows.getLong(1) : 0;
        rows.close();
        store.close();
        return bytes;
    }

    @Test
    public void aSecondStartWaitsForTheRunningRecord() throws Exception {
        UidStats.app("com.example.web", "Web", 10123, 5 * MB, MB);
        record(true);
        // The base is already recorded, so firstRunApps is cleared before the service runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("firstRunApps", false).commit();
        UidStats.BYTES.put(10123, new long[]{6 * MB, MB});
        // READS counts the shadow's traffic reads; the assertions compare against this starting
        // count.
        int reads = UidStats.READS.get();
        ServiceApps apps = Robolectric.buildService(ServiceApps.class).create().get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 22 for both start commands and restored in the finally block, so
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            // Two start commands one after the other, as when a receiver and an alarm start it. The
            // main thread, which runs what waits, is held a second after the first run has recorded.
            apps.onStartCommand(null, 0, 1);
            apps.onStartCommand(null, 0, 2);
            // Polls for up to 20 seconds until the first run has stored the mobile rise.
            for (long end = System.currentTimeMillis() + 20000; mobileBytes(10123) == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            Thread.sleep(1000);
            // After one more second only one extra read has happened, so the second start has not
            // run alongside the first.
            assertEquals("runs at once", reads + 1, UidStats.READS.get());
            CountingDevice.await("the waiting start's run", () -> UidStats.READS.get() == reads + 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // (6 − 5) + (1 − 1) = 1 MB; the waiting run reads the same bytes and must not raise the
        // figure.
        assertEquals(MB, mobileBytes(10123));
    }

    /** A row as TrafficStatsUpdater stores it. */
    private static void stored(String table, String name, String packageName, long time, int uid, long rx) {
        AppCounterStore store = new AppCounterStore(RuntimeEnvironment.getApplication());
        store.openForWrite();
        // The upload is 0, so rx is the row's whole volume.
        store.insertTraffic(table, name, packageName, time, uid, rx, 0);
        store.close();
    }

    @Test
    public void periodAndTypeChoicesSelectTheRowsAndAreKept() {
        long today = DateUtils.todayMs();
        // The period starts three days back, so both of Web's mobile rows count: 2 + 1 = 3 MB.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("pubPeriodFrommmm", today - 3 * DateUtils.dayMs).commit();
        stored("AppsMobile", "Web", "com.example.web", today - 2 * DateUtils.dayMs, 10123, 2 * MB);
        stored("AppsMobile", "Web", "com.example.web", System.currentTimeMillis(), 10123, MB);
        stored("AppsWifi", "Maps", "com.example.maps", System.currentTimeMillis(), 10124, 4 * MB);

        ActivityController<ActivityApps> controller = open();
        ActivityApps activity = controller.get();
        assertEquals("3.0 [MB]", row(activity, 0, R.id.tv2));

        // Today keeps only the row stamped now, 1.0 MB.
        activity.findViewById(R.id.tvToday).performClick();
        CountingDevice.await("the screen", () -> activity.progressBar.getVisibility() == View.GONE);
        assertEquals("1.0 [MB]", row(activity, 0, R.id.tv2));

        // The Wi-Fi choice lists only the Wi-Fi table's app, Maps with its 4 MB.
        activity.findViewById(R.id.tvWifi).performClick();
        CountingDevice.await("the screen", () -> activity.progressBar.getVisibility() == View.GONE);
        assertEquals("Maps", row(activity, 0, R.id.tv1));
        assertEquals("4.0 [MB]", row(activity, 0, R.id.tv2));

        controller.pause().stop().destroy();
        // After destroy, the choices are kept in preferences as period 1 and type 3.
        assertEquals(1, activity.preferences.getInt("prefAppsPeriod", 0));
        assertEquals(3, activity.preferences.getInt("prefAppsType", 0));
    }

    @Test
    public void systemPackagesAndSmallAppsAreLeftOutAndTheRestSortedByVolume() {
        long now = System.currentTimeMillis();
        // The system Settings package under uid 1000 must be left out even though it has the most
        // bytes.
        stored("AppsMobile", "Settings", "com.android.settings", now, 1000, 8 * MB);
        stored("AppsMobile", "Web", "com.example.web", now, 10123, MB);
        stored("AppsMobile", "Maps", "com.example.maps", now, 10124, MB);
        stored("AppsMobile", "Maps", "com.example.maps", now, 10124, 2 * MB);
        // The 50,000-byte app is expected to be left out of the list.
        stored("AppsMobile", "Tiny", "com.example.tiny", now, 10125, 50000);

        ActivityApps activity = open().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Maps' two rows add up to 3 MB and put it ahead of Web's 1 MB.
        assertEquals("Maps", row(activity, 0, R.id.tv1));
        assertEquals("3.0 [MB]", row(activity, 0, R.id.tv2));
        assertEquals("Web", row(activity, 1, R.id.tv1));
    }
}
