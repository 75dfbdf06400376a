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

/**
 * Lists average speed, peak speed and traffic share per network type for the traffic type chosen
 * with the three texts.
 */
public class DaySpeedFragment extends Fragment {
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

    private String         tableName;
    private View           rootView;

    private String[]       dayNames;
    private String[]       averages;
    private String[]       peaks;
    private String[]       totals;

    public static DaySpeedFragment newInstance() { return new DaySpeedFragment(); }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_daybyday_speed, container, false);
        bindViews (rootView);
        return rootView;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readActivityState();
    }

    @Override public void onStart() {
        super.onStart();
        updateTextColors();
        reloadData();
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners

    private void bindViews(View fragment) {
        roamingText = fragment.findViewById(R.id.tvRoaming);
        mobileText  = fragment.findViewById(R.id.tvMobile);
        wifiText    = fragment.findViewById(R.id.tvWifi);

        roamingText.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View arg0) { mode = 1; updateTextColors(); reloadData(); }
        });

        mobileText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) { mode = 2; updateTextColors(); reloadData(); }
        });

        wifiText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) { mode = 3; updateTextColors(); reloadData(); }
        });
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // User interface

    private void readActivityState() {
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
        // Must run before reloadData, because it sets the table that queryStatistics reads.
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
        progressBar.setVisibility(View.VISIBLE);
        // The texts stay disabled until results are posted back. A reload from onStart() can still
        // start while one runs, so queryStatistics and showResults take turns on the shared result
        // fields.
        disableTexts();

        // Empties the list straight away, so the previous type's rows are never shown under the
        // new selection.
        clearResults();

        // Created on the calling thread, so the posted block runs there and not on the worker
        // thread.
        final Handler handler = new Handler();

        Runnable background = new Runnable() {
            @Override public void run() {
                queryStatistics();

                handler.post(new Runnable() {
                    @Override public void run() {
                        showResults();
                        enableTexts();
                        progressBar.setVisibility(View.GONE);
                        // The toolbar is shown only after a load has finished.
                        toolbar.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        Thread thread = new Thread(background);
        thread.start();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Database

    // Average speed, peak speed and traffic share per network type over the last 30 days
    private synchronized void queryStatistics() {
        try {
            // Indexed directly by network type. Types 1 to 18 are counted, type 0 is skipped, and
            // a larger type throws, which ends the query in the catch block.
            Long[] daySums   = new Long[19];
            Long[] dayCounts = new Long[19];
            Long[] dayMaxes  = new Long[19];
            Long[] dayVolume = new Long[19];
            long   totalVolume = 0;

            long days          = 30;
            long daysBeforeMs  = DateUtils.dayMs * days;
            long dateFrom      = System.currentTimeMillis() - daysBeforeMs;
            // The range ends one second before DateUtils.todayMs(), so rows at or after that point
            // are left out.
            long dateTo        = DateUtils.todayMs() - 1000L;

            for (int i = 0; i < daySums.length; ++i) {
                daySums[i] = (long)0;
                dayCounts[i] = (long)0;
                dayMaxes[i] = (long)0;
                dayVolume[i] = (long)0;
            }

            TrafficDatabase mMobileDatabase = new TrafficDatabase(getActivity());
            mMobileDatabase.openReadable();

            // Read by position below: ST is the network type, DO and UP are summed as volume, and
            // MD and MU are summed as speed.
            String[] columns = { "ST", "DO", "UP", "MD", "MU" };
            Cursor c = mMobileDatabase.queryByTimeRange(tableName, columns, dateFrom, dateTo);

            while (c.moveToNext()) {
                int     netType = c.getInt(0);
                long    recvOffline = c.getLong(1);
                long    sentOffline = c.getLong(2);
                long    recvOnline = c.getLong(3);
                long    sentOnline = c.getLong(4);

                if (netType != 0) {
                    daySums[netType] += (long)(recvOnline + sentOnline);
                    ++dayCounts[netType];
                    if (dayMaxes[netType] < recvOnline + sentOnline)
                        dayMaxes[netType] = recvOnline + sentOnline;

                    dayVolume[netType] += recvOffline + sentOffline;
                    totalVolume += recvOffline + sentOffline;
                }
            }
            c.close();
            mMobileDatabase.close();

            ArrayList<String> sDay            = new ArrayList<>();
            ArrayList<String> iAverageList    = new ArrayList<>();
            ArrayList<String> sPeaksList      = new ArrayList<>();
            ArrayList<String> sVolumeList     = new ArrayList<>();

            // A type is listed only when its volume is above zero. That means it had at least one
            // row and totalVolume is positive, so neither division below is by zero.
            for (int i = 0; i < daySums.length; ++i)
                if (dayVolume[i] > 0) {
                    // Mean of the per-row MD+MU sums, divided by 1024 twice. For example, a sum of
                    // 3145728 over 3 rows gives 1048576 per row, shown as "1.000".
                    float   avrg      = (float)daySums[i] / dayCounts[i] / 1024.0F / 1024.0F;
                    String  avrgStr   = FloatRounder.toFixedString(avrg, 3);

                    float   peak      = dayMaxes[i] / 1024.0F / 1024.0F;
                    String  peakStr   = FloatRounder.toFixedString(peak, 3);

                    // Share of all volume in the range. For example, 250 out of 1000 gives "25.0".
                    float   volume    = (float)dayVolume[i] / totalVolume * 100;
                    String  volumeStr = FloatRounder.toFixedString(volume, 1);

                    sDay.add(NetworkTypeNames.getNetworkTypeName(i));
                    iAverageList.add(avrgStr);
                    sPeaksList.add(peakStr);
                    sVolumeList.add(volumeStr);
                }

            // All four arrays are built in the same loop, so entry i of each belongs to the same
            // network type.
            dayNames   = sDay.toArray(new String[sDay.size()]);
            averages   = iAverageList.toArray(new String[iAverageList.size()]);
            peaks      = sPeaksList.toArray(new String[sPeaksList.size()]);
            totals     = sVolumeList.toArray(new String[sVolumeList.size()]);
        }
        catch (Exception ex) { ErrorLogger.logError(getActivity(), tag + "." + "PDFA", ex.toString()); }
    }


    // /////////////////////////////////////////////////////////////////////////////////////////////
    // User interface

    private synchronized void showResults () {
        ListView               lv1 = rootView.findViewById(android.R.id.list);

        DailySpeedAdapter customAdapter =
                new DailySpeedAdapter(  getActivity(), R.layout.item_daybyday_speed,
                        dayNames, averages, peaks, totals);
        lv1.setAdapter(customAdapter);
    }

    private void clearResults () {
        // These are replaced, not reused, so an adapter built on the old arrays keeps its own
        // data.
        dayNames   = new String[0];
        averages   = new String[0];
        peaks      = new String[0];
        totals     = new String[0];

        ListView               lv1 = rootView.findViewById(android.R.id.list);
        DailySpeedAdapter customAdapter =
                new DailySpeedAdapter(getActivity(), R.layout.item_daybyday_speed, dayNames, averages, peaks, totals);
        lv1.setAdapter(customAdapter);
    }

}
