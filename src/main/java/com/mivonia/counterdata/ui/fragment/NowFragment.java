/*
 * Shows how many bytes the device and each internet-permitted, trackable app have moved since the
 * view was created, refreshed about once a second. onCreateView calls scanBaseline, which records
 * the device totals on the UI thread and then, on a worker thread, one baseline row per app; when
 * that finishes it posts back to the UI thread and starts scanCurrent. Each scanCurrent tick
 * sleeps a second on its own thread, rereads each app's counters minus its baseline, sorts the
 * rows and splits them into parallel arrays, then posts to the UI thread to rebuild the list
 * adapter and schedule the next tick. The worker threads and the UI thread share the entry lists,
 * the parallel arrays and the per-uid scratch fields, and loopId together with resumed decides
 * which tick chain may go on.
 */
package com.mivonia.counterdata.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.constants.SystemPackages;
import com.mivonia.counterdata.model.TrafficTotals;
import com.mivonia.counterdata.ui.activity.ActivityNow;
import com.mivonia.counterdata.ui.adapter.NowAdapter;
import com.mivonia.counterdata.colors.ColorPrefs;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.sort.RowComparators;
import com.mivonia.counterdata.traffic.UidTrafficReader;
import com.mivonia.library.general.numberformat.NumberFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host must be an ActivityNow, since initServices and every tick cast getActivity() to it and
 * read its playing flag.
 */
public class NowFragment extends Fragment {
    /**
     * Prefix of ErrorLogger tags: a failure in a tick's UI-thread part is logged as "MFN.H" and
     * one in its worker as "MFN.L".
     */
    private final String logTag = "MFN";

    // UI
    private View rootView;
    /**
     * Blinks once per tick through toggleHeartBeat while heartBeatEnabled is true.
     */
    private ImageView heartBeatView;
    private TextView uploadView;
    private TextView downloadView;

    // System
    private Context context;
    private SharedPreferences prefs;
    /**
     * Copy of ActivityNow.playing, read in initServices and refreshed on the UI thread by each
     * tick; while false, workers skip the scan and the list is not refreshed, though ticks keep
     * being scheduled.
     */
    private boolean heartBeatEnabled;
    private ConnectivityManager connectivityManager;
    private NetworkInfo wifiInfo;
    private NetworkInfo mobileInfo;
    /**
     * scanBaseline sets it true, so the onStart() after a new view does not start a second loop,
     * since scanBaseline already starts one. onStop() clears it, and the next onStart() restarts
     * the loop.
     */
    private boolean resumed = true;
    /**
     * Raised by onStop() and when scanBaseline starts the loop; a tick of an older loop then ends
     * instead of running beside the new one.
     */
    private int loopId = 0;
    /**
     * Sum of rx plus tx over the rows of the latest scan, after baseline subtraction, handed to
     * NowAdapter together with those rows.
     */
    private float totalTraffic = 0;

    /**
     * Each row holds five strings, label, package name, rx bytes, tx bytes and rx+tx, as built by
     * addEntry; baselineEntries holds the counters at view creation and currentEntries the counts
     * since then.
     */
    private ArrayList<String[]> baselineEntries = new ArrayList<String[]>();
    private ArrayList<String[]> currentEntries = new ArrayList<String[]>();

    // Traffic
    private boolean heartBeatOn = false;
    /**
     * Parallel arrays built from the sorted currentEntries, so index i in each describes the same
     * app; the worker replaces them whole and the UI thread reads them when it builds the adapter.
     */
    private String[] labels;
    private String[] packageIds;
    private String[] rxValues;
    private String[] txValues;
    private String[] totalValues;
    /**
     * Device-wide TrafficStats totals at view creation; updateTraffic subtracts them to get
     * rxSinceStart and txSinceStart.
     */
    private long rxBaseline = 0;
    private long txBaseline = 0;
    private long rxSinceStart = 0;
    private long txSinceStart = 0;
    /**
     * Holds whichever colour value readNetworkColor returned from ColorPrefs, handed to the
     * adapter.
     */
    private int networkColor = 0;
    /**
     * Scratch values for one uid at a time, written by both the baseline worker and the
     * current-scan worker.
     */
    private long uidRxBytes;
    private long uidTxBytes;
    private TrafficTotals uidTraffic;

    public static NowFragment newInstance() {
        return new NowFragment();
    }

    private void initServices() {
        ActivityNow activityNow = (ActivityNow) getActivity();
        context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the starting value; scanBaseline's toggle and the first worker use it until the
        // first tick rereads ActivityNow.playing.
        heartBeatEnabled = activityNow.playing;
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void bindViews() {
        heartBeatView = (ImageView)rootView.findViewById(R.id.ivHeartBeat);
        downloadView = (TextView)rootView.findViewById(R.id.tvDownload);
        uploadView = (TextView)rootView.findViewById(R.id.tvUpload);
    }

    /**
     * Shows device bytes since the baseline, e.g. a baseline rx of 1,000,000 and a current total
     * of 1,250,000 gives 250000, formatted by NumberFormatter with " [B]" appended; right after
     * scanBaseline both views read 0.
     */
    @SuppressLint("SetTextI18n")
    private void updateTraffic() {
        rxSinceStart = TrafficStats.getTotalRxBytes() - rxBaseline;
        txSinceStart = TrafficStats.getTotalTxBytes() - txBaseline;
        downloadView.setText(NumberFormatter.formatInteger(Long.toString(rxSinceStart)) + " [B]");
        uploadView.setText(NumberFormatter.formatInteger(Long.toString(txSinceStart)) + " [B]");
    }

    /**
     * Flips visibility only when heartBeatEnabled, so with playback off the icon keeps its last
     * state; heartBeatOn tracks that state.
     */
    private void toggleHeartBeat() {
        if (heartBeatEnabled) {
            if (heartBeatOn) {
                heartBeatOn = false;
                heartBeatView.setVisibility(View.INVISIBLE);
            } else {
                heartBeatOn = true;
                heartBeatView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A connected Wi-Fi network wins; otherwise a roaming mobile network gives the roaming colour,
     * and anything else, including no network or no mobile info, gives the mobile colour.
     */
    private int readNetworkColor() {
        wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiInfo != null && wifiInfo.isConnected()) {
            return ColorPrefs.getWifiColor(prefs);
        } else {
            mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo != null && mobileInfo.isRoaming()) {
                return ColorPrefs.getRoamColor(prefs);
            } else {
                return ColorPrefs.getMobileColor(prefs);
            }
        }
    }

    /**
     * Counts are stored as strings, so the comparator and the baseline lookup parse them back;
     * e.g. rx 300 and tx 200 give {label, package, "300", "200", "500"}. Called from worker
     * threads.
     */
    private void addEntry(String label, String packageName, long rx, long tx, boolean baseline) {
        String[] entry = new String[5];
        entry[0] = label;
        entry[1] = packageName;
        entry[2] = Long.toString(rx);
        entry[3] = Long.toString(tx);
        entry[4] = Long.toString(rx + tx);

        if (baseline) {
            baselineEntries.add(entry);
        } else {
            currentEntries.add(entry);
        }
    }

    /**
     * Linear scan over SystemPackages.protectedPackages with exact string equality; packageName
     * must not be null.
     */
    private boolean isTrackable(String packageName){
        //Packages on the exclusion list are not tracked
        for (String protectedPackage : SystemPackages.protectedPackages) {
            if (packageName.equals(protectedPackage)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!resumed){
            resumed = true;
            scanCurrent();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
        loopId++;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so context, prefs and the connectivity service exist before
        // the first scan.
        initServices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_now, container, false);
        bindViews();
        // Each new view gets a fresh baseline, so its counts restart from zero.
        scanBaseline();
        return rootView;
    }


    /**
     * Device totals are taken on the UI thread at once, while per-app baselines are filled in
     * later by the worker; no tick from this call runs until that worker posts back.
     */
    private void scanBaseline()
    {
        resumed = true;
        // heartBeatOn starts false, so the first call shows the icon when enabled.
        toggleHeartBeat();
        rxBaseline = TrafficStats.getTotalRxBytes();
        txBaseline = TrafficStats.getTotalTxBytes();
        updateTraffic();

        //Runs traffic scanner in separated thread
        final Handler handler = new Handler();
        // Walks every installed package and queries each uid, which is why it runs off the UI
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A new list rather than the old one, so a repeated baseline keeps no rows from an
                // earlier view.
                baselineEntries = new ArrayList<String[]>();
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages =
                        pm.getInstalledPackages(0);
                for (PackageInfo packageInfo : packages) {
                    // Both scans use the same INTERNET and isTrackable filters, so baseline and
                    // current rows cover the same apps.
                    if (pm.checkPermission(Manifest.permission.INTERNET, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
                        String packageName = packageInfo.packageName;
                        if (isTrackable(packageName)) {
                            int uid = packageInfo.applicationInfo.uid;
                            // Below API 23 (M) the per-uid counters come from TrafficStats; from M
                            // on they come from UidTrafficReader.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                uidRxBytes = TrafficStats.getUidRxBytes(uid);
                                uidTxBytes = TrafficStats.getUidTxBytes(uid);
                            } else {
                                uidTraffic = UidTrafficReader.readTraffic(uid);
                                uidRxBytes = uidTraffic.getRxBytes();
                                uidTxBytes = uidTraffic.getTxBytes();
                            }
                            // Apps with no traffic yet get no baseline row; scanCurrent then finds
                            // no match and subtracts nothing, the same as a zero baseline.
                            if (uidRxBytes + uidTxBytes > 0) {
                                String label = packageInfo.applicationInfo.loadLabel(pm).toString();
                                addEntry(label, packageName, uidRxBytes, uidTxBytes,true);
                            }
                        }
                    }
                }
                // Ticks start only after baselineEntries is complete, so the first subtraction
                // sees every baseline row.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loopId++;
                        updateTraffic();
                        scanCurrent();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Schedules one tick; each tick schedules the next from its UI-thread part, so a chain lasts
     * until resumed is cleared, loopId moves on, or an exception skips the reschedule.
     */
    private void scanCurrent()
    {
        //Runs traffic scanner in separated thread
        final Handler handler = new Handler();
        // Captured when the tick is scheduled and compared on the UI thread; any later increment
        // of loopId makes this chain's pending tick stop.
        final int loop = loopId;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //One second between scans
                    Thread.sleep(1000);

                    // Uses the value the previous tick read from ActivityNow; when false nothing
                    // is rescanned and the arrays keep their last contents.
                    if (heartBeatEnabled) {
                        networkColor = readNetworkColor();
                        // A fresh list and a zeroed total each scan, so rows and sum describe this
                        // scan only.
                        currentEntries = new ArrayList<String[]>();
                        totalTraffic = 0;

                        PackageManager pm = context.getPackageManager();
                        List<PackageInfo> packages =
                                pm.getInstalledPackages(0);
                        for (PackageInfo packageInfo : packages) {
                            if (pm.checkPermission(Manifest.permission.INTERNET, packageInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
                                String packageName = packageInfo.packageName;
                                Log.d("pn",packageName);
                                if (isTrackable(packageName)) {
                                    int uid = packageInfo.applicationInfo.uid;
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        uidRxBytes = TrafficStats.getUidRxBytes(uid);
                                        uidTxBytes = TrafficStats.getUidTxBytes(uid);
                                    } else {
                                        uidTraffic = UidTrafficReader.readTraffic(uid);
                                        uidRxBytes = uidTraffic.getRxBytes();
                                        uidTxBytes = uidTraffic.getTxBytes();
                                    }

                                    Log.d("rx", Long.toString(uidRxBytes));
                                    Log.d("tx", Long.toString(uidTxBytes));

                                    String label = packageInfo.applicationInfo.loadLabel(pm).toString();

                                    //Subtract baseline traffic
                                    for (String[] entry : baselineEntries) {
                                        if (entry[1].equals(packageName)) {
                                            long uidRxBaseline = Long.parseLong(entry[2]);
                                            long uidTxBaseline = Long.parseLong(entry[3]);
                                            // Subtracts only when the counter has not fallen below
                                            // its baseline; e.g. a baseline rx of 5000 with a
                                            // current 7000 gives 2000, while a current 3000 stays
                                            // 3000.
                                            if (uidRxBytes >= uidRxBaseline) uidRxBytes = uidRxBytes - uidRxBaseline;
                                            if (uidTxBytes >= uidTxBaseline) uidTxBytes = uidTxBytes - uidTxBaseline;
                                            // Only the first matching baseline row is used.
                                            break;
                                        }
                                    }

                                    // Apps with nothing since their baseline are left out of both
                                    // the list and totalTraffic.
                                    if (uidRxBytes + uidTxBytes > 0) {
                                        totalTraffic += (uidRxBytes + uidTxBytes);
                                        addEntry(label, packageName, uidRxBytes, uidTxBytes, false);
                                    }
                                }
                            }
                        }

                        //Sort traffic array on last column
                        if(currentEntries.size() > 1) Collections.sort(currentEntries, new RowComparators.FloatColumnComparator(4));

                        // Splits the sorted rows into the column arrays that NowAdapter takes.
                        ArrayList<String> listLabels = new ArrayList<String>();
                        ArrayList<String> listPackageIds = new ArrayList<String>();
                        ArrayList<String> listRxValues = new ArrayList<String>();
                        ArrayList<String> listTxValues = new ArrayList<String>();
                        ArrayList<String> listTotalValues = new ArrayList<String>();

                        for (String[] entry : currentEntries) {
                            listLabels.add(entry[0]);
                            listPackageIds.add(entry[1]);
                            listRxValues.add(entry[2]);
                            listTxValues.add(entry[3]);
                            listTotalValues.add(entry[4]);
                        }

                        // Each array is assigned only after it is fully built from the local
                        // lists.
                        labels = listLabels.toArray(new String[listLabels.size()]);
                        packageIds = listPackageIds.toArray(new String[listPackageIds.size()]);
                        rxValues = listRxValues.toArray(new String[listRxValues.size()]);
                        txValues = listTxValues.toArray(new String[listTxValues.size()]);
                        totalValues = listTotalValues.toArray(new String[listTotalValues.size()]);

                    }
                    //Runs in UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When not resumed, or when a newer loop has started, the tick neither
                            // updates the list nor schedules the next one, which stops this loop.
                            if(resumed && loop == loopId) {
                                try {
                                    // Rereads the activity's playing flag on every tick, so a
                                    // change there takes effect within about one tick.
                                    heartBeatEnabled = ((ActivityNow) getActivity()).playing;
                                    if (heartBeatEnabled) {
                                        // A new NowAdapter replaces the old one each tick,
                                        // carrying the latest arrays, total and network colour.
                                        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
                                        NowAdapter adapter =
                                                new NowAdapter(getActivity(), R.layout.item_apps, totalTraffic, labels, packageIds, rxValues, txValues, totalValues, networkColor);
                                        listView.setAdapter(adapter);
                                        toggleHeartBeat();
                                        updateTraffic();
                                    }
                                    // Scheduled even when playback is off, so the chain keeps
                                    // polling the flag about once a second.
                                    scanCurrent();
                                } catch (Exception e) {
                                    // A failure here skips the reschedule above and ends the chain
                                    // until the next onStop and onStart.
                                    ErrorLogger.logError(getContext(), logTag + ".H", e.toString());
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Worker failures are logged and nothing is posted, so the chain ends the same
                    // way.
                    ErrorLogger.logError(getContext(), logTag +".L", e.toString());
                }
            }
        });
        thread.start();
    }
}
