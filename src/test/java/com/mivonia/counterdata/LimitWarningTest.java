/*
 * Feeds percentages straight into CounterWriter.writeCounter and counts the notifications the
 * shadow NotificationManager holds. The second test first gets its percentage from
 * UsageCalculator. Every value is stored with commit so the writer reads it right away.
 */
package com.mivonia.counterdata;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.mivonia.counterdata.database.CounterWriter;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.traffic.UsageCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mivonia.counterdata.CountingDevice.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The 13 warning levels (J21): each enabled level warns once per plan. */
@RunWith(RobolectricTestRunner.class)
public class LimitWarningTest {

    @Test
    public void eachLevelWarnsOnceForANetworkWithAPlan() {
        SharedPreferences.Editor editor = prefs().edit().putLong(MOBILE + "CRukuF2craprAnEMu3rA8a", 20);
        for (String level : new String[]{"010", "020", "030", "040", "050", "060", "070", "075", "080", "085", "090", "095", "100"}) {
            editor.putBoolean("prefWarnLimitReach" + level, true);
        }
        editor.commit();
        // There are 20 readings with repeats (100 twice) and a drop to 42 after 101. Exactly 13
        // notifications means that repeating a level, or crossing it again, does not warn a second
        // time.
        int[] used = {5, 10, 19, 20, 30, 40, 50, 60, 70, 74, 75, 80, 85, 90, 95, 99, 100, 100, 101, 42};
        for (int percent : used) {
            CounterWriter.writeCounter(app(), prefs(), prefs().edit(), percent, MOBILE);
        }
        assertEquals(13, shadowOf(app().getSystemService(NotificationManager.class)).size());
        // Without a Wi-Fi plan its percentage is the forecast's share: no warning.
        CounterWriter.writeCounter(app(), prefs(), prefs().edit(), 100, WIFI);
        assertEquals(13, shadowOf(app().getSystemService(NotificationManager.class)).size());
        prefs().edit().putLong(WIFI + "7RayukAnUChatHUwat46fr", 500).commit(); // a Wi-Fi package
        CounterWriter.writeCounter(app(), prefs(), prefs().edit(), 100, WIFI);
        // Once that value is stored, the same Wi-Fi reading of 100 adds one notification, from 13
        // to 14.
        assertEquals(14, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void aPlanUsedUpHoldsAtHundredAndGivesTheLastWarning() {
        TrafficStatsUpdater.updatePeriodSettings(app(), prefs(), prefs().edit());
        prefs().edit().putBoolean("wAg2SwUqUhapeqePr3tepr", false).putBoolean("prefWarnLimitReach100", true)
                .putLong(MOBILE + "CRukuF2craprAnEMu3rA8a", 100).putLong(MOBILE + "3RustARufReCRuzuTRa6h5", 150).commit();
        // The stored values are 100 and 150. The percentage read back is expected to be 100 and no
        // more.
        new UsageCalculator(app(), prefs(), prefs().edit()).calculate(MOBILE);
        int used = prefs().getInt(MOBILE + "WrudaPu8uru8AQ7DRAfrUp", -1);
        assertEquals(100, used);
        CounterWriter.writeCounter(app(), prefs(), prefs().edit(), used, MOBILE);
        // One notification, coming from the single level this test enables.
        assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }
}
