/*
 * Robolectric tests for the data package screen and for how stored packages feed the usage
 * figures. The helpers share state: open() builds ActivityPackage and records the screen and its
 * fragment view in fields. dialog() and pick() then drive the add, edit and delete dialogs through
 * Robolectric's latest-dialog tracking. The last test skips the screen, writes packages straight
 * into PackageCounterStore and reads what UsageCalculator stores in the shared preferences.
 */
package com.mivonia.counterdata.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.traffic.UsageCalculator;
import com.mivonia.counterdata.ui.activity.ActivityPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8, J13: data packages. */
@RunWith(RobolectricTestRunner.class)
public class PackageTest {

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Clicking the date field opens a DatePickerDialog, which becomes the latest dialog; Calendar
     * months and updateDate both count from zero, so the month passes through unchanged. Idling
     * afterwards lets the chosen date reach the package dialog.
     */
    private static void pick(Dialog dialog, int field, Calendar date) {
        dialog.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The long suffix on the last factor matters: 30 * 24 * 3600 is 2,592,000, and times 1000
     * gives 2,592,000,000, past the int maximum of 2,147,483,647.
     */
    private static final long DAYS_30 = 30 * 24 * 3600 * 1000L;
    private ActivityController<ActivityPackage> screen;
    private View page;

    private LinearLayout open() {
        // The flag is written before the activity is built so the screen reads it during setup.
        prefs.edit().putBoolean("wAg2SwUqUhapeqePr3tepr", false).commit();
        screen = Robolectric.buildActivity(ActivityPackage.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment view is kept in page so tests can reach the Add buttons as well as the rows
        // container.
        page = screen.get().getFragmentManager().getFragments().get(0).getView();
        return page.findViewById(R.id.parent);
    }

    /**
     * Unlike a midnight value, this keeps the current time of day and only moves the date.
     */
    private static Calendar day(int shift) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, shift);
        return date;
    }

    /** Opens the dialog with Add (addId) or a row's context menu (row, item), fills what is given and saves. */
    private static Dialog dialog(View add, View row, int item, String mb, Calendar from, Calendar to) {
        // In the tests below, context menu item 0 edits a row and item 1 deletes it; a delete acts
        // without a save click.
        if (row == null) {
            add.performClick();
        } else {
            row.performLongClick();
            shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fields left null are not touched, so an edit keeps the stored size or dates; callers
        // press tvSave on the returned dialog when saving.
        if (mb != null) ((EditText) dialog.findViewById(R.id.tvPackageValue)).setText(mb);
        if (from != null) pick(dialog, R.id.tvFromValue, from);
        if (to != null) pick(dialog, R.id.tvToValue, to);
        return dialog;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addEditAndDeleteAMobilePackageAndLeavingCountsIt() {
        LinearLayout list = open();
        View addMobile = page.findViewById(R.id.tvAddMobile);
        // A 500 MB package running from tomorrow to 31 days ahead; the shown dates are kept so the
        // test can check that a later edit leaves them alone.
        dialog(addMobile, null, 0, "500", day(1), day(31)).findViewById(R.id.tvSave).performClick();
        assertEquals("Mobile Package", text(list.getChildAt(0), R.id.tvPackageTitle));
        assertEquals("500 MB", text(list.getChildAt(0), R.id.tvPackageValue));
        String dates = text(list.getChildAt(0), R.id.tvFromValue) + text(list.getChildAt(0), R.id.tvToValue);

        // Editing only the size to 800 keeps both dates, and the container then holds two
        // children.
        dialog(null, list.getChildAt(0), 0, "800", null, null).findViewById(R.id.tvSave).performClick();
        assertEquals(2, list.getChildCount());
        assertEquals("800 MB", text(list.getChildAt(0), R.id.tvPackageValue));
        assertEquals(dates, text(list.getChildAt(0), R.id.tvFromValue) + text(list.getChildAt(0), R.id.tvToValue));

        // Pausing the screen stores the 800 MB figure in preferences under that key.
        screen.pause();
        assertEquals(800, prefs.getLong("sWECatHAwruCrU3Eta8eth7RayukAnUChatHUwat46fr", -1));
        screen.resume();
        // Item 1 removes the row straight from the menu, leaving the container empty.
        dialog(null, list.getChildAt(0), 1, null, null, null);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void eachDialogKeepsToItsOwnSizeAndDates() {
        LinearLayout list = open();
        dialog(page.findViewById(R.id.tvAddRoaming), null, 0, "100", day(2), day(9)).findViewById(R.id.tvSave).performClick();
        String roamingDates = text(list.getChildAt(0), R.id.tvFromValue) + text(list.getChildAt(0), R.id.tvToValue);
        Dialog add = dialog(page.findViewById(R.id.tvAddMobile), null, 0, "200", null, null);
        // Save stays hidden while the new mobile dialog has a size but no dates.
        assertEquals(View.INVISIBLE, add.findViewById(R.id.tvSave).getVisibility());
        pick(add, R.id.tvFromValue, day(20));
        pick(add, R.id.tvToValue, day(40));
        add.findViewById(R.id.tvSave).performClick();

        // After the row at index 2 is edited to 150 MB, row 0 is the roaming package with its
        // first dates, so dates picked in the mobile dialog did not carry over to it.
        dialog(null, list.getChildAt(2), 0, "150", null, null).findViewById(R.id.tvSave).performClick();
        assertEquals("Roaming Package", text(list.getChildAt(0), R.id.tvPackageTitle));
        assertEquals("150 MB", text(list.getChildAt(0), R.id.tvPackageValue));
        assertEquals(roamingDates, text(list.getChildAt(0), R.id.tvFromValue) + text(list.getChildAt(0), R.id.tvToValue));
    }

    @Test
    public void onlyPackagesStartedInThePeriodAndStillRunningAddToThePlan() {
        prefs.edit().putBoolean("wAg2SwUqUhapeqePr3tepr", false).commit();
        // The period bounds are computed first so packages can be placed before and inside the
        // period start.
        TrafficStatsUpdater.updatePeriodSettings(RuntimeEnvironment.getApplication(), prefs, prefs.edit());
        long from = prefs.getLong("pubPeriodFrommmm", 0);
        long now = System.currentTimeMillis();
        PackageCounterStore store = new PackageCounterStore(RuntimeEnvironment.getApplication());
        store.openForWrite();
        // Of the packages with last argument 0, only the 300 MB one counts: the 40 MB one began 30
        // days before the period start and the 20 MB one ended a minute ago.
        store.insertPackage(300, day(1).getTimeInMillis(), now + DAYS_30, 0);
        store.insertPackage(40, from - DAYS_30, now + DAYS_30, 0);
        store.insertPackage(20, from + 1000, now - 60000, 0);
        // The 50 MB package with last argument 1 is counted separately, giving 50 for the first
        // type, 300 for the second and 0 for the third.
        store.insertPackage(50, day(1).getTimeInMillis(), now + DAYS_30, 1);
        store.close();
        UsageCalculator calculator = new UsageCalculator(RuntimeEnvironment.getApplication(), prefs, prefs.edit());
        long[] expected = {50, 300, 0};
        String[] types = {"zAVun5dekePH84uDrEg4pU", "sWECatHAwruCrU3Eta8eth", "raP5preprU3H2NUbruCHEp"};
        for (int i = 0; i < 3; i++) {
            calculator.calculate(types[i]);
            assertEquals(types[i], expected[i], prefs.getLong(types[i] + "7RayukAnUChatHUwat46fr", -1));
        }
    }
}
