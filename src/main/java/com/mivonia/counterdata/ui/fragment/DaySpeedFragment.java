/*
 * Shows, for one traffic type chosen by three tappable texts, a list of network types with their
 * average speed, peak speed and share of traffic volume over about the last 30 days. onCreate
 * takes the starting mode, progress bar and toolbar from the hosting activity. onStart and each
 * tap first recolor the texts and pick the table, then call reloadData. reloadData empties the
 * list, runs queryStatistics on a new thread, and posts showResults back to the thread that called
 * it. The four result arrays are shared between those threads and are parallel, holding one entry
 * per network type that had traffic.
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
import com.mivonia.counterdata.database.TrafficDatabase;
import com.mivonia.counterdata.ui.activity.ActivityDayByDaySpeed;
import com.mivonia.counterdata.ui.adapter.DailySpeedAdapter;
import com.mivonia.counterdata.colors.ColorPrefs;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.radio.NetworkTypeNames;
import com.mivonia.library.general.datetime.DateUtils;
import com.mivonia.library.general.rounding.FloatRounder;

import java.util.ArrayList;

public class DaySpeedFragment extends Fragment {
    /**
     * Prefix for error log keys; queryStatistics joins it with "PDFA".
     */
    private final String  tag = "MFDBDS";

    private Context        context;
    private SharedPreferences prefs;
    // 1 = roaming, 2 = mobile, 3 = wifi
    private int            mode;

    private TextView       roamingText;
    private TextView       mobileText;
    private TextView       wifiText;

    private ProgressBar    progressBar;
    private Toolbar toolbar;

    /**
     * TrafficDatabase table read by queryStatistics; readActivityState and updateTextColors write
     * it.
     */
    private String         tableName;
    private View           rootView;

    /**
     * Index i of all four arrays describes the same network type; clearResults and queryStatistics
     * replace them whole, and showResults only reads them.
     */
    private String[]       typeNames;
    private String[]       averages;
    private String[]       peaks;
    private String[]       shares;

    public static DaySpeedFragment newInstance() { return new DaySpeedFragment(); }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the fragment manager adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_daybyday_speed, container, false);
        // Listeners are bound before returning, and rootView is kept because showResults and
        // clearResults look the list up through it.
        bindViews (rootView);
        return rootView;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so prefs, progressBar and toolbar are set before onStart first
        // calls reloadData.
        readActivityState();
    }

    @Override public void onStart() {
        super.onStart();
        // Must precede reloadData, since it sets the tableName that the query reads.
        updateTextColors();
        reloadData();
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners

    private void bindViews(View rootView) {
        roamingText = rootView.findViewById(R.id.tvRoaming);
        mobileText  = rootView.findViewById(R.id.tvMobile);
        wifiText    = rootView.findViewById(R.id.tvWifi);

        // Each tap follows the onStart order: set mode, recolor and pick the table, then reload.
        roamingText.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) { mode = 1; updateTextColors(); reloadData(); }
        });

        mobileText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mode = 2; updateTextColors(); reloadData(); }
        });

        wifiText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mode = 3; updateTextColors(); reloadData(); }
        });
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // User interface

    private void readActivityState() {
        // Throws ClassCastException if the host is any other activity.
        ActivityDayByDaySpeed activity = (ActivityDayByDaySpeed)getActivity();
        context                        = getContext();
        prefs                          = PreferenceManager.getDefaultSharedPreferences(context);
        progressBar                    = activity.progressBar;
        toolbar                        = activity.toolbar;
        mode                           = activity.dataType;

        // Only a starting value. updateTextColors runs before every reload and sets the same
        // TrafficDatabase table for modes 1 to 3, so this name matters only outside that range.
        if (mode == 1)      tableName = "najus6aD";
        else if (mode == 2) tableName = "meSpE8uW";
        else                tableName = "jujupR2G";
    }

    // Highlights the selected traffic type and picks its table
    private void updateTextColors() {
        // No default branch, so a mode outside 1 to 3 keeps the previous table and colors.
        switch(mode) {
            case 1:
                tableName = "najus6aD";
                ColorPrefs.setTextViewColor(roamingText, ColorPrefs.getRoamColor(prefs));
                ColorPrefs.setTextViewColor(mobileText, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(wifiText, getResources().getColor(R.color.shape_background_black_090));
                break;

            case 2:
                tableName = "meSpE8uW";
                ColorPrefs.setTextViewColor(roamingText, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(mobileText, ColorPrefs.getMobileColor(prefs));
                ColorPrefs.setTextViewColor(wifiText, getResources().getColor(R.color.shape_background_black_090));
                break;

            case 3:
                tableName = "jujupR2G";
                ColorPrefs.setTextViewColor(roamingText, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(mobileText, getResources().getColor(R.color.shape_background_black_090));
                ColorPrefs.setTextViewColor(wifiText, ColorPrefs.getWifiColor(prefs));
                break;
        }
    }

    private void enableTexts() {
        roamingText.setEnabled(true);
        mobileText.setEnabled(true);
        wifiText.setEnabled(true);
    }

    private void disableTexts() {
        roamingText.setEnabled(false);
        mobileText.setEnabled(false);
        wifiText.setEnabled(false);
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // User interface

    private void reloadData() {
        // Hidden again only by the runnable posted at the end of the background work.
        progressBar.setVisibility(View.VISIBLE);
        // The texts stay disabled until results are posted back. A reload from onStart() can still
        // start while one runs, so queryStatistics and showResults take turns on the shared result
        // fields.
        disableTexts();

        // Old rows vanish at once instead of staying visible while the new query runs.
        clearResults();

        // Bound to the calling thread's looper (the main thread for onStart and clicks), so the
        // posted runnable can touch views.
        final Handler handler = new Handler();

        Runnable background = new Runnable() {
            @Override public void run() {
                queryStatistics();

                // Posted only after queryStatistics returns. If that query failed, the arrays
                // still hold the empty ones from clearResults and an empty list is shown.
                handler.post(new Runnable() {
                    @Override public void run() {
                        showResults();
                        enableTexts();
                        progressBar.setVisibility(View.GONE);
                        toolbar.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        // A fresh, untracked thread per reload; repeated taps can start several that finish in any
        // order.
        Thread thread = new Thread(background);
        thread.start();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Database

    // Average speed, peak speed and traffic share per network type over the last 30 days
    private synchronized void queryStatistics() {
        try {
            // Indexed directly by the network type code read from column ST. A code of 19 or more
            // throws ArrayIndexOutOfBoundsException, which the catch logs, ending the whole query.
            Long[] speedSums  = new Long[19];
            Long[] rowCounts  = new Long[19];
            Long[] speedPeaks = new Long[19];
            Long[] volumes    = new Long[19];
            long   totalVolume = 0;

            // The range runs from 30 × DateUtils.dayMs before now up to one second before
            // DateUtils.todayMs().
            long days          = 30;
            long daysBeforeMs  = DateUtils.dayMs * days;
            long dateFrom      = System.currentTimeMillis() - daysBeforeMs;
            long dateTo        = DateUtils.todayMs() - 1000L;

            // Boxed Longs start as null, so each slot is set to 0 before the += below.
            for (int i = 0; i < speedSums.length; ++i) {
                speedSums[i] = 0L;
                rowCounts[i] = 0L;
                speedPeaks[i] = 0L;
                volumes[i] = 0L;
            }

            TrafficDatabase database = new TrafficDatabase(getActivity());
            database.openReadable();

            // The order fixes the cursor indices 0 to 4 read in the loop.
            String[] columns = { "ST", "DO", "UP", "MD", "MU" };
            Cursor dbCursor = database.queryByTimeRange(tableName, columns, dateFrom, dateTo);

            while (dbCursor.moveToNext()) {
                int     netType = dbCursor.getInt(0);
                long    download = dbCursor.getLong(1);
                long    upload = dbCursor.getLong(2);
                long    downloadSpeed = dbCursor.getLong(3);
                long    uploadSpeed = dbCursor.getLong(4);

                // Rows with type 0 add nothing to the totals or the shares.
                if (netType != 0) {
                    speedSums[netType] += downloadSpeed + uploadSpeed;
                    ++rowCounts[netType];
                    // The peak is the largest single-row sum of download and upload speed, not the
                    // sum of separate maxima.
                    if (speedPeaks[netType] < downloadSpeed + uploadSpeed)
                        speedPeaks[netType] = downloadSpeed + uploadSpeed;

                    volumes[netType] += download + upload;
                    totalVolume += download + upload;
                }
            }
            dbCursor.close();
            database.close();

            ArrayList<String> typeNamesList   = new ArrayList<>();
            ArrayList<String> averagesList    = new ArrayList<>();
            ArrayList<String> peaksList       = new ArrayList<>();
            ArrayList<String> sharesList      = new ArrayList<>();

            // Only types with volume above zero are listed. Such a type had at least one row, so
            // rowCounts[i] ≥ 1, and totalVolume ≥ volumes[i] > 0, which rules out division by zero
            // below.
            for (int i = 0; i < speedSums.length; ++i)
                if (volumes[i] > 0) {
                    // Example: speedSums 3145728 over 2 rows gives 1572864 / 1024 / 1024 = 1.5,
                    // shown as "1.500".
                    float   average   = (float)speedSums[i] / rowCounts[i] / 1024.0F / 1024.0F;
                    String  averageStr = FloatRounder.toFixedString(average, 3);

                    float   peak      = speedPeaks[i] / 1024.0F / 1024.0F;
                    String  peakStr   = FloatRounder.toFixedString(peak, 3);

                    // Example: 250 of a total volume of 1000 gives 25.0.
                    float   share     = (float)volumes[i] / totalVolume * 100;
                    String  shareStr  = FloatRounder.toFixedString(share, 1);

                    // Rows come out in ascending type code order.
                    typeNamesList.add(NetworkTypeNames.getNetworkTypeName(i));
                    averagesList.add(averageStr);
                    peaksList.add(peakStr);
                    sharesList.add(shareStr);
                }

            // Assigned only after the loop finishes, so an exception earlier leaves the previous
            // arrays untouched.
            typeNames  = typeNamesList.toArray(new String[typeNamesList.size()]);
            averages   = averagesList.toArray(new String[averagesList.size()]);
            peaks      = peaksList.toArray(new String[peaksList.size()]);
            shares     = sharesList.toArray(new String[sharesList.size()]);
        }
        catch (Exception ex) { ErrorLogger.logError(getActivity(), tag + "." + "PDFA", ex.toString()); }
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // User interface

    private synchronized void showResults () {
        // Looks up the standard list id in the fragment layout.
        ListView               list = rootView.findViewById(android.R.id.list);

        // Built from the current arrays, so a second reload finishing later replaces this list
        // again.
        DailySpeedAdapter adapter =
                new DailySpeedAdapter(  getActivity(), R.layout.item_daybyday_speed,
                        typeNames, averages, peaks, shares);
        list.setAdapter(adapter);
    }

    /**
     * Empty arrays rather than null, so the adapter below always gets valid input.
     */
    private void clearResults () {
        typeNames  = new String[0];
        averages   = new String[0];
        peaks      = new String[0];
        shares     = new String[0];

        ListView               list = rootView.findViewById(android.R.id.list);
        // Setting an empty adapter clears the rows shown by any earlier load.
        DailySpeedAdapter adapter =
                new DailySpeedAdapter(getActivity(), R.layout.item_daybyday_speed, typeNames, averages, peaks, shares);
        list.setAdapter(adapter);
    }

}
