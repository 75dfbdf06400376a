/*
 * Tests the counting service with usage access, where figures come from the network statistics
 * that the NetStatsShadows classes in @Config supply. The @Before step clears the shadows'
 * traffic, grants phone-state permission, withholds usage access and sets the device counters.
 * Each test therefore starts from the same device and grants access itself. Tests then put device-
 * or uid-level traffic into the shadows, start the service and wait for stored figures. MB is
 * 1,048,576 bytes, so byte amounts written as multiples of it come back as whole MB figures.
 */
package com.mivonia.counterdata;

import android.Manifest;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.mivonia.counterdata.database.AppCounterStore;
import com.mivonia.counterdata.database.SampleStore;
import com.mivonia.counterdata.service.ServiceData;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.usage.DataUsagePermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import static com.mivonia.counterdata.CountingDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Usage-access mode (J23, J24, J28): figures from the device's network statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NetStatsShadows.Services.class, NetStatsShadows.Manager.class,
        NetStatsShadows.Details.class, NetStatsShadows.Bucket.class})
public class UsageAccessTest {

    private static final long MB = 1024 * 1024;

    @Before
    public void device() {
        NetStatsShadows.traffic.clear();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        NetStatsShadows.usageAccess(false);
        counters(1_000_000, 0, 0, 0);
    }

    @Test
    public void figuresComeFromTheNetworkStatistics() throws Exception {
        NetStatsShadows.device(ConnectivityManager.TYPE_MOBILE, 40 * MB, 10 * MB);
        NetStatsShadows.device(ConnectivityManager.TYPE_WIFI, 20 * MB, 10 * MB);
        DataUsagePermission permission = new DataUsagePermission(app(), prefs().edit());
        // While access is withheld, the check reports false and the stored state is false; once
        // access is granted, it reports true.
        assertFalse(permission.updateStatsPermission());
        assertFalse(DataUsagePermission.isStatsGranted(prefs()));
        NetStatsShadows.usageAccess(true);
        assertTrue(permission.updateStatsPermission());
        ServiceController<ServiceData> service = startCounting();
        // The period figures add downloads and uploads: 40 + 10 = 50 MB for mobile and 20 + 10 =
        // 30 MB for Wi-Fi.
        await("the period's MB", () -> saved(MOBILE + "C4ubrUgexApamefrApRufR", 50).getAsBoolean()
                && saved(WIFI + "C4ubrUgexApamefrApRufR", 30).getAsBoolean());
        assertEquals(30, prefs().getLong(WIFI + "THEBR5prUtRestub45eneP", -1));
        // The previous day's mobile keys receive the same 40 MB down and 10 MB up.
        await("yesterday's mobile MB", () -> prefs().getLong("MOBILE.DOWNLOAD.1", 0) == 40 && prefs().getLong("MOBILE.UPLOAD.1", 0) == 10);
        stop(service);
    }

    @Test
    public void roamingUsageIsRecordedBetweenEnteringAndLeaving() throws Exception {
        NetStatsShadows.usageAccess(true);
        NetStatsShadows.device(ConnectivityManager.TYPE_MOBILE, MB, 0);
        ServiceController<ServiceData> service = startCounting();
        ShadowTelephonyManager phone = shadowOf(app().getSystemService(TelephonyManager.class));
        phone.setIsNetworkRoaming(true);
        phone.setServiceState(new ServiceState());
        // Between entering and leaving roaming, the device's mobile bytes move from 1 MB and 0 to
        // 4 MB and 2 MB.
        NetStatsShadows.device(ConnectivityManager.TYPE_MOBILE, 4 * MB, 2 * MB);
        phone.setIsNetworkRoaming(false);
        phone.setServiceState(new ServiceState());
        SampleStore samples = new SampleStore(app());
        samples.openForRead();
        try (Cursor c = samples.queryRange(0, Long.MAX_VALUE, new String[]{"wecr", "kasu"})) {
            assertTrue(c.moveToNext());
            // The recorded sample holds that difference: 4 − 1 = 3 MB in the first column and 2 −
            // 0 = 2 MB in the second.
            assertEquals(3 * MB, c.getLong(0));
            assertEquals(2 * MB, c.getLong(1));
        } finally {
            samples.close();
        }
        // The device's 4 + 2 = 6 MB of mobile traffic splits into 3 + 2 = 5 MB of roaming and 1 MB
        // of mobile.
        stop(service);
        // The period's roaming MB come from the recorded sample; the mobile MB are the rest.
        await("the period's figures", () -> saved(ROAMING + "C4ubrUgexApamefrApRufR", 5).getAsBoolean()
                && saved(MOBILE + "C4ubrUgexApamefrApRufR", 1).getAsBoolean());
    }

    @Test
    public void hourlyScanRecordsEachAppsTraffic() throws Exception {
        NetStatsShadows.usageAccess(true);
        int uid = app().getApplicationInfo().uid;
        NetStatsShadows.uid(ConnectivityManager.TYPE_MOBILE, uid, 3000, 1000);
        NetStatsShadows.uid(ConnectivityManager.TYPE_WIFI, uid, 2000, 500);
        ServiceController<ServiceData> service = startCounting();
        AppCounterStore apps = new AppCounterStore(app());
        // appRows joins every row, so matching a single "down/up" pair also means exactly one row
        // per table.
        await("the app's mobile and Wi-Fi rows", () -> appRows(apps, "AppsMobile", uid).equals("3000/1000")
                && appRows(apps, "AppsWifi", uid).equals("2000/500"));
        stop(service);
        long scanned = lastValueTime(apps, uid);
        // The first scan's time is kept and 5 ms pass, so the second scan's time can be strictly
        // later.
        Thread.sleep(5);
        TrafficStatsUpdater.startTrafficUpdate(app(), 0);
        await("the second scan", () -> lastValueTime(apps, uid) > scanned);
        // Unchanged uid traffic must leave each table with its single row and the same figures
        // after the second scan.
        assertEquals("3000/1000", appRows(apps, "AppsMobile", uid));
        assertEquals("2000/500", appRows(apps, "AppsWifi", uid));
    }

    /** The app's rows in a table, as "down/up" joined by commas. */
    private static String appRows(AppCounterStore apps, String table, int uid) {
        apps.openForRead();
        // Time 0 takes every row of the uid; the store is opened and closed here on each call.
        try (Cursor c = apps.queryAppSince(table, new String[]{"DO", "UP"}, uid, 0)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                rows.append(rows.length() > 0 ? "," : "").append(c.getLong(0)).append('/').append(c.getLong(1));
            }
            return rows.toString();
        } finally {
            apps.close();
        }
    }

    private static long lastValueTime(AppCounterStore apps, int uid) {
        apps.openForRead();
        try (Cursor c = apps.queryLastValueByApp(new String[]{"CT"}, uid)) {
            // Gives 0 when the app has no row yet.
            return c.moveToNext() ? c.getLong(0) : 0;
        } finally {
            apps.close();
        }
    }
}
