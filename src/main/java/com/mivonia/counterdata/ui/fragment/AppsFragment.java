/*
 * Lists per-app data usage for one traffic type (roaming, mobile or wifi), counted either since
 * today or since the start of the stored period. onResume colours the selector views, picks the
 * table and calls reloadData. reloadData empties the list, runs loadData on a new thread, then
 * posts showData back through a Handler to the thread that created it. loadData sums each uid's
 * upload and download bytes from the store, drops protected packages and small totals, sorts the
 * rows and fills the parallel arrays that showData hands to AppsAdapter. The chosen period and
 * type live in shared preferences: onCreate reads them and onPause writes them.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.constants.SystemPackages;
import com.mivonia.counterdata.database.AppCounterStore;
import com.mivonia.counterdata.ui.activity.ActivityApps;
import com.mivonia.counterdata.ui.adapter.AppsAdapter;
import com.mivonia.counterdata.colors.ColorPrefs;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.sort.RowComparators;
import com.mivonia.library.general.datetime.DateUtils;
import com.mivonia.library.general.rounding.FloatRounder;

import java.util.ArrayList;
import java.util.Collections;

public class AppsFragment extends Fragment {

    /**
     * Prefix for the error-log source name; loadData logs under tag plus ".PDFA".
     */
    private final String tag = "MFA";

    /**
     * Used when no "prefAppsPeriod" or "prefAppsType" value is stored: 2 and 2 mean since period
     * start and mobile traffic, per the codes on the fields below.
     */
    private final int defaultPeriod = 2;
    private final int defaultType = 2;

    private View rootView;

    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private ProgressBar progressBar;
    private Toolbar toolbar;

    private TextView todayView;
    private TextView periodView;
    private TextView roamingView;
    private TextView mobileView;
    private TextView wifiView;

    // 1 = since today, 2 = since period start
    private int periodType;
    // 1 = roaming, 2 = mobile, 3 = wifi
    private int typeCode;
    /**
     * Set by updateTableViews from typeCode and read by loadData as the table to query, so it has
     * to be set before any load starts.
     */
    private String tableName;

    /**
     * names, subtitles and the three MB arrays are parallel: index i in each describes the same
     * app, in the sorted order of rows. loadData replaces all five together at its end.
     */
    private String[] names;
    private String[] subtitles;

    private String[] downloadsMb;
    private String[] uploadsMb;
    private String[] totalsMb;

    /**
     * Sum of the rounded per-app totals kept by addRow; reset at the start of each loadData and
     * passed to AppsAdapter along with the rows.
     */
    private float totalMb;
    /**
     * Working list for one load; each entry holds name, subtitle, download MB, upload MB and total
     * MB, in that order, as addRow builds it.
     */
    private ArrayList<String[]> rows;

    /**
     * Called from onCreate, so the host must be an ActivityApps whose progressBar and toolbar
     * fields are already set; the fragment drives those activity views rather than its own.
     */
    private void initialise() {
        ActivityApps activity = (ActivityApps)getActivity();

        context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A separate editor is kept so savePreferences can fill and apply it on each pause.
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        progressBar = activity.progressBar;
        toolbar = activity.toolbar;

        // Restores the last chosen period and type, falling back to the defaults of 2 and 2.
        periodType = prefs.getInt("prefAppsPeriod", defaultPeriod);
        typeCode = prefs.getInt("prefAppsType", defaultType);
    }

    private void savePreferences() {
        prefsEditor.putInt("prefAppsPeriod", periodType);
        prefsEditor.putInt("prefAppsType", typeCode);
        // apply writes asynchronously, so onPause does not wait on storage.
        prefsEditor.apply();
    }

    /**
     * The first switch paints both period views in the current type's colour; the second then
     * greys the unselected one, so it must run after the first. With typeCode 3 and periodType 1,
     * todayView ends in the wifi colour and periodView in the grey background colour. Any other
     * periodType leaves both views coloured.
     */
    private void updatePeriodViews() {
        switch (typeCode) {
            case 1:
                ColorPrefs.setTextViewColor(todayView, ColorPrefs.getRoamColor(prefs));
                ColorPrefs.setTextViewColor(periodView, ColorPrefs.getRoamColor(prefs));
                break;

            case 2:
                ColorPrefs.setTextViewColor(todayView, ColorPrefs.getMobileColor(prefs));
                ColorPrefs.setTextViewColor(periodView, ColorPrefs.getMobileColor(prefs));
                break;

            case 3:
                ColorPrefs.setTextViewColor(todayView, ColorPrefs.getWifiColor(prefs));
                ColorPrefs.setTextViewColor(periodView, ColorPrefs.getWifiColor(prefs));
                break;
        }

        switch (periodType) {
            case 1:
                ColorPrefs.setTextViewColor(periodView, getResources().getColor(R.color.shape_background_black_090));
                break;

            case 2:
                ColorPrefs.setTextViewColor(todayView, getResources().getColor(R.color.shape_background_black_090));
                break;
        }
    }

    /**
     * Keeps the table choice and the highlighted type view in step: only the selected view gets
     * its type colour and the other two are greyed. A typeCode outside 1 to 3 leaves tableName as
     * it was.
     */
    private void updateTableViews() {
        switch (typeCode) {
            case 1:
                tableName = "AppsRoaming";

                ColorPrefs.setTextViewColor(roamingView, ColorPrefs.getRoamColor(prefs));
                ColorPrefs.setTextViewColor(mobileView, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(wifiView, getResources().getColor(R.color.shape_background_black_090));
                break;

            case 2:
                tableName = "AppsMobile";

                ColorPrefs.setTextViewColor(roamingView, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(mobileView, ColorPrefs.getMobileColor(prefs));
                ColorPrefs.setTextViewColor(wifiView, getResources().getColor(R.color.shape_background_black_090));
                break;

            case 3:
                tableName = "AppsWifi";

                ColorPrefs.setTextViewColor(roamingView, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(mobileView, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(wifiView, ColorPrefs.getWifiColor(prefs));
                break;
        }
    }

    private void enableViews() {
        todayView.setEnabled(true);
        periodView.setEnabled(true);

        roamingView.setEnabled(true);
        mobileView.setEnabled(true);
        wifiView.setEnabled(true);
    }

    public static AppsFragment newInstance() {
        return new AppsFragment();
    }

    /**
     * Converts bytes to MB by dividing by 1024 twice, rounds the total to three decimals and skips
     * the app if that rounds to zero. For 60000 upload and 40000 download bytes, the total is
     * 100000 / 1048576 ≈ 0.0954, kept as about 0.095.
     */
    private void addRow(String name, String subtitle, long uploadBytes, long downloadBytes) {
        float totalMbThis = FloatRounder.roundFloat((downloadBytes + uploadBytes) / 1024f / 1024f, 3);
        if (totalMbThis > 0) {
            String[] row = new String[]{
                    name,
                    subtitle,
                    FloatRounder.toFixedString(downloadBytes / 1024f / 1024f, 3),
                    FloatRounder.toFixedString(uploadBytes / 1024f / 1024f, 3),
                    Float.toString(totalMbThis)
            };
            rows.add(row);

            // Adds the rounded value, so totalMb matches the sum of the shown totals rather than
            // the raw bytes.
            totalMb += totalMbThis;
        }
    }

    private void disableViews() {
        todayView.setEnabled(false);
        periodView.setEnabled(false);

        roamingView.setEnabled(false);
        mobileView.setEnabled(false);
        wifiView.setEnabled(false);
    }

    /**
     * Must be called on the UI thread: it touches views directly, and the Handler created here
     * binds to the calling thread's looper, which is where showData later runs. Disabling the
     * selectors first stops period or type changes mid-load. clearData shows an empty list until
     * the new data arrives.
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
     * Returns the colour for the current typeCode, or 0 when typeCode is outside 1 to 3.
     */
    private int getTypeColor() {
        int typeColor = 0;
        switch (typeCode) {
            case 1:
                typeColor = ColorPrefs.getRoamColor(prefs);
                break;
            case 2:
                typeColor = ColorPrefs.getMobileColor(prefs);
                break;
            case 3:
                typeColor = ColorPrefs.getWifiColor(prefs);
                break;
        }
        return typeColor;
    }

    /**
     * Runs on a worker thread, one load at a time: a load that onResume starts while another runs
     * waits for it, and showData waits for a load still filling the fields. Totals are grouped per
     * uid by comparing each row with the previous one, so one app's rows must come back next to
     * each other. If anything throws, the error is logged and the arrays keep their empty values
     * from clearData.
     */
    private synchronized void loadData() {
        try {
            totalMb = 0;
            rows = new ArrayList<String[]>();
            String name = "";
            String subtitle = "";
            int uidLast = 0;
            long uploadBytesThis = 0;
            long downloadBytesThis = 0;

            // periodType 1 counts from DateUtils.todayMs(). Type 2 counts from the stored period
            // start, which defaults to that same value. Any other value queries from 0.
            long dayFrom = 0;
            if (periodType == 1) {
                dayFrom = DateUtils.todayMs();
            } else if (periodType == 2) {
                dayFrom = prefs.getLong("pubPeriodFrommmm", DateUtils.todayMs());
            }

            // Database
            AppCounterStore store = new AppCounterStore(getActivity());
            store.openForRead();
            // The index reads below follow this order: 0 uid, 1 name, 2 package as subtitle, 3
            // upload, 4 download.
            String[] columns = new String[] {"AI", "AN", "PN", "UP", "DO"};
            Cursor dbCursor = store.queryAppsSince(tableName, columns, dayFrom);
            while (dbCursor.moveToNext()) {
                int uid = dbCursor.getInt(0);

                String subtitleThis = dbCursor.getString(2);
                // The package check runs before the rest of the row is read, so excluded rows
                // touch none of the running sums and don't split a uid's group.
                if(isIncluded(subtitleThis)) {
                    String nameThis = dbCursor.getString(1);
                    long uploadBytes = dbCursor.getLong(3);
                    long downloadBytes = dbCursor.getLong(4);

                    // uidLast starts at 0. When the first row has a non-zero uid, the last branch
                    // runs: it finds empty sums below the threshold and just starts the new group.
                    if (uid == 0) {
                        // Initialise: uid 0 rows come first (AI ASC), and add up
                        downloadBytesThis += downloadBytes;
                        uploadBytesThis += uploadBytes;
                        subtitle = subtitleThis;
                        name = nameThis;
                        uidLast = uid;

                    } else if (uid == uidLast) {
                        // Continue counting
                        uploadBytesThis += uploadBytes;
                        downloadBytesThis += downloadBytes;

                        // A later row with an empty or null package keeps the subtitle found
                        // earlier for this uid.
                        if (subtitleThis != null && subtitleThis.length() > 0) {
                            subtitle = subtitleThis;
                        }
                    } else if (uid != uidLast) {
                        // Add total from previous app if larger than 90 KB
                        if (uploadBytesThis + downloadBytesThis > 90000) {
                            addRow(name, subtitle, uploadBytesThis, downloadBytesThis);
                        }

                        uidLast = uid;
                        name = nameThis;
                        subtitle = subtitleThis;
                        uploadBytesThis = uploadBytes;
                        downloadBytesThis = downloadBytes;
                    }
                }
            }

            // Add latest bytes
            if (uploadBytesThis + downloadBytesThis > 90000) {
                addRow(name, subtitle, uploadBytesThis, downloadBytesThis);
            }

            dbCursor.close();
            store.close();




            // Sorts on column 4, the total string, through RowComparators.FloatColumnComparator;
            // the sort is skipped for zero or one row.
            if (rows.size() > 1) {
                Collections.sort(rows, new RowComparators.FloatColumnComparator(4));
            }

            ArrayList<String> namesList = new ArrayList<String>();
            ArrayList<String> subtitlesList = new ArrayList<String>();
            ArrayList<String> downloadsList = new ArrayList<String>();
            ArrayList<String> uploadsList = new ArrayList<String>();
            ArrayList<String> totalsList = new ArrayList<String>();

            for (String[] row : rows) {
                namesList.add(row[0]);
                subtitlesList.add(row[1]);
                downloadsList.add(row[2]);
                uploadsList.add(row[3]);
                totalsList.add(row[4]);
            }

            names = namesList.toArray(new String[namesList.size()]);
            subtitles = subtitlesList.toArray(new String[subtitlesList.size()]);
            downloadsMb = downloadsList.toArray(new String[downloadsList.size()]);
            uploadsMb = uploadsList.toArray(new String[uploadsList.size()]);
            totalsMb = totalsList.toArray(new String[totalsList.size()]);
        }
        catch (Exception ex) {
            ErrorLogger.logError(getActivity(), tag + ".PDFA", ex.toString());
        }
    }

    /**
     * Runs on the UI thread from the posted Runnable. It is synchronized on the same monitor as
     * loadData, so it waits for a load still writing the arrays, then builds a fresh AppsAdapter.
     */
    private synchronized void showData() {
        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        AppsAdapter adapter = new AppsAdapter(
                getActivity(),
                R.layout.item_apps,
                totalMb,
                names,
                subtitles,
                downloadsMb,
                uploadsMb,
                totalsMb,
                getTypeColor()
        );
        list.setAdapter(adapter);
    }

    /**
     * Runs before each load starts so the list empties at once. totalMb here still holds the
     * previous load's sum, since loadData resets it only later.
     */
    private void clearData() {
        names = new String[0];
        subtitles = new String[0];
        downloadsMb = new String[0];
        uploadsMb = new String[0];
        totalsMb = new String[0];

        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        AppsAdapter adapter = new AppsAdapter(
                getActivity(),
                R.layout.item_apps,
                totalMb,
                names,
                subtitles,
                downloadsMb,
                uploadsMb,
                totalsMb,
                getTypeColor()
        );
        list.setAdapter(adapter);
    }

    /**
     * Linear scan with an exact string match against SystemPackages.protectedPackages; returns
     * false on the first hit.
     */
    private boolean isIncluded(String packageName) {
        boolean included = true;

        for (String protectedPackage : SystemPackages.protectedPackages) {
            if (packageName.equals(protectedPackage)) {
                included = false;
                break;
            }
        }
        return included;
    }

    /**
     * Period clicks recolour only the period views. Type clicks must also run updateTableViews so
     * tableName changes before reloadData. No click saves anything; savePreferences on pause
     * stores the new choice.
     */
    private void bindViews(View rootView) {
        todayView = (TextView) rootView.findViewById(R.id.tvToday);
        periodView = (TextView) rootView.findViewById(R.id.tvPeriod);
        todayView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                periodType = 1;
                updatePeriodViews();
                reloadData();
            }
        });
        periodView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                periodType = 2;
                updatePeriodViews();
                reloadData();
            }
        });


        roamingView = (TextView) rootView.findViewById(R.id.tvRoaming);
        mobileView = (TextView) rootView.findViewById(R.id.tvMobile);
        wifiView = (TextView) rootView.findViewById(R.id.tvWifi);
        roamingView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                typeCode = 1;
                updatePeriodViews();
                updateTableViews();
                reloadData();
            }
        });
        mobileView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                typeCode = 2;
                updatePeriodViews();
                updateTableViews();
                reloadData();
            }
        });
        wifiView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                typeCode = 3;
                updatePeriodViews();
                updateTableViews();
                reloadData();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_apps, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialise();
    }

    /**
     * Runs on every return to the fragment, so data reloads after each resume; updateTableViews
     * must come before reloadData because loadData reads tableName.
     */
    @Override
    public void onResume() {
        super.onResume();

        updatePeriodViews();
        updateTableViews();

        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
    }
}
