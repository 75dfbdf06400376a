/*
 * Walks the app's screens in a loop. It first puts the same byte counters into CountingDevice and
 * NetStatsShadows so the two sources agree. Each pass then builds the activity named by the
 * current intent, runs the services it started, lets the main looper idle, and prints and saves
 * the screen and any showing dialog. It then takes the next activity that screen started. The
 * services map is shared across passes, so a service started again gets another start command on
 * its existing instance, and every held service is destroyed once the walk ends.
 */
package com.mivonia.counterdata;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivonia.counterdata.service.ServiceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. It gives the device traffic counters (-Drx, -Dtx, -DmobileRx,
 * -DmobileTx) and the phone's network statistics from the same counters, grants phone state and
 * usage access only with -Dgrant=true, starts the launcher activity through the launcher intent
 * and follows each activity started, running the services it starts, printing its name and texts
 * and saving a PNG of each screen (and of a dialog over it) under target/screens/. It asserts nothing.
 * Run: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {NetStatsShadows.Services.class, NetStatsShadows.Manager.class,
        NetStatsShadows.Details.class, NetStatsShadows.Bucket.class})
public class Launcher {

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number, so a plain run uses 50,000,000 received and 5,000,000 sent.
        int rx = Integer.getInteger("rx", 50000000), tx = Integer.getInteger("tx", 5000000);
        int mobileRx = Integer.getInteger("mobileRx", 30000000), mobileTx = Integer.getInteger("mobileTx", 3000000);
        CountingDevice.counters(rx, tx, mobileRx, mobileTx);
        NetStatsShadows.device(ConnectivityManager.TYPE_MOBILE, mobileRx, mobileTx);
        // Wi-Fi gets the part of the totals that is not mobile: with the defaults, 50,000,000 -
        // 30,000,000 = 20,000,000 received and 5,000,000 - 3,000,000 = 2,000,000 sent, so mobile
        // plus Wi-Fi equals the device totals.
        NetStatsShadows.device(ConnectivityManager.TYPE_WIFI, rx - mobileRx, tx - mobileTx);
        boolean grant = Boolean.getBoolean("grant");
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        }
        // Called even without the grant, so the mode is set to MODE_DEFAULT and every statistics
        // query throws SecurityException.
        NetStatsShadows.usageAccess(grant);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        int screen = 0;
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        // An intent with no component, such as an implicit view intent, cannot be turned into a
        // class here and ends the walk, as does having no next activity.
        while (intent != null && intent.getComponent() != null) {
            // asSubclass throws ClassCastException if the named component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs before the texts are read, so the screen has already received the counting
            // service's first save when it is printed.
            runStartedServices(services);
            // Runs any work still posted to the main thread, so views updated by that work show
            // their new state.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            System.out.println("== " + type.getSimpleName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The counter grows before use, so screens are numbered from 1. The dialog file reuses
            // the same number, so 1-Name.png and 1-Name-dialog.png sort together.
            save(root, new File(screens, (++screen) + "-" + type.getSimpleName() + ".png"));
            // This is the latest dialog of the whole run. Only one that is still showing is
            // captured.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                root = dialog.getWindow().getDecorView();
                System.out.println("   (dialog)");
                printTexts(root);
                save(root, new File(screens, screen + "-" + type.getSimpleName() + "-dialog.png"));
            }
            // The first activity the current screen started, or null if it started none.
            intent = shadowOf(activity).getNextStartedActivity();
            // A component in another package ends the walk after it is printed.
            if (intent != null && intent.getComponent() != null
                    && !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                System.out.println("-> leaves the app: " + intent);
                intent = null;
            }
        }
        // Each service is destroyed once, including the counting service. No wait follows, unlike
        // CountingDevice.stop.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /**
     * Runs the services the app started, as Android does, and waits for the counting service's first save
     * to be delivered: a receiver registered after the screen's own hears it only once the screen has.
     */
    private static void runStartedServices(Map<String, ServiceController<? extends Service>> services) throws Exception {
        // Counts the deliveries to the late receiver. The listener runs on another object, so a
        // holder is used instead of a local int.
        AtomicInteger heard = new AtomicInteger();
        BroadcastReceiver afterScreen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.incrementAndGet();
            }
        };
        // The action is the package name plus ".MSD", the same action CountingDevice.broadcasts
        // counts.
        RuntimeEnvironment.getApplication().registerReceiver(afterScreen,
                new IntentFilter(RuntimeEnvironment.getApplication().getPackageName() + ".MSD"));
        boolean counting = false;
        // Each getNextStartedService call removes one intent from the queue, so the loop empties
        // it.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Intents without a component are skipped because they name no class to build.
            if (started.getComponent() == null) {
                continue; // an outside service
            }
            String name = started.getComponent().getClassName();
            // Once any started intent names ServiceData, this stays true for the rest of the loop.
            counting |= name.equals(ServiceData.class.getName());
            if (services.containsKey(name)) {
                // An already running service gets the new intent and another onStartCommand. Its
                // start id is the map size plus one, so with 2 services held it is 3.
                services.get(name).withIntent(started).startCommand(0, services.size() + 1);
            } else {
                // A new service is built with the started intent, created, and started with start
                // id 1.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().startCommand(0, 1));
            }
        }
        if (counting) {
            // Waits until the late receiver has heard at least one save. CountingDevice.await
            // fails the test after 20 s.
            CountingDevice.await("the counting service's save", () -> heard.get() > 0);
        }
        // Unregistered so receivers from earlier screens do not pile up on the application.
        RuntimeEnvironment.getApplication().unregisterReceiver(afterScreen);
    }

    // Walks the tree depth first. An INVISIBLE or GONE view hides its whole subtree. Every
    // non-empty TextView, buttons included since they extend TextView, prints its text indented
    // three spaces.
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // Both sides are at least 1 pixel, because Bitmap.createBitmap throws for a zero size,
        // which a view that was never laid out would report.
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
