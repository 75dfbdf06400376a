/*
 * Robolectric tests of the launcher activity, with ShadowTrafficStats deciding whether the device
 * counts traffic. A positive byte total leads to the permission gate and a stored month-long
 * period. A total of -1, the TrafficStats value for no support, leads to a dialog that the button
 * or the back key closes, finishing the activity without starting another.
 */
package com.mivonia.counterdata.ui.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.mivonia.counterdata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void firstLaunchSetsTheMonthPeriodOnceThenOpensThePermissionGate() {
        ShadowTrafficStats.setTotalRxBytes(1000);
        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();

        assertEquals(ActivityPermissions.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Calendar month = Calendar.getInstance();
        // The expected start is the first of this month at 00:00:00.000, so a run on the 17th
        // expects the 1st at midnight. Adding one month gives the end, and December rolls over
        // into January of the next year.
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        month.set(Calendar.MILLISECOND, 0);
        assertEquals(month.getTimeInMillis(), prefs.getLong("pubPeriodFrommmm", 0));
        month.add(Calendar.MONTH, 1);
        assertEquals(month.getTimeInMillis(), prefs.getLong("pubPeriodToooooo", 0));

        // The planted value of 5 must survive a second launch, so the test expects the period to
        // be written only when it is absent.
        prefs.edit().putLong("pubPeriodFrommmm", 5).commit();
        Robolectric.buildActivity(ActivityStart.class).setup();
        assertEquals(5, prefs.getLong("pubPeriodFrommmm", 0));
    }

    @Test
    public void unsupportedDeviceGetsADialogWhoseButtonOrBackCloses() {
        ShadowTrafficStats.setTotalRxBytes(-1);
        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.findViewById(R.id.tv2).performClick();
        assertTrue(activity.isFinishing());

        // A new instance is used so that the back key is tried on a dialog that has not yet been
        // closed.
        ActivityStart second = Robolectric.buildActivity(ActivityStart.class).setup().get();
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
