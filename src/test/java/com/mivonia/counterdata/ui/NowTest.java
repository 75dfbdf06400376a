/*
 * Robolectric tests for ActivityNow, which shows traffic counted since the screen opened and a
 * list of apps whose traffic grew. Each test starts the screen through open(), which sets the
 * device totals before setup so they become the starting point. The test then changes
 * ShadowTrafficStats or UidStats figures and waits for the screen to catch up. Every test tears
 * the activity down in a finally block, so a failed assertion still stops the screen.
 */
package com.mivonia.counterdata.ui;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivonia.counterdata.CountingDevice;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.activity.ActivityNow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidStats.class)
public class NowTest {

    /**
     * Totals are set before the activity is built, so a later total minus these is what the screen
     * shows; idling the main looper runs whatever setup posted.
     */
    private static ActivityController<ActivityNow> open() {
        ShadowTrafficStats.setTotalRxBytes(5000000);
        ShadowTrafficStats.setTotalTxBytes(400000);
        ActivityController<ActivityNow> controller = Robolectric.buildActivity(ActivityNow.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(ActivityNow activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void trafficSinceOpeningIsRefreshedUntilPaused() {
        ActivityController<ActivityNow> controller = open();
        ActivityNow activity = controller.get();
        try {
            // 5,012,345 minus the opening 5,000,000 gives 12,345 bytes, shown with a space as the
            // thousands separator; upload stays at zero because the sent total is unchanged.
            ShadowTrafficStats.setTotalRxBytes(5012345);
            CountingDevice.await("the screen", () -> text(activity, R.id.tvDownload).equals("12 345 [B]"));
            assertEquals("0 [B]", text(activity, R.id.tvUpload));

            shadowOf(activity).clickMenuItem(R.id.action_pause);
            ShadowTrafficStats.setTotalRxBytes(5020000);
            // For 2.5 s the looper is drained again and again while the received total is already
            // 20,000 above the start, so any refresh left running after pause would change the
            // figure.
            long end = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("12 345 [B]", text(activity, R.id.tvDownload));
            }

            // 5,020,000 minus 5,000,000 is 20,000: resuming keeps the baseline taken at opening
            // rather than counting from the paused value.
            shadowOf(activity).clickMenuItem(R.id.action_play);
            CountingDevice.await("the screen", () -> text(activity, R.id.tvDownload).equals("20 000 [B]"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** How often the list is refilled in 3.5 s: a scan a second refills it at most 4 times. */
    private static int refills(ActivityNow activity) throws InterruptedException {
        int count = 0;
        // A refill is counted only when the list holds a different adapter object than after the
        // previous task, so tasks are run one at a time to catch each swap.
        Object last = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        for (long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end; Thread.sleep(10)) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                Object now = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
                count += now != last ? 1 : 0;
                last = now;
            }
        }
        return count;
    }

    @Test
    public void aQuickRestartOrARebuiltViewKeepsOneScanASecond() throws Exception {
        ActivityController<ActivityNow> controller = open();
        ActivityNow activity = controller.get();
        try {
            // The first scan must have filled the list before the restart, and the 500 ms wait
            // places the restart partway through a scan interval.
            CountingDevice.await("the first scan", () -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
            Thread.sleep(500);
            // A restart that left the old refresh running beside a new one would refill the list
            // more than four times in the 3.5 s window.
            controller.pause().stop().restart().start().resume();
            assertTrue(refills(activity) <= 4);

            // The page is taken off and put back, as a pager does: its view is built again.
            Fragment page = activity.getFragmentManager().findFragmentById(R.id.viewpager);
            activity.getFragmentManager().beginTransaction().detach(page).commitNow();
            activity.getFragmentManager().beginTransaction().attach(page).commitNow();
            assertTrue(refills(activity) <= 4);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void appsGrowingSinceOpeningAreListedLargestFirstOnAnOlderDevice() {
        // Per-uid figures are set before the screen opens, so these are the starting points.
        UidStats.app("com.example.web", "Web", 10123, 3000, 1000);
        UidStats.app("com.example.maps", "Maps", 10124, 0, 0);
        UidStats.app("com.android.settings", "Settings", 1000, 0, 0);
        UidStats.olderDevice(() -> {
            ActivityController<ActivityNow> controller = open();
            ActivityNow activity = controller.get();
            try {
                // The heartbeat view turning invisible is waited for before the figures change.
                CountingDevice.await("the screen", () -> activity.findViewById(R.id.ivHeartBeat).getVisibility() == View.INVISIBLE);
                // Growth since opening: uid 10123 gains 500 and 100, uid 10124 gains 2,000, and
                // uid 1000 gains 9,000.
                UidStats.BYTES.put(10123, new long[]{3500, 1100});
                UidStats.BYTES.put(10124, new long[]{2000, 0});
                UidStats.BYTES.put(1000, new long[]{9000, 0});
                ListView list = activity.findViewById(android.R.id.list);
                // Two rows are expected: the uid 1000 entry is not listed even though it grew
                // most, and Maps with 2,000 comes before Web with 500 + 100 = 600.
                CountingDevice.await("the screen", () -> list.getAdapter().getCount() == 2);
                View first = list.getAdapter().getView(0, null, list);
                assertEquals("Maps", ((TextView) first.findViewById(R.id.tv1)).getText().toString());
                assertEquals("2 000 [B]", ((TextView) first.findViewById(R.id.tv2)).getText().toString());
                View second = list.getAdapter().getView(1, null, list);
                assertEquals("600 [B]", ((TextView) second.findViewById(R.id.tv2)).getText().toString());
            } finally {
                controller.pause().stop().destroy();
            }
        });
    }
}
