/*
 * Robolectric test of ActivitySettings. Each control writes its preference at once, settings
 * changes start ServiceData, and the network status switch posts and removes a notification. A
 * rebuilt screen then shows the stored choices. The page() helper idles the main looper before
 * reading the first fragment's view.
 */
package com.mivonia.counterdata.ui;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.service.ServiceData;
import com.mivonia.counterdata.ui.activity.ActivitySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8, J14: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static View page(ActivityController<ActivitySettings> settings) {
        shadowOf(Looper.getMainLooper()).idle();
        return settings.get().getFragmentManager().getFragments().get(0).getView();
    }

    private static boolean checked(View page, int id) {
        return ((CompoundButton) page.findViewById(id)).isChecked();
    }

    @Test
    public void controlsAreStoredShownAgainAndDriveTheServiceAndNetworkNotification() {
        prefs.edit().putBoolean("wAg2SwUqUhapeqePr3tepr", false).commit();
        ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class).setup();
        View page = page(settings);
        // By default the status notification is on and the oval shape is chosen.
        assertTrue(checked(page, R.id.checkBoxNotificationStatus) && checked(page, R.id.radioIconShapeOval));
        // One click each: the checkbox turns the notification off, the radios pick rectangle
        // (stored as 2), icon option 3 and speed (stored as 3), and the checkBoxWarn080 box is
        // checked.
        for (int id : new int[]{R.id.checkBoxNotificationStatus, R.id.radioIconShapeRectangle,
                R.id.radioButtonShowIcon3, R.id.radioButtonShowSpeed, R.id.checkBoxWarn080}) {
            page.findViewById(id).performClick();
        }
        assertFalse(prefs.getBoolean("prefNotificEnabled", true));
        assertEquals(2, prefs.getInt("prefNotificShape", 0));
        assertEquals(3, prefs.getInt("prefNotificPersistV2", 0));
        assertEquals(3, prefs.getInt("prefNotificShows", 0));
        // Checking the 080 warning leaves the 085 warning off.
        assertTrue(prefs.getBoolean("prefWarnLimitReach080", false) && !prefs.getBoolean("prefWarnLimitReach085", true));
        // A settings change starts ServiceData.
        assertEquals(ServiceData.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Each click toggles the preference and, with it, notification 1113: posted when on and
        // removed when off.
        page.findViewById(R.id.checkboxNetworkStatus).performClick();
        assertTrue(prefs.getBoolean("prefNetworkStatus", false));
        assertNotNull(notifications.getNotification(1113));
        page.findViewById(R.id.checkboxNetworkStatus).performClick();
        assertFalse(prefs.getBoolean("prefNetworkStatus", true));
        assertNull(notifications.getNotification(1113));

        // Started services are cleared first, which shows that destroying the screen starts
        // ServiceData again.
        shadowOf(app).clearStartedServices();
        settings.pause().stop().destroy();
        assertEquals(ServiceData.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A fresh screen reads the stored preferences back: each clicked control shows its new
        // state, while network status, toggled twice, and the untouched 085 warning stay off.
        page = page(Robolectric.buildActivity(ActivitySettings.class).setup());
        assertFalse(checked(page, R.id.checkBoxNotificationStatus) || checked(page, R.id.radioIconShapeOval));
        assertTrue(checked(page, R.id.radioIconShapeRectangle) && checked(page, R.id.radioButtonShowIcon3));
        assertTrue(checked(page, R.id.radioButtonShowSpeed) && checked(page, R.id.checkBoxWarn080));
        assertFalse(checked(page, R.id.checkboxNetworkStatus) || checked(page, R.id.checkBoxWarn085));
    }
}
