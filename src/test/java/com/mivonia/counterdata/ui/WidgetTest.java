/*
 * Drives the 0401 home-screen widget three ways: through its configuration activity, through the
 * update broadcast to its provider, and through the counting service. Each test creates widgets
 * with the shadow AppWidgetManager. The widget id it returns becomes the suffix of that widget's
 * colour preferences, and the test reads the inflated widget views back with getViewFor. The Home
 * shadow, installed by the class's Config, makes partial updates land on those same views, so the
 * assertions see what the code last painted.
 */
package com.mivonia.counterdata.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivonia.counterdata.CountingDevice;
import com.mivonia.counterdata.R;
import com.mivonia.counterdata.service.ServiceData;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.ui.activity.ActivityMain;
import com.mivonia.counterdata.ui.activity.ActivityWidgetConfig0401;
import com.mivonia.counterdata.ui.widget.WidgetProvider0401;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Home.class)
public class WidgetTest {
    /** The home screen: a partial update applies over the widget's views as they stand. */
    @Implements(AppWidgetManager.class)
    public static class Home extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplying the RemoteViews onto the view from getViewFor changes only what this
            // update touches and keeps everything earlier updates set; widgetText and textColor
            // then read that same view.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * JUnit builds a new instance for each test, so these are fetched afresh from each test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static void bar(Activity activity, int id, int value) {
        ((SeekBar) activity.findViewById(id)).setProgress(value);
    }

    private static int textColor(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    private String widgetText(int widgetId, int id) {
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    @Test
    public void setupTintsThePreviewAndSavesTheColoursForItsWidget() {
        // createWidget returns the new widget id; the activity receives it through
        // EXTRA_APPWIDGET_ID and uses it as the suffix of the keys checked below.
        int id = shadowOf(manager).createWidget(WidgetProvider0401.class, R.layout.widget_0401);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityWidgetConfig0401 activity = Robolectric.buildActivity(ActivityWidgetConfig0401.class, intent).setup().get();

        bar(activity, R.id.sbRedText, 10);
        bar(activity, R.id.sbGreenText, 20);
        bar(activity, R.id.sbBlueText, 30);
        bar(activity, R.id.sbTransparencyText, 200);
        bar(activity, R.id.sbRedBackground, 40);
        bar(activity, R.id.sbGreenBackground, 50);
        bar(activity, R.id.sbBlueBackground, 60);
        bar(activity, R.id.sbTransparencyBackground, 255);
        View preview = activity.findViewById(R.id.widget);
        // The preview follows the bars at once: the text bars 10, 20 and 30 with transparency 200
        // give argb(200, 10, 20, 30) before anything is saved.
        assertEquals(Color.argb(200, 10, 20, 30), textColor(preview, R.id.tvQuotaValue));

        // Tapping the preview is what saves. It stores both colours under keys ending in this
        // widget's id, sets the enabled flag, and returns RESULT_OK with the id, which a configure
        // activity must do before the home screen adds the widget.
        preview.performClick();
        assertEquals(Color.argb(255, 40, 50, 60), prefs.getInt("widgetColorBackground." + id, 0));
        assertEquals(Color.argb(200, 10, 20, 30), prefs.getInt("widgetColorText." + id, 0));
        assertTrue(prefs.getBoolean("prefWidgetEnabled", false));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The saved colours reach the widget only through an alarm the setup leaves scheduled;
        // firing it and running the main looper's queued work lets the provider repaint the
        // home-screen view.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Color.argb(200, 10, 20, 30), textColor(shadowOf(manager).getViewFor(id), R.id.tvQuotaValue));
    }

    @Test
    public void updateBroadcastPaintsEachWidgetInItsColoursAndATapOpensMain() {
        // Two widgets of one provider, each with its own stored colours, show that the provider
        // looks up colours by widget id rather than sharing one pair.
        int[] ids = shadowOf(manager).createWidgets(WidgetProvider0401.class, R.layout.widget_0401, 2);
        prefs.edit().putInt("widgetColorBackground." + ids[0], Color.RED).putInt("widgetColorText." + ids[0], Color.GREEN)
                .putInt("widgetColorBackground." + ids[1], Color.BLUE).putInt("widgetColorText." + ids[1], Color.YELLOW).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider0401.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // Idling the main looper lets the provider's receiver run before the views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View first = shadowOf(manager).getViewFor(ids[0]);
        View second = shadowOf(manager).getViewFor(ids[1]);
        assertEquals(Color.GREEN, textColor(first, R.id.tvSpeedValue));
        assertEquals(Color.YELLOW, textColor(second, R.id.tvSpeedValue));

        // The tap handler sits on the widget root, so clicking it starts the main activity through
        // the application.
        first.findViewById(R.id.widget).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void countingServiceFillsTheWidgetWithItsFigures() throws Exception {
        // updatePeriodSettings runs first so that the period preferences the time figure is
        // compared with below exist.
        int id = shadowOf(manager).createWidget(WidgetProvider0401.class, R.layout.widget_0401);
        // As the first launch, the permission check (no usage access here), the plan screen and the
        // setup leave them.
        TrafficStatsUpdater.updatePeriodSettings(app, prefs, prefs.edit());
        prefs.edit().putBoolean("prefWidgetEnabled", true).putBoolean("wAg2SwUqUhapeqePr3tepr", false)
                .putLong("sWECatHAwruCrU3Eta8ethCRukuF2craprAnEMu3rA8a", 1000)
                .putLong("sWECatHAwruCrU3Eta8eth3RustARufReCRuzuTRa6h5", 300)
                .putInt("sWECatHAwruCrU3Eta8ethWrudaPu8uru8AQ7DRAfrUp", 30)
                .putLong("raP5preprU3H2NUbruCHEp3RustARufReCRuzuTRa6h5", 70)
                .putInt("widgetColorText." + id, Color.GREEN).commit();
        // The provider paints the widget; a full update would build it anew.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        // Unlike the previous test, this broadcast carries no id list; the widget created above
        // must still end up painted for the checks below to pass.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider0401.class));
        CountingDevice.counters(48 * 1024 * 1024, 4 * 1024 * 1024, 30000000, 3000000);
        ServiceController<ServiceData> service = CountingDevice.startCounting();
        // Waits until the service's first save sets "firstRunData" to false, so the counter change
        // that follows comes after that save.
        CountingDevice.await("the first save", () -> !prefs.getBoolean("firstRunData", true));
        // One second's 1.5 MB shows with its fraction, and counts as Wi-Fi: the mobile counters stand.
        CountingDevice.counters(48 * 1024 * 1024 + 1572864, 4 * 1024 * 1024, 30000000, 3000000);
        // Only the first counter grows, by 1572864 bytes, which is 1.5 × 1024 × 1024, so after one
        // second the speed reads "1.5" with "MB/s" as its unit.
        CountingDevice.await("1.5 MB/s", () -> widgetText(id, R.id.tvSpeedValue).equals("1.5"));
        assertEquals("MB/s", widgetText(id, R.id.tvSpeedUnit));
        // The remaining-days text is read back from the preference rather than fixed, because
        // updatePeriodSettings computed it at the start.
        assertEquals(Long.toString(prefs.getLong("pubPeriodDayRema", -1)), widgetText(id, R.id.tvTimeValue));
        assertEquals(app.getString(R.string.unit_days), widgetText(id, R.id.tvTimeUnit));
        // The mobile figure stays at the 300 stored above, and the quota shows the stored 30; the
        // new bytes leave both unchanged.
        assertEquals("300", widgetText(id, R.id.tvMobileValue));
        assertEquals("71", widgetText(id, R.id.tvWifiValue));
        assertEquals("30", widgetText(id, R.id.tvQuotaValue));
        // The green text colour stored for this id is still in place after the service's updates.
        assertEquals(Color.GREEN, textColor(shadowOf(manager).getViewFor(id), R.id.tvSpeedValue));
        CountingDevice.stop(service);
    }
}
