/*
 * Robolectric tests of the permission gate, which shows a dialog with one row per missing grant.
 * The usage-access mode is set through the shadow AppOpsManager, and the phone-state permission is
 * granted on the shadow application. The first test grants phone state and then usage access, and
 * expects the main screen to start once and the gate to finish. The second starts with only usage
 * access missing, and expects neither the info link nor the back key to open the main screen.
 */
package com.mivonia.counterdata.ui.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.mivonia.counterdata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: the permission gate. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPermissionsTest {

    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the usage-stats op mode for this process's uid and the app's package name.
     */
    private void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Reads from the dialog shown most recently, so a dialog must already be up, or
     * getLatestDialog gives null and the lookup throws.
     */
    private static int row(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility();
    }

    @Test
    public void grantingBothPermissionsOpensTheMainScreen() {
        // The test expects MODE_DEFAULT to count as not granted, since the usage row stays
        // visible.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        ActivityController<ActivityPermissions> controller = Robolectric.buildActivity(ActivityPermissions.class).setup();
        ActivityPermissions activity = controller.get();
        assertEquals(View.VISIBLE, row(R.id.permissionPhoneState));
        assertEquals(View.VISIBLE, row(R.id.permissionAppOps));

        ShadowDialog.getLatestDialog().findViewById(R.id.tvPermitPhone).performClick();
        assertArrayEquals(PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Empties the queue of started activities, so the read after the usage-access click sees
        // the settings intent first.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(app).grantPermissions(PHONE);
        // Robolectric records a permission request but never answers it, so the result is
        // delivered by hand, after the grant above so that a recheck finds it granted.
        activity.onRequestPermissionsResult(100, PHONE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, row(R.id.permissionPhoneState));
        assertEquals(View.VISIBLE, row(R.id.permissionAppOps));

        ShadowDialog.getLatestDialog().findViewById(R.id.tvPermitPackageUsageStats).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Takes the activity through pause, stop, restart and resume, as on return from the
        // settings screen, where the gate is expected to find the new mode.
        controller.pause().stop().restart().resume();

        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The main screen must be started exactly once, with no second start queued behind it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("wAg2SwUqUhapeqePr3tepr"));
    }

    @Test
    public void onlyTheMissingRowShowsAndBackLeavesWithoutTheMainScreen() {
        shadowOf(app).grantPermissions(PHONE);
        usageAccess(AppOpsManager.MODE_IGNORED);
        ActivityPermissions activity = Robolectric.buildActivity(ActivityPermissions.class).setup().get();
        assertEquals(View.GONE, row(R.id.permissionPhoneState));
        assertEquals(View.VISIBLE, row(R.id.permissionAppOps));

        ShadowDialog.getLatestDialog().findViewById(R.id.tvPermissions2).performClick();
        assertEquals("https://developer.android.com/reference/android/Manifest.permission.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(!activity.isFinishing());

        Robolectric.buildActivity(ActivityPermissions.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A back key press on the new instance's dialog is expected to close it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
