/*
 * Drives the app's broadcast receivers, the alarms they set and the copying of legacy preference
 * values under Robolectric. receive() matches a broadcast against the manifest and calls each
 * matching receiver directly. It then hands over to started(), which runs pending main-looper work
 * and drains the queue of started services. Because that queue is drained on each call, each
 * receive() in a test reports only the services started since the previous one. alarms() reduces
 * the scheduled alarms to sorted "target/minutes" strings, so they compare with a fixed list.
 */
package com.mivonia.counterdata;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.mivonia.counterdata.service.ServiceApps;
import com.mivonia.counterdata.service.ServiceData;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.ui.widget.WidgetProvider0401;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.mivonia.counterdata.CountingDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receivers, alarms and the preference migration (J25-J27), through the broadcasts the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Delivers the broadcast to each receiver the manifest names for it, as Android does (Robolectric's
     * own delivery drops the manifest's data scheme, so it would miss MyReceiverReplace).
     */
    private static List<String> receive(Intent broadcast) throws Exception {
        // The intent's action and its data URI are matched against each receiver's intent filters.
        // Each matching class is created by reflection through its no-argument constructor and
        // gets the same intent.
        for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app(), broadcast);
        }
        return started();
    }

    private static List<String> started() {
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<>();
        // getNextStartedService removes the intent it returns, so the loop empties the queue in
        // start order and a later call begins with nothing.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getShortClassName());
        }
        return started;
    }

    private static Intent replaced(String packageName) {
        // The "package:" URI carries the name, so the broadcast can match a filter with that data
        // scheme. Passing another package's name checks that only the app's own replacement starts
        // anything.
        return new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", packageName, null));
    }

    /** Where each scheduled alarm leads, with its repeat interval in minutes. */
    private static List<String> alarms() {
        // Integer division gives whole minutes, so a 15-minute repeat reads "/15" and a one-shot
        // alarm with interval 0 reads "/0". Sorting makes the list independent of the order in
        // which the alarms were set.
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .map(a -> shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName()
                        + "/" + a.getIntervalMs() / 60000).sorted().collect(Collectors.toList());
    }

    @Test
    public void eachReceiverStartsItsServices() throws Exception {
        List<String> both = Arrays.asList(".service.ServiceApps", ".service.ServiceData");
        assertEquals(both, receive(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals(both, receive(replaced(app().getPackageName())));
        assertEquals(Arrays.asList(), receive(replaced("com.example.other")));
        // Shutdown is expected to start the two services in the opposite order to boot.
        assertEquals(Arrays.asList(".service.ServiceData", ".service.ServiceApps"), receive(new Intent(Intent.ACTION_SHUTDOWN)));
        assertEquals(both, receive(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)));
        assertEquals(Arrays.asList(".service.ServiceData"), receive(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        assertEquals(both, receive(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void bootSetsTheServiceAlarmsAndResetCancelsThem() throws Exception {
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot sets two 15-minute repeating alarms for the services and one alarm with no repeat
        // interval for the widget.
        assertEquals(Arrays.asList(".service.ServiceApps/15", ".service.ServiceData/15", ".ui.widget.WidgetProvider0401/0"), alarms());
        ShadowAlarmManager alarmManager = shadowOf(app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            // Only the repeating alarms are fired; their pending intents start the two services
            // that started() then collects.
            if (alarm.getIntervalMs() > 0) {
                alarmManager.fireAlarm(alarm);
            }
        }
        assertEquals(Arrays.asList(".service.ServiceApps", ".service.ServiceData"), started());

        TrafficStatsUpdater.resetStatistics(app(), prefs().edit());
        // The reset clears the counters after cancelling; its restart of the alarms waits for the main thread.
        for (long end = System.currentTimeMillis() + 20000; !prefs().getBoolean("firstRunData", false)
                && System.currentTimeMillis() < end; ) {
            // The loop polls from the test thread for up to 20 seconds without idling the main
            // looper, so the alarm restart waiting there has not run when the next line checks.
            Thread.sleep(10);
        }
        assertEquals("cancelled", Arrays.asList(".ui.widget.WidgetProvider0401/0"), alarms());
        await("alarms set again", () -> alarms().size() == 3);
    }

    @Test
    public void migrationCopiesTheLegacyLimitsOnce() throws Exception {
        prefs().edit().putLong("pubMobiLimiPerio", 500).putLong("pubRoamLimiPerio", 100).putLong("pubMobiUsedInit", 7).commit();
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The legacy 500 and 100 land under the mobile- and roaming-prefixed keys, and the 7 under
        // a second mobile-prefixed key.
        assertEquals(500, prefs().getLong(MOBILE + "CRukuF2craprAnEMu3rA8a", -1));
        assertEquals(100, prefs().getLong(ROAMING + "CRukuF2craprAnEMu3rA8a", -1));
        assertEquals(7, prefs().getLong(MOBILE + "3RustARufReCRuzuTRa6h5", -1));
        prefs().edit().putLong(MOBILE + "CRukuF2craprAnEMu3rA8a", 700).commit();
        // A later replacement of the app must keep the user's 700 rather than copy the legacy 500
        // again.
        receive(replaced(app().getPackageName()));
        assertEquals(700, prefs().getLong(MOBILE + "CRukuF2craprAnEMu3rA8a", -1));
    }

    @Test
    public void bootWithoutLegacyKeysKeepsThePlanTheUserSet() throws Exception {
        // Only the new key is set, so there is nothing legacy to copy and the 500 must survive
        // boot.
        prefs().edit().putLong(MOBILE + "CRukuF2craprAnEMu3rA8a", 500).commit();
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(500, prefs().getLong(MOBILE + "CRukuF2craprAnEMu3rA8a", -1));
    }
}
