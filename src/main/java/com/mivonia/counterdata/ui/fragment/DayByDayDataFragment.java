/*
 * Shows daily download, upload and total figures for one traffic type over a date range, with menu
 * items that step the range back or forward. onCreate reads the activity's views, its data type
 * and the stored period. onResume picks the table and calls reloadData, which clears the list,
 * runs loadData on a new thread and posts showData back to the UI thread. loadData turns each
 * database row into a formatted date and three figures, then adds a summary row. shiftPeriod moves
 * the range, updates the title and menu visibility, and reloads.
 */
package com.mivonia.counterdata.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.ui.activity.ActivityDayByDayData;
import com.mivonia.counterdata.ui.adapter.DailyDataAdapter;
import com.mivonia.counterdata.colors.ColorPrefs;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.usage.DataUsagePermission;
import com.mivonia.library.general.datetime.DateRangeHelper;
import com.mivonia.library.general.datetime.DateUtils;
import com.mivonia.library.general.rounding.FloatRounder;

import java.util.ArrayList;

public class DayByDayDataFragment extends Fragment {

    /**
     * Prefix for the error-log source name; loadData logs under tag plus ".PDFA".
     */
    private final String tag = "MFDBDD";

    /**
     * Step values passed to shiftPeriod and, on the anchored path, on to
     * DateRangeHelper.offsetRange.
     */
    private final int backStep = -1;
    private final int forwardStep = 1;

    /**
     * Net number of steps away from the period loaded at creation: each back step subtracts 1 and
     * each forward step adds 1. updateMenuItems uses it to bound the stepping.
     */
    private int monthOffset = 0;
    /**
     * Read once in initialise. 0 means none is stored, and shiftPeriod then computes ranges from
     * monthOffset and the start day instead.
     */
    private long anchorTime;
    // 1 = roaming, 2 = mobile, 3 = wifi
    private int type;

    /**
     * Millisecond bounds passed to queryBetween and shown in the title; loadPeriod sets them and
     * shiftPeriod replaces them.
     */
    private long periodStart;
    private long periodEnd;

    private View rootView;

    private Context context;
    private SharedPreferences prefs;

    private ProgressBar progressBar;
    private Toolbar toolbar;

    private MenuItem backItem;
    private MenuItem forwardItem;

    private TextView roamingView;
    private TextView mobileView;
    private TextView wifiView;

    private String tableName;
    /**
     * Running sums of the raw download and upload values across one load; reset at the start of
     * loadData.
     */
    private long totalRx;
    private long totalTx;
    private String[] dates;
    private String[] downloadsMb;
    private String[] uploadsMb;
    private String[] totalsMb;
    /**
     * Working list for one load; each entry holds the date, download, upload and total strings, in
     * that order.
     */
    private ArrayList<String[]> rows;

    /**
     * Called from onCreate, so the host must be an ActivityDayByDayData with progressBar, toolbar
     * and dataType already set. The starting type comes from the activity, not from preferences.
     */
    private void initialise() {
        ActivityDayByDayData activity = (ActivityDayByDayData)getActivity();

        context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        progressBar = activity.progressBar;
        toolbar = activity.toolbar;

        type = activity.dataType;

        anchorTime = prefs.getLong("keswebruJeJunEthUvecHU", 0);
    }

    private void loadPeriod() {
        // Load
        periodStart = prefs.getLong("pubPeriodFrommmm", DateUtils.todayMs());
        // Subtracting 1000 ms moves an end that falls exactly at a day's start back into the
        // previous day. With the default of today plus one day, the end becomes one second before
        // the next day, so today shows as the last day.
        periodEnd = prefs.getLong("pubPeriodToooooo", DateUtils.todayMs() + DateUtils.dayMs) - 1000;

        updateTitle();
    }

    /**
     * Called after every change of periodStart or periodEnd; both bounds are formatted by
     * DateUtils.formatDateDotted and joined with a hyphen.
     */
    private void updateTitle() {
        String from = DateUtils.formatDateDotted(periodStart);
        String to = DateUtils.formatDateDotted(periodEnd);

        ((ActivityDayByDayData)getActivity()).getSupportActionBar().setTitle(from + "-" + to);
    }

    /**
     * Forward stays hidden until at least one back step, so the range never moves past the stored
     * period. Back is hidden once monthOffset drops below -12: starting at 0, thirteen back steps
     * reach -13 and hide it. This relies on the items found in onCreateOptionsMenu.
     */
    private void updateMenuItems() {
        if (monthOffset < 0) {
            forwardItem.setVisible(true);
        } else {
            forwardItem.setVisible(false);
        }

        if (monthOffset < -12) {
            backItem.setVisible(false);
        } else {
            backItem.setVisible(true);
        }
    }

    /**
     * Only the selected type view keeps its type colour and the other two are greyed. A type
     * outside 1 to 3 leaves tableName unchanged.
     */
    private void updateTypeViews() {
        switch (type) {
            case 1:
                tableName = "tableRoaming";

                ColorPrefs.setTextViewColor(roamingView, ColorPrefs.getRoamColor(prefs));
                ColorPrefs.setTextViewColor(mobileView, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(wifiView, getResources().getColor(R.color.shape_background_black_090));
                break;

            case 2:
                tableName = "tableMobile";

                ColorPrefs.setTextViewColor(roamingView, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(mobileView, ColorPrefs.getMobileColor(prefs));
                ColorPrefs.setTextViewColor(wifiView, getResources().getColor(R.color.shape_background_black_090));
                break;

            case 3:
                tableName = "tableWifi";

                ColorPrefs.setTextViewColor(roamingView, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(mobileView, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(wifiView, ColorPrefs.getWifiColor(prefs));
                break;
        }
    }

    public static DayByDayDataFragment newInstance() {
        return new DayByDayDataFragment();
    }

    /**
     * Adds to the totals before formatting. Without the stats permission, values are divided by
     * 1024 twice and shown to one decimal, so 5242880 gives 5.0. With the permission, values are
     * formatted as they are, with no division.
     */
    private void addRow(String dateString, long download, long upload) {
        totalRx += download;
        totalTx += upload;

        if (!DataUsagePermission.isStatsGranted(prefs)) {
            String[] row = new String[]{
                    dateString,
                    FloatRounder.toFixedString(download / 1024f / 1024f, 1),
                    FloatRounder.toFixedString(upload / 1024f / 1024f, 1),
                    FloatRounder.toFixedString((upload + download) / 1024f / 1024f, 1)
            };
            rows.add(row);
        } else {
            String[] row = new String[]{
                    dateString,
                    FloatRounder.toFixedString(download, 1),
                    FloatRounder.toFixedString(upload, 1),
                    FloatRounder.toFixedString(upload + download, 1)
            };
            rows.add(row);
        }
    }

    private void enableViews() {
        roamingView.setEnabled(true);
        mobileView.setEnabled(true);
        wifiView.setEnabled(true);
    }

    private void disableViews() {
        roamingView.setEnabled(false);
        mobileView.setEnabled(false);
        wifiView.setEnabled(false);
    }

    /**
     * Must run on the UI thread: it touches views, and the Handler made here binds to that
     * thread's looper so showData runs there. Only the type views are disabled during the load.
     */
    private void reloadData() {
        // Turn on progress bar
        progressBar.setVisibility(View.VISIBLE);
        disableViews();

        clearData();

        final Handler handler = new Handler();
        new Thread(new Runnable() {

            public void run() {
                loadData();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showData();
                        enableViews();

                        // Turn off progress bar
                        progressBar.setVisibility(View.GONE);
                        toolbar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }




    /**
     * Runs on a worker thread, one load at a time: a step taken while a load runs waits for it,
     * and showData waits for a load still filling the fields. Errors are logged, and the arrays
     * keep the empty values from clearData.
     */
    private synchronized void loadData() {
        try {
            totalRx = 0;
            totalTx = 0;
            rows = new ArrayList<String[]>();
            
            // Database
            PackageCounterStore store = new PackageCounterStore(getActivity());
            store.openForRead();
            // The reads below depend on this order: 0 year, 1 month, 2 day, 3 "DO" as download, 4
            // "UP" as upload.
            String[] columns = new String[] {"YY", "MM", "DD", "DO", "UP"};
            Cursor dbCursor = store.queryBetween(tableName, columns, periodStart, periodEnd);
            while (dbCursor.moveToNext()) {
                String year = dbCursor.getString(0);
                String month = dbCursor.getString(1);
                String day = dbCursor.getString(2);
                long download = dbCursor.getLong(3);
                long upload = dbCursor.getLong(4);
                // A one-character month or day gets a leading zero, giving two-digit day and month
                // followed by the year as stored.
                if (month.length() == 1) {
                    month = "0" + month;
                }
                if (day.length() == 1) {
                    day = "0" + day;
                }

                String dateString = day + "." + month + "." + year;
                addRow(dateString, download, upload);
            }

            // Summary row with the totals
            if (totalRx + totalTx > 0) {
                addRow("", totalRx, totalTx);
            }

            dbCursor.close();
            store.close();




            ArrayList<String> datesList = new ArrayList<String>();
            ArrayList<String> downloadsList = new ArrayList<String>();
            ArrayList<String> uploadsList = new ArrayList<String>();
            ArrayList<String> totalsList = new ArrayList<String>();

            for (String[] row : rows) {
                datesList.add(row[0]);
                downloadsList.add(row[1]);
                uploadsList.add(row[2]);
                totalsList.add(row[3]);
            }

            dates = datesList.toArray(new String[datesList.size()]);
            downloadsMb = downloadsList.toArray(new String[downloadsList.size()]);
            uploadsMb = uploadsList.toArray(new String[uploadsList.size()]);
            totalsMb = totalsList.toArray(new String[totalsList.size()]);
        } catch (Exception ex) {
            ErrorLogger.logError(getActivity(), tag + ".PDFA", ex.toString());
        }
    }

    /**
     * Synchronized on the same monitor as loadData, so it waits for a load still filling the
     * arrays, then builds a new DailyDataAdapter from them.
     */
    private synchronized void showData() {
        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        DailyDataAdapter adapter = new DailyDataAdapter(
                getActivity(),
                R.layout.item_daybyday_data,
                dates,
                downloadsMb,
                uploadsMb,
                totalsMb
        );
        list.setAdapter(adapter);
    }

    /**
     * Empties the list at once, so old days don't stay visible for a new type or range while
     * loading.
     */
    private void clearData() {
        dates = new String[0];
        downloadsMb = new String[0];
        uploadsMb = new String[0];
        totalsMb = new String[0];

        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        DailyDataAdapter adapter = new DailyDataAdapter(
                getActivity(),
                R.layout.item_daybyday_data,
                dates,
                downloadsMb,
                uploadsMb,
                totalsMb
        );
        list.setAdapter(adapter);
    }

    private void bindViews(View rootView) {
        roamingView = (TextView) rootView.findViewById(R.id.tvRoaming);
        mobileView = (TextView) rootView.findViewById(R.id.tvMobile);
        wifiView = (TextView) rootView.findViewById(R.id.tvWifi);
        roamingView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = 1;
                updateTypeViews();
                reloadData();
            }
        });
        mobileView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = 2;
                updateTypeViews();
                reloadData();
            }
        });
        wifiView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                type = 3;
                updateTypeViews();
                reloadData();
            }
        });
    }

    /**
     * monthOffset changes before the range is computed, because rangesAroundToday uses the new
     * value; with an anchor, offsetRange gets the step and the current bounds instead. The
     * returned array is read as start at 0 and end at 1. Title and menu update at once; the data
     * follows through reloadData.
     */
    private void shiftPeriod(int step) {
        if (step == backStep) {
            monthOffset = monthOffset - 1;
        } else {
            monthOffset = monthOffset + 1;
        }

        long[] range;

        // Step relative to the stored anchor if there is one, else by month offset and start day
        DateRangeHelper dateRanges = new DateRangeHelper();
        if (anchorTime != 0) {
            range = dateRanges.offsetRange(step, periodStart, periodEnd, anchorTime);
        } else {
            // Day the period starts on, read from preferences with a default of 1.
            int startDay = prefs.getInt("pubPeriodDayOfMo", 1);
            range = dateRanges.rangesAroundToday(monthOffset, startDay);
        }

        periodStart = range[0];
        periodEnd = range[1];

        // Update view
        updateMenuItems();
        updateTitle();

        reloadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_daybyday_data, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        initialise();
        // loadPeriod needs prefs from initialise, and it sets the title through the activity's
        // support action bar.
        loadPeriod();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_daybydaydata, menu);

        backItem = menu.findItem(R.id.menuItemBack);
        forwardItem = menu.findItem(R.id.menuItemForward);
        // Hidden at first to match monthOffset 0; after the first step, updateMenuItems decides.
        forwardItem.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.menuItemBack:
                shiftPeriod(backStep);
                break;

            case R.id.menuItemForward:
                shiftPeriod(forwardStep);
                break;

            default:
                // Items not handled here fall through to the default handling.
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * Reloads on each resume with the current type and range; updateTypeViews comes first because
     * loadData reads tableName.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateTypeViews();

        reloadData();
    }

}
