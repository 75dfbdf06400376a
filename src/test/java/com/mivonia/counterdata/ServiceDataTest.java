/*
 * Tests the counting service while usage access is refused, so its figures come from the device
 * counters set through counters(). Each test seeds preferences, sets the counters and starts the
 * service. It then changes the counters and waits for the preference, database row or notification
 * that the service derives from the difference. priorRun() writes the totals an earlier run would
 * have saved. Its argument decides whether a day rollover is due when the service starts. The
 * @Before step runs ahead of every test, so none of them takes the usage-access path.
 */
package com.mivonia.counterdata;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.database.TrafficDatabase;
import com.mivonia.counterdata.service.ServiceData;
import com.mivonia.counterdata.ui.widget.WidgetProvider0401;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Calendar;

import static com.mivonia.counterdata.CountingDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The counting service (J19-J22) without usage access: device counters from TrafficStats. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDataTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void noUsageAccess() {
        // What DataUsagePermission stores when the device refuses usage access.
        prefs().edit().putBoolean("wAg2SwUqUhapeqePr3tepr", false).commit();
    }

    /**
     * Returns a new Calendar at local midnight today; callers shift it, so each call must build a
     * fresh instance.
     */
    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String[] date(Calendar day) {
        // Calendar months start at 0, hence the +1. The three strings are year, month and day in
        // the form the stores' date queries take.
        return new String[]{"" + day.get(Calendar.YEAR), "" + (day.get(Calendar.MONTH) + 1), "" + day.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * Adds up the first column over all rows and closes the cursor; an empty result gives 0.
     */
    private static long sum(Cursor rows) {
        long sum = 0;
        while (rows.moveToNext()) {
            sum += rows.getLong(0);
        }
        rows.close();
        return sum;
    }

    /** What a run earlier today (or, with newDay at today's start, yesterday) left: 5 MB counted, 3 MB of it mobile. */
    private static void priorRun(long newDay) {
        // firstRunData false marks a save as already done, the state the other tests wait for
        // after a service's first save. A newDay of tomorrow's midnight leaves no rollover due,
        // while today's midnight makes one due at once.
        prefs().edit().putBoolean("firstRunData", false).putBoolean("swabehuJu5tace4re8utad", true)
                .putLong("newDayInMs", newDay)
                .putLong("FedReBAmutRevuf2Thes", 1_000_000).putLong("tHAkuyukE2wewrE6r3de", 6_000_000)
                .putLong("wa7h2f2drAteqUxe4Uqu", 500_000).putLong("yezazazuwrE7wec8ABrA", 3_500_000)
                .putLong("5p5chahabraxuzex8Daq", 500_000).putLong("C6phewRAThenuphAbEJa", 500_000)
                .putLong("sexUg6x4pedaswejabab", 5_000_000).putLong("haCu6rupechuVuxUCrEd", 3_000_000)
                .commit();
    }

    @Test
    public void countingSavesTheDaySplitAndBroadcasts() throws Exception {
        counters(5_000_000, 500_000, 3_000_000, 300_000);
        ServiceController<ServiceData> service = startCounting();
        // The first save follows the first sample, whose counters only set the base; they add
        // nothing to the sums.
        await("first save", () -> !prefs().getBoolean("firstRunData", true));
        counters(7_000_000, 600_000, 4_500_000, 350_000);
        // Between the two samples the four counters rise by 2,000,000, 100,000, 1,500,000 and
        // 50,000. Mobile is 1,500,000 + 50,000 = 1,550,000, and Wi-Fi is the rest of the
        // 2,100,000, that is 550,000.
        await("the day's mobile bytes", saved("savedMobiSum", 1_550_000));
        assertEquals(550_000, prefs().getLong("savedWifiSum", -1));
        String[] today = date(today());
        PackageCounterStore days = new PackageCounterStore(app());
        days.openForRead();
        // The DO column of today's mobile rows must sum to the 1,500,000 rise of the third counter
        // alone, without the 50,000 of the fourth.
        await("today's mobile row", () -> sum(days.queryByDate("tableMobile", new String[]{"DO"}, today[0], today[1], today[2])) == 1_500_000);
        days.close();
        // 1,550,000 bytes are 1 whole MB of 1,048,576 bytes for the period.
        await("the period's mobile MB", saved(MOBILE + "C4ubrUgexApamefrApRufR", 1));
        assertTrue(broadcasts() > 0);
        stop(service);
        // Today's mobile bytes per network type (all on type 0, unknown) hold only what the service saw;
        // a sample's share reaches them by the next save, at the latest the one the service ends with.
        TrafficDatabase types = new TrafficDatabase(app());
        types.openReadable();
        await("today's mobile bytes per type", () -> sum(types.queryByDate("meSpE8uW", new String[]{"DO"}, today[0], today[1], today[2])) == 1_500_000);
        types.close();
    }

    @Test
    public void roamingFromTheStartCountsAsRoaming() throws Exception {
        ShadowTelephonyManager phone = shadowOf(app().getSystemService(TelephonyManager.class));
        phone.setIsNetworkRoaming(true);
        // The service state is set after the flag, so whatever reads roaming on a service-state
        // change sees the new value.
        phone.setServiceState(new ServiceState());
        counters(2_000_000, 0, 1_000_000, 0);
        ServiceController<ServiceData> service = startCounting();
        await("first save", () -> !prefs().getBoolean("firstRunData", true));
        counters(3_500_000, 0, 2_000_000, 0);
        // With roaming from the start, the 1,000,000 mobile rise all counts as roaming, leaving 0
        // for mobile and 500,000 of the 1,500,000 total for Wi-Fi.
        await("the day's roaming bytes", saved("savedRoamSum", 1_000_000));
        assertEquals(0, prefs().getLong("savedMobiSum", -1));
        assertEquals(500_000, prefs().getLong("savedWifiSum", -1));
        stop(service);
    }

    @Test
    public void enteringAndLeavingRoamingKeepsTheSessionOnce() throws Exception {
        priorRun(today().getTimeInMillis() + DAY);
        ShadowTelephonyManager phone = shadowOf(app().getSystemService(TelephonyManager.class));
        phone.setIsNetworkRoaming(true);
        phone.setServiceState(new ServiceState());
        counters(6_000_000, 0, 3_500_000, 0);
        ServiceController<ServiceData> service = startCounting();
        await("first save", saved("bRAdrA7ed7eSwuswEwre", 5_000_000));
        phone.setIsNetworkRoaming(false);
        phone.setServiceState(new ServiceState());
        // A forced redraw follows a sample; the second one's sample began after roaming ended.
        for (int start = 2; start <= 3; start++) {
            // The shown notification is kept so its replacement can be detected by identity; each
            // start command gets a new start id.
            Notification shown = notification(1111);
            service.startCommand(0, start);
            await("a redraw", () -> notification(1111) != shown);
        }
        stop(service);
        // The counters never change while roaming starts and ends, so no bytes may be added: the
        // earlier 5,000,000 and 3,000,000 must come out as they went in.
        assertEquals(5_000_000, prefs().getLong("bRAdrA7ed7eSwuswEwre", -1));
        assertEquals(3_000_000, prefs().getLong("savedMobiSum", -1));
    }

    @Test
    public void dayRolloverStartsANewDay() throws Exception {
        // With the rollover due at once, the service meets a new day on start; the row inserted
        // below is dated yesterday.
        priorRun(today().getTimeInMillis());
        Calendar yesterday = today();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String[] date = date(yesterday);
        PackageCounterStore days = new PackageCounterStore(app());
        days.openForWrite();
        days.insertDailyTraffic("tableMobile", yesterday.getTimeInMillis() + 1000, date[0], date[1], date[2], 3_000_000, 0);
        days.close();
        counters(6_000_000, 0, 3_500_000, 0);
        ServiceController<ServiceData> service = startCounting();
        // The rollover moves the next rollover time on to tomorrow's midnight.
        await("next rollover", saved("newDayInMs", today().getTimeInMillis() + DAY));
        counters(7_000_000, 0, 4_500_000, 0);
        // The new day holds only the later 1,000,000 mobile rise; priorRun's 3,000,000 mobile
        // bytes are no longer in the day's sum.
        await("the new day's mobile bytes", saved("savedMobiSum", 1_000_000));
        // The two ".1" keys together hold the 3,000,000 bytes of the row inserted for yesterday.
        assertEquals(3_000_000, prefs().getLong("MOBILE.UPLOAD.1", 0) + prefs().getLong("MOBILE.DOWNLOAD.1", 0));
        stop(service);
    }

    @Test
    public void rebootKeepsWhatWasCounted() throws Exception {
        priorRun(today().getTimeInMillis() + DAY);
        // Counters far below the earlier ones, as after a reboot, must not lower the day's
        // figures; the first save keeps the 3,000,000 mobile bytes.
        counters(400_000, 0, 200_000, 0);
        ServiceController<ServiceData> service = startCounting();
        await("first save", saved("bRAdrA7ed7eSwuswEwre", 5_000_000));
        assertEquals(3_000_000, prefs().getLong("savedMobiSum", -1));
        counters(1_900_000, 0, 1_200_000, 0);
        // The rises of 1,500,000 in total and 1,000,000 on mobile add to the kept sums. That gives
        // 3,000,000 + 1,000,000 = 4,000,000 mobile and (5,000,000 − 3,000,000) + 500,000 =
        // 2,500,000 Wi-Fi.
        await("the day's mobile bytes", saved("savedMobiSum", 4_000_000));
        assertEquals(2_500_000, prefs().getLong("savedWifiSum", -1));
        stop(service);
    }

    @Test
    public void usageNotificationFollowsTheSettings() throws Exception {
        prefs().edit().putInt("prefNotificShows", 3).commit();
        counters(1_000_000, 0, 0, 0);
        ServiceController<ServiceData> service = startCounting();
        await("first save", () -> !prefs().getBoolean("firstRunData", true));
        counters(1_005_000, 0, 0, 0);
        // The 5,000-byte rise of the first counter between samples is expected to show the 4 KB/s
        // icon.
        await("speed icon of 4 KB/s", () -> notification(1111) != null
                && notification(1111).getSmallIcon().getResId() == R.drawable.counterdata_speed_kb_004);
        prefs().edit().putBoolean("prefNotificEnabled", false).commit();
        // After the setting is switched off, a new start command is expected to remove
        // notification 1111.
        service.startCommand(0, 2);
        await("cancelled", () -> notification(1111) == null);
        stop(service);
    }

    @Test
    public void aNetworkTypeBeyondTheSlotsStillCountsAndNotifies() throws Exception {
        prefs().edit().putInt("prefNotificShows", 3).commit();
        // NR is a type beyond the per-type slots, yet it must still be stored, counted and shown
        // with the speed icon.
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        counters(1_000_000, 0, 500_000, 0);
        ServiceController<ServiceData> service = startCounting();
        // The Wi-Fi state broadcast is sent after the service has started, so the type can be read
        // and stored while the service runs.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        await("5G stored and the first save", () -> prefs().getInt("statusNetwork", 0) == TelephonyManager.NETWORK_TYPE_NR
                && !prefs().getBoolean("firstRunData", true));
        counters(1_005_000, 0, 505_000, 0);
        await("speed icon of 4 KB/s", () -> notification(1111) != null
                && notification(1111).getSmallIcon().getResId() == R.drawable.counterdata_speed_kb_004);
        stop(service);
    }

    @Test
    public void theSaveThatStoresALevelWarnsAndShowsIt() throws Exception {
        // 3 MB (2 whole MB) counted earlier today against a 4 MB plan, level 50 ticked; no traffic
        // now, so the service saves once, after its first sample.
        priorRun(today().getTimeInMillis() + DAY);
        prefs().edit().putBoolean("prefWarnLimitReach050", true).putLong(MOBILE + "CRukuF2craprAnEMu3rA8a", 4).commit();
        counters(6_000_000, 0, 3_500_000, 0);
        ServiceController<ServiceData> service = startCounting();
        await("limit notification", () -> notification(2001) != null);
        // The level is stored as 50 under a mobile-prefixed key; the warning text names the share
        // and the mobile plan.
        assertEquals(50, prefs().getInt(MOBILE + "WrudaPu8uru8AQ7DRAfrUp", -1));
        assertEquals(app().getString(R.string.fragment_used) + " 50% " + app().getString(R.string.of) + " "
                        + app().getString(R.string.title_mobile).toLowerCase() + " " + app().getString(R.string.menu_plan).toLowerCase() + ".",
                notification(2001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The usage notification's title must end with the same share.
        await("the usage notification's 50 %", () -> notification(1111).extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(" 50%"));
        stop(service);
    }

    @Test
    public void networkTypeNotificationWhileTheScreenIsOn() throws Exception {
        // The network status setting turns on notification 1113.
        prefs().edit().putBoolean("prefNetworkStatus", true).commit();
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        counters(1_000_000, 0, 0, 0);
        ServiceController<ServiceData> service = startCounting();
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        await("network type notification", () -> notification(1113) != null);
        Notification shown = notification(1113);
        // LTE shows as "4G (LTE)" under its own icon, in the status category.
        assertEquals("4G (LTE)", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_network_4g_lte, shown.getSmallIcon().getResId());
        assertEquals(Notification.CATEGORY_STATUS, shown.category);
        // A newer type (GSM) shows under the unknown type's icon.
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        await("the GSM notification", () -> "UNKNOWN".equals(notification(1113).extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
        assertEquals(R.drawable.ic_network_xg, notification(1113).getSmallIcon().getResId());
        // Turning the screen off must remove the network type notification.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await("cancelled with the screen off", () -> notification(1113) == null);
        stop(service);
    }
}
