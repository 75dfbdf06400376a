/*
 * Lists saved data packages, each a size in MB with a start and end date and a roaming or mobile
 * flag, and lets the user add, edit or delete them. loadPackages rebuilds the list from
 * PackageCounterStore and tags each row view with its database id, so the context menu can pass
 * that id to showEditDialog or to a delete. The edit dialog keeps its views, values and validity
 * flags in static fields, which the static DatePickerFragment also writes; each new dialog
 * overwrites the references of the one before. updateSaveVisibility shows Save only when a size
 * parses and the start precedes the end, and Save replaces an edited row with a new one before
 * reloading the list.
 */
package com.mivonia.counterdata.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.library.general.datetime.DateUtils;

import java.util.Calendar;

public class PackageFragment extends Fragment {
    /**
     * Prefix of ErrorLogger tags, e.g. "MFP.LP" for a failure while loading the list.
     */
    private final String logTag = "MFP";

    // UI
    private View rootView;
    private TextView addRoamingButton;
    private TextView addMobileButton;
    private LinearLayout listContainer;

    /**
     * Static so DatePickerFragment, a static nested class, and the static updateSaveVisibility can
     * reach the open dialog's views and values; showEditDialog reassigns the views for each
     * dialog.
     */
    private static EditText mbInput;
    /**
     * Last size parsed from mbInput, saved as the package's MB.
     */
    private static int mbValue;
    private static boolean mbValid = false;
    private static EditText fromInput;
    /**
     * Start of the from day in ms, computed by updateSaveVisibility from the three parts below and
     * saved as the package start.
     */
    private static long fromMs;
    private static int fromYear;
    /**
     * Month is 1-based here, e.g. the picker's month index 2 is stored as 3.
     */
    private static int fromMonth;
    private static int fromDay;
    private static boolean fromValid = false;
    private static EditText toInput;
    /**
     * End of the to day in ms, computed by updateSaveVisibility and saved as the package end.
     */
    private static long toMs;
    private static int toYear;
    private static int toMonth;
    private static int toDay;
    private static boolean toValid = false;

    private static TextView saveButton;

    /**
     * Whether Save stores the package as roaming: set by the add button pressed or from the loaded
     * row's flag.
     */
    private static boolean roaming;
    /**
     * Tells onDateSet which field the picked date fills; the clicked field sets it just before the
     * picker opens.
     */
    private static boolean pickingFrom;

    static public PackageFragment newInstance() {
        return new PackageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_package, container, false);
        initButtons();
        loadPackages();
        return rootView;
    }

    /**
     * Both buttons open an empty dialog (rowId 0) and differ only in the roaming flag they set
     * beforehand.
     */
    private void initButtons(){
        try {
            addRoamingButton = (TextView) rootView.findViewById(R.id.tvAddRoaming);
            addRoamingButton.setText(getString(R.string.add) + " " + getString(R.string.title_roaming));
            addRoamingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    roaming = true;
                    showEditDialog(0);
                }
            });

            addMobileButton = (TextView) rootView.findViewById(R.id.tvAddMobile);
            addMobileButton.setText(getString(R.string.add) + " " + getString(R.string.title_mobile));
            addMobileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    roaming = false;
                    showEditDialog(0);
                }
            });

            listContainer = (LinearLayout) rootView.findViewById(R.id.parent);

        } catch (Exception e) {
            ErrorLogger.logError(getActivity(), logTag + ".I", e.toString());
        }
    }

    /**
     * Rebuilds the whole list from the store on every call, so it runs after each save and each
     * delete.
     */
    private void loadPackages() {
        try {
            // Load Packages from database
            listContainer.removeAllViews();
            PackageCounterStore packageDb = new PackageCounterStore(getActivity());
            packageDb.openForRead();
            // The column order fixes the indexes read below: 0 id, 1 size, 2 start ms, 3 end ms, 4
            // roaming flag.
            String[] columns = new String[]{"_id", "PS", "PF", "PT", "PR"};
            Cursor packageCursor = packageDb.queryPackages(columns);
            while (packageCursor.moveToNext()) {
                View packageView = LayoutInflater.from(getActivity()).inflate(R.layout.item_package, null);
                listContainer.addView(packageView);

                TextView titleView = (TextView) packageView.findViewById(R.id.tvPackageTitle);
                TextView detailsView = (TextView) packageView.findViewById(R.id.tvPackageValue);
                TextView fromView = (TextView) packageView.findViewById(R.id.tvFromValue);
                TextView toView = (TextView) packageView.findViewById(R.id.tvToValue);

                int id = packageCursor.getInt(0);
                // Size read with getInt and widened to a long.
                long mb = packageCursor.getInt(1);
                long from = packageCursor.getLong(2);
                long to = packageCursor.getLong(3);
                // Shadows the static roaming field and holds only this row's flag.
                int roaming = packageCursor.getInt(4);

                // A long-press opens the menu built in onCreateContextMenu, which reads the row id
                // stored as this view's id just below.
                registerForContextMenu(packageView);

                // Set Id
                packageView.setId(id);

                // Set title
                if (roaming == 1)
                    titleView.setText(getString(R.string.title_roaming) + " " + getString(R.string.menu_package));
                else
                    titleView.setText(getString(R.string.title_mobile) + " " + getString(R.string.menu_package));

                // Set Values
                detailsView.setText(mb + " MB");
                // Dates are shown in dotted form via DateUtils.
                fromView.setText(DateUtils.formatDateDotted( from));
                toView.setText(DateUtils.formatDateDotted(to));

                // Add Space
                View spaceView = LayoutInflater.from(getActivity()).inflate(R.layout.item_space, null);
                // A spacer follows each row; removeAllViews clears it with the rest on the next
                // load.
                listContainer.addView(spaceView);
            }
            packageCursor.close();
            packageDb.close();

        } catch (Exception e) {
            ErrorLogger.logError(getActivity(), logTag + ".LP", e.toString());
        }
    }

    /**
     * The picked date goes to whichever field pickingFrom selects.
     */
    private void showDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "datePicker");
    }

    /**
     * Opens at today's date each time, not at the date already in the field.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if(pickingFrom) {
                fromInput.setText(day + "." + Integer.toString(month + 1) + "." + year);
                fromYear = year;
                fromMonth = month + 1;
                fromDay = day;
                fromValid = true;
                updateSaveVisibility();
            }else{

                toInput.setText(day + "." + Integer.toString(month + 1) + "." + year);
                toYear = year;
                toMonth = month + 1;
                toDay = day;
                toValid = true;
                updateSaveVisibility();
            }
        }
    }

    /**
     * Needs all three flags plus non-empty size text. fromMs and toMs are computed here and Save
     * reads them, so Save uses the values of the last check. Since the end is pushed to its day's
     * last second, equal from and to days still pass fromMs < toMs, while a to day before the from
     * day hides Save.
     */
    private static void updateSaveVisibility(){
        if (mbValid && fromValid && toValid &&  mbInput.length() > 0) {
            fromMs = DateUtils.dateToMs(fromYear, fromMonth, fromDay);
            toMs = DateUtils.dateToMs(toYear, toMonth, toDay) + DateUtils.dayMs-1000;  //Add full day(23:59:59)

            if(fromMs < toMs)
                saveButton.setVisibility(View.VISIBLE);
            else
                saveButton.setVisibility(View.INVISIBLE);
        }else{
            saveButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * rowId 0 opens an empty dialog for a new package; any other id loads that row, and Save
     * replaces it.
     */
    private void showEditDialog(final int rowId) {
        try {
            // Each dialog starts invalid, whatever the previous dialog left in the shared state.
            mbValid = fromValid = toValid = false;
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_package);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();

            mbInput = (EditText) dialog.findViewById(R.id.tvPackageValue);
            // Runs after every edit, including the setText when an existing row is loaded.
            mbInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {
                        if (s.length() > 0) {
                            // Non-numeric or out-of-range input throws here. The error is logged,
                            // and the size counts as invalid, hiding Save, until it parses again.
                            mbValue = Integer.parseInt(mbInput.getText().toString());
                            mbValid = true;
                            updateSaveVisibility();
                        }else{
                            mbValid = false;
                            updateSaveVisibility();
                        }
                    }catch (Exception e) {
                        ErrorLogger.logError(getContext(), logTag + ".AEP", e.toString());
                        mbValid = false;
                        updateSaveVisibility();
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // Tapping opens the picker; pickingFrom routes the chosen date to this field.
            fromInput = (EditText) dialog.findViewById(R.id.tvFromValue);
            fromInput.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pickingFrom = true;
                    showDatePicker();
                }
            });

            toInput = (EditText) dialog.findViewById(R.id.tvToValue);
            toInput.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pickingFrom = false;
                    showDatePicker();
                }
            });

            // Starts as the layout defines it; updateSaveVisibility then shows or hides it after
            // each input change.
            saveButton = (TextView) dialog.findViewById(R.id.tvSave);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PackageCounterStore packageDb = new PackageCounterStore(getActivity());
                    packageDb.openForWrite();
                    // An edited package is stored as a new row in place of its old one.
                    if (rowId != 0) packageDb.deletePackage(rowId);
                    // The roaming flag is stored as 1 or 0.
                    int roamingFlag = 0;
                    if(roaming) roamingFlag = 1;
                    // fromMs and toMs come from the last updateSaveVisibility pass, which ran when
                    // Save became visible.
                    packageDb.insertPackage(mbValue, fromMs, toMs, roamingFlag);
                    packageDb.close();
                    // Closing and then reloading makes the saved row appear in the list.
                    dialog.cancel();
                    loadPackages();
                }
            });

            // Load existing package
            if (rowId != 0) {
                PackageCounterStore packageDb = new PackageCounterStore(getActivity());
                packageDb.openForRead();
                String[] columns = new String[]{"_id", "PS", "PF", "PT", "PR"};
                Cursor counterCursor = packageDb.queryPackageById(columns, rowId);

                // If no row matches, the fields stay empty and Save stays hidden.
                if (counterCursor.moveToNext()) {
                    int mb = counterCursor.getInt(1);
                    long from_ms = counterCursor.getLong(2);
                    long to_ms = counterCursor.getLong(3);
                    int roamingFlag = counterCursor.getInt(4);

                    roaming = false;
                    if (roamingFlag != 0)
                        roaming = true;

                    // This setText fires the watcher while fromValid and toValid are still false,
                    // so Save stays hidden until the check below.
                    mbInput.setText( Integer.toString(mb));
                    mbInput.setSelection(mbInput.getText().length());
                    fromInput.setText(DateUtils.formatDateDotted(from_ms));
                    toInput.setText(DateUtils.formatDateDotted(to_ms));
                    // Save stores the loaded dates unless others are picked.
                    String[] fromParts = DateUtils.dateParts(from_ms);
                    String[] toParts = DateUtils.dateParts(to_ms);
                    // dateParts gives year, month and day as strings, read in that order here.
                    fromYear = Integer.parseInt(fromParts[0]);
                    fromMonth = Integer.parseInt(fromParts[1]);
                    fromDay = Integer.parseInt(fromParts[2]);
                    toYear = Integer.parseInt(toParts[0]);
                    toMonth = Integer.parseInt(toParts[1]);
                    toDay = Integer.parseInt(toParts[2]);

                    // All inputs now hold loaded values, so this check runs on the stored dates
                    // and size.
                    mbValid = true;
                    fromValid = true;
                    toValid = true;
                    updateSaveVisibility();
                }
                counterCursor.close();
                packageDb.close();
            }

        } catch (Exception e) {
            ErrorLogger.logError(getActivity(), logTag + ".AP", e.toString());
        }
    }

    /**
     * The group id picks the action (1 edit, 2 delete) and the item id carries the row id, both
     * set in onCreateContextMenu; every item returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get item details
        int rowId = item.getItemId();
        int menuId = item.getGroupId();

        switch (menuId) {
            case 1:
                showEditDialog(rowId);
                break;
            case 2:
                PackageCounterStore packageDb = new PackageCounterStore(getActivity());
                packageDb.openForWrite();
                // Deletes the row, then reloads so its view disappears.
                packageDb.deletePackage(rowId);
                packageDb.close();
                loadPackages();
                break;
        }

        return true;
    }

    /**
     * The item id is the long-pressed view's id, which loadPackages set to the row id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int rowId = v.getId();
        menu.add(1, rowId, 1, getString(R.string.menu_edit));
        menu.add(2, rowId, 2, getString(R.string.menu_delete));
    }
}
