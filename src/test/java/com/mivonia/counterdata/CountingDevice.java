package com.mivonia.counterdata;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivonia.counterdata.service.ServiceData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The device the jobs run on: its traffic counters, the counting service and a bounded wait. */
public final class CountingDevice {

    public static final String MOBILE = "sWECatHAwruCrU3Eta8eth", ROAMING = "zAVun5dekePH84uDrEg4pU", WIFI = "raP5preprU3H2NUbruCHEp";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Sets the device's counters since boot. */
    public static void counters(int totalRx, int totalTx, int mobileRx, int mobileTx) {
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
    }

    /** Starts the counting service as Android does; the caller destroys it. */
    public static ServiceController<ServiceData> startCounting() {
        return Robolectric.buildService(ServiceData.class).create().startCommand(0, 1);
    }

    /** Destroys the service and waits for the save its onDestroy starts (it ends with the broadcast). */
    public static void stop(ServiceController<ServiceData> service) {
        int sent = broadcasts();
        service.destroy();
        await("the last save", () -> broadcasts() > sent);
    }

    public static int broadcasts() {
        while (true) {
            try {
                return (int) shadowOf(app()).getBroadcastIntents().stream()
                        .filter(i -> (app().getPackageName() + ".MSD").equals(i.getAction())).count();
            } catch (ConcurrentModificationException e) {
                // A save thread sent one while the list was read: read it again.
            }
        }
    }

    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Polls, running the main thread's work, until the condition holds; fails after 20 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static BooleanSupplier saved(String key, long value) {
        return () -> prefs().getLong(key, -1) == value;
    }
}
