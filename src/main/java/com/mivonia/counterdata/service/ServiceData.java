/*
 * Samples the system byte counters about once a second in a background Android service and splits
 * the traffic into mobile, roaming and Wi-Fi totals. It also keeps per-network-type sums and
 * peaks, and shows speed and volumes in a notification and a home-screen widget. onCreate loads
 * stored state and registers phone, screen and Wi-Fi listeners; the first onStartCommand starts a
 * polling thread that hands over to a sampling loop running sampleTraffic and saveHistoryIfDue.
 * Each total is a stored base plus a session, the span between a start marker and a peak marker,
 * so counter drops and roaming switches fold the session into the base instead of losing it.
 * Everything is persisted to the default SharedPreferences by saveData and read back by loadData.
 */
package com.mivonia.counterdata.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.database.CounterWriter;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.network.NetworkTypes;
import com.mivonia.counterdata.usage.DataUsagePermission;
import com.mivonia.counterdata.history.HistoryRecorder;
import com.mivonia.counterdata.traffic.DataUsageCollector;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;
import com.mivonia.counterdata.traffic.UsageReporter;
import com.mivonia.counterdata.ui.notification.NetworkNotifier;
import com.mivonia.counterdata.ui.notification.NetworkTypeNotifier;
import com.mivonia.counterdata.ui.widget.WidgetProvider0401;
import com.mivonia.counterdata.ui.widget.WidgetUpdater;
import com.mivonia.library.general.rounding.FloatRounder;
import com.mivonia.library.general.datetime.DateUtils;
import com.mivonia.library.general.units.ByteConverter;

/**
 * Fields are shared by the sampling thread, the broadcast receivers and listener callbacks, and
 * the save threads; only saveData and saveDataAsync take the instance lock.
 */
public class ServiceData extends Service {

    private final String lastNetworkKey = "LastNetworkStatus";
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * 1 while the phone reports roaming and 0 otherwise; only onServiceStateChanged sets it, and
     * handleNetworkChange compares it with lastNetworkStatus.
     */
    private int networkStatus = 0;
    private int lastNetworkStatus = 0;
    private int persistMode;
    private boolean reset = false;
    private long lastBytes = 0;
    private boolean screenOn = false;
    private boolean compactMode = false;
    private boolean lastCompactMode = false;
    /**
     * True once the speed notification has been cancelled, so cancelNotification is not repeated
     * each second; cleared whenever the display is shown again.
     */
    private boolean notified = false;
    private boolean visible = false;
    /**
     * Result of shouldRefresh; refreshDisplay runs only when it is true.
     */
    private boolean changed = true;
    /**
     * Makes the next shouldRefresh report a change even if the speed and layout are unchanged; set
     * on start commands and screen events.
     */
    private boolean forceRefresh = true;
    private AppWidgetManager widgetManager;
    private ComponentName widgetComponent;
    private ConnectivityManager connectivity;
    private NetworkInfo activeNetwork;
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver screenReceiver;
    private TelephonyManager telephony;
    private PhoneSignalListener signalListener;
    private long now;
    private long lastSaveTime = 0;
    private long mobilePeriodBytes;
    private long roamPeriodBytes;
    private long wifiPeriodBytes;
    /**
     * Number of quiet samples after which the notification is hidden.
     */
    private final int hideAfterQuiet = 60;
    /**
     * Keeps the polling loop alive; startSampling clears it when the sampling loop takes over.
     */
    private boolean monitoring;
    /**
     * Set by the first onStartCommand so later start commands do not start another polling thread.
     */
    private boolean polling = false;
    /**
     * Keeps the sampling loop alive; onDestroy clears it.
     */
    private boolean looping = true;
    private int mobileCount = 0;
    private int roamingCount = 0;
    private int wifiCount;
    /**
     * A sample must exceed this many bytes to count as traffic for the quiet logic.
     */
    private final int kbThreshold = 1023;
    /**
     * Minimum gap between history records written by saveHistoryIfDue.
     */
    private long savePeriodMs = DateUtils.hourMs;
    private int quietCount = 0;
    private final int compactAfterQuiet = 10;
    /**
     * Sleep of the sampling loop; shortened after drift so each pass starts near a whole second.
     */
    private long intervalMs = 1000;
    /**
     * Bytes moved in both directions since the previous sample, used as the per-second speed.
     */
    private long currentBytes;
    private String speedText;
    private String speedUnit;
    private String periodText;
    private String periodUnit;
    private String primaryVolumeText;
    private String wifiVolumeText;
    private long speedKb;
    private int notifShows;
    private boolean notifEnabled;
    private boolean widgetEnabled;
    private Intent broadcastIntent;
    private String broadcastAction;
    private int primaryCount;
    private long primaryVolume;
    private long roamVolume;
    private long mobileVolume;
    private long wifiVolume;
    private long totalDown;
    private long totalUp;
    private long totalSum;
    private long mobileDown;
    private long mobileUp;
    private long mobileSum;
    private long roamDown;
    private long roamUp;
    private long roamSum;
    private long wifiDown;
    private long wifiUp;
    private long wifiSum;
    private long loopStart = 0;
    private long loopEnd = 0;

    /**
     * Counter values from the previous sample; the per-sample deltas are measured from these.
     */
    private long lastTotalRx = 0, lastTotalTx = 0;
    private long lastMobileRx = 0, lastMobileTx = 0;
    private long totalRx = 0, totalTx = 0;
    private long mobileRx = 0, mobileTx = 0;
    private long deltaTotalRx = 0, deltaTotalTx = 0;
    private long deltaMobileRx = 0, deltaMobileTx = 0;
    private long mobileDeltaRx, mobileDeltaTx, mobileDeltaSum;

    /**
     * Samples since the last idle save; see countIdleTick.
     */
    private int idleTicks = 0;
    /**
     * 256 * 1024 = 262,144 bytes of new traffic since the last save triggers another save.
     */
    private final long MAX_DIFF_BYTES = 256 * 1024L;
    /**
     * 15 * 60 = 900 samples, about fifteen minutes at one sample a second.
     */
    private final long MAX_IDLE_TICKS = 15 * 60;

    /**
     * Total counters as of the last save, compared with live counters by checkFlushThreshold.
     */
    private long lastSavedTotalRx = 0;
    private long lastSavedTotalTx = 0;
    private boolean saving;

    /**
     * Loaded as true when nothing has been stored yet, which makes the first sample reset all
     * counters.
     */
    private boolean firstRun;

    private boolean wifiConnected;

    private boolean initialized = false;
    /**
     * Time at which the current day ends; 0 before the first save, so the first sample triggers a
     * rollover.
     */
    private long newDayMs = 0L;
    /**
     * Counter values at which the current session began; the session is peak minus start.
     */
    private long startTotalRx = 0, startTotalTx = 0;
    private long startMobileRx = 0, startMobileTx = 0;
    private long startRoamRx = 0, startRoamTx = 0;
    /**
     * Highest counter values seen in the current session; they only rise until the next reset.
     */
    private long peakTotalRx = 0, peakTotalTx = 0;
    private long peakMobileRx = 0, peakMobileTx = 0;
    private long peakRoamRx = 0, peakRoamTx = 0;
    /**
     * Peak minus start for each pair, the usage counted since the markers last moved.
     */
    private long sessionTotalRx = 0, sessionTotalTx = 0;
    private long sessionMobileRx = 0, sessionMobileTx = 0;
    private long sessionRoamRx = 0, sessionRoamTx = 0;
    /**
     * Set once the mobile markers have been aligned with the first nonzero mobile counters.
     */
    private boolean baselineSet = false;

    /**
     * Usage carried over from finished sessions; totals are base plus session.
     */
    private long baseTotalDown = 0, baseTotalUp = 0;
    private long baseMobileDown = 0, baseMobileUp = 0;
    private long baseRoamDown = 0, baseRoamUp = 0;

    /**
     * Index into the 19-slot per-type arrays, taken from the telephony network type.
     */
    private int networkType = 0;
    /**
     * Highest single-sample mobile or roaming traffic seen for each network type.
     */
    private final long[] dailyPeakTotal = new long[19];
    private final long[] roamDownSums = new long[19];
    private final long[] roamUpSums = new long[19];
    private final long[] roamDownPeaks = new long[19];
    private final long[] roamUpPeaks = new long[19];

    private final long[] mobileDownSums = new long[19];
    private final long[] mobileUpSums = new long[19];
    private final long[] mobileDownPeaks = new long[19];
    private final long[] mobileUpPeaks = new long[19];

    private final long[] wifiDownSums = new long[19];
    private final long[] wifiUpSums = new long[19];
    private final long[] wifiDownPeaks = new long[19];
    private final long[] wifiUpPeaks = new long[19];

    /**
     * Copies of the computed sums, read by refreshDisplay when usage statistics are not granted.
     */
    private long roamTotalBytes = 0, mobileTotalBytes = 0, wifiTotalBytes = 0;
    /**
     * Selects whether mobile counter growth goes to the mobile or the roaming markers; updated
     * only in handleNetworkChange.
     */
    private boolean onRoaming = false;

    /**
     * True while a background save runs; a second request then sets pendingUpdate instead of
     * starting a thread.
     */
    private boolean updating = false;

    private boolean pendingUpdate = false;

    /**
     * Receives telephony callbacks: data connection changes refresh the network type, and service
     * state changes set networkStatus from the roaming state.
     */
    private class PhoneSignalListener extends PhoneStateListener {
        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            updateNetworkType();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            // A stored flag remembers that roaming began. On entering roaming with usage-stats
            // permission, usage is synced only while the flag is still clear, then the flag is
            // set, so repeated callbacks sync once.
            if (telephony.isNetworkRoaming()) {
                networkStatus = 1;
                if (DataUsagePermission.isStatsGranted(prefs)) {
                    if (!prefs.getBoolean("fRaka4RafRe4uveZepAsat", false)) {
                        UsageReporter usageReporter = new UsageReporter(context, prefs, prefsEditor);
                        usageReporter.syncUsage();
                    }
                    prefsEditor.putBoolean("fRaka4RafRe4uveZepAsat", true).apply();
                    saveHistoryIfDue();
                }
            } else {
                // Leaving roaming takes a usage snapshot only if the flag says roaming was active,
                // then clears the flag.
                networkStatus = 0;
                if (DataUsagePermission.isStatsGranted(prefs)) {
                    if (prefs.getBoolean("fRaka4RafRe4uveZepAsat", false)) {
                        UsageReporter usageReporter = new UsageReporter(context, prefs, prefsEditor);
                        usageReporter.saveUsageSnapshot();
                    }
                    prefsEditor.putBoolean("fRaka4RafRe4uveZepAsat", false).apply();
                    saveHistoryIfDue();
                }
            }
        }
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    private void registerPhoneListener() {
        // telephony is kept for updateNetworkType, the roaming check and onDestroy.
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        signalListener = new PhoneSignalListener();
        // Service state (roaming) and data connection state changes
        telephony.listen(signalListener, PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    private void initConnectivity() {
        connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Any exception, including the one from a missing active network, leaves the result false, so
     * Wi-Fi counts as inactive whenever the state cannot be read.
     */
    private boolean isWifiActive() {
        boolean ret = false;
        try {
            activeNetwork = connectivity.getActiveNetworkInfo();
            wifiConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            ret = wifiConnected;
        } catch (Exception ex){
        }
        return ret;
    }

    /**
     * Refreshes the network type whenever the Wi-Fi state changes.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkType();
        }
    }


    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, filter);
    }

    private void unregisterWifiReceiver() {
        unregisterReceiver(wifiReceiver);
    }

    private void updateScreenState() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // isInteractive is used on API 20 and later, isScreenOn on older releases.
        screenOn = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn());
    }

    @SuppressLint("CommitPrefEdits")
    private void initPreferences() {
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Lets the polling loop run once startPollingThread is called.
        monitoring = true;
    }

    /**
     * Persists all markers, bases and per-type arrays, then updates the graph and period figures
     * and reloads the counts they produce. It runs on save threads and on the sampling thread from
     * checkNewDay, hence the lock.
     */
    private synchronized void saveData(boolean savePeriod) {
        prefsEditor.putLong("newDayInMs", newDayMs);
        prefsEditor.putBoolean("firstRunData", false);

        prefsEditor.putBoolean("swabehuJu5tace4re8utad", baselineSet);
        prefsEditor.putLong("FedReBAmutRevuf2Thes", startTotalRx);
        prefsEditor.putLong("6Ame2atArUduYucrAV5t", startTotalTx);
        prefsEditor.putLong("wa7h2f2drAteqUxe4Uqu", startMobileRx);
        prefsEditor.putLong("vajUmaFucr8fUspeprat", startMobileTx);
        prefsEditor.putLong("5p5chahabraxuzex8Daq", startRoamRx);
        prefsEditor.putLong("za4rafeswaZUreyaheCU", startRoamTx);
        prefsEditor.putLong("tHAkuyukE2wewrE6r3de", peakTotalRx);
        prefsEditor.putLong("s8u6ehEbrekevA24adat", peakTotalTx);
        prefsEditor.putLong("yezazazuwrE7wec8ABrA", peakMobileRx);
        prefsEditor.putLong("vakudAxapadu35zesTut", peakMobileTx);
        prefsEditor.putLong("C6phewRAThenuphAbEJa", peakRoamRx);
        prefsEditor.putLong("hU2pucrubacre4acavus", peakRoamTx);
        prefsEditor.putLong("sexUg6x4pedaswejabab", sessionTotalRx);
        prefsEditor.putLong("yEfrayaD6h77teCruSpu", sessionTotalTx);
        prefsEditor.putLong("haCu6rupechuVuxUCrEd", sessionMobileRx);
        prefsEditor.putLong("Ch2V56UgAkubUp4aBRUQ", sessionMobileTx);
        prefsEditor.putLong("chagEj4HaVachUq3puc2", sessionRoamRx);
        prefsEditor.putLong("cHaYucruChuFrEkede3E", sessionRoamTx);
        prefsEditor.putLong("bRAdrA7ed7eSwuswEwre", baseTotalDown);
        prefsEditor.putLong("yAtukechUmEt3ePhaTh4", baseTotalUp);
        prefsEditor.putLong("5ASwaTr2bUphaxAT3BrU", baseMobileDown);
        prefsEditor.putLong("ras4WaTRuRuMUxecRavu", baseMobileUp);
        prefsEditor.putLong("treJarubretr5Yu3A4ac", baseRoamDown);
        prefsEditor.putLong("ThuHap4utetusPEwreHu", baseRoamUp);
        // Totals are recomputed here so the saved sums match the markers just written.
        computeTotals();
        // Later flush checks are measured from the peaks just stored, not the live counters.
        lastSavedTotalRx = peakTotalRx;
        lastSavedTotalTx = peakTotalTx;

        prefsEditor.putLong("savedMobiDow", mobileDown);
        prefsEditor.putLong("savedMobiUpl", mobileUp);
        prefsEditor.putLong("savedMobiSum", mobileSum);
        prefsEditor.putLong("savedRoamDow", roamDown);
        prefsEditor.putLong("savedRoamUpl", roamUp);
        prefsEditor.putLong("savedRoamSum", roamSum);
        prefsEditor.putLong("savedWifiDow", wifiDown);
        prefsEditor.putLong("savedWifiUpl", wifiUp);
        prefsEditor.putLong("savedWifiSum", wifiSum);

        for (int i = 0; i < 19; i++) {

            prefsEditor.putLong("savedNetworkDoSu.R." + i, roamDownSums[i]);
            prefsEditor.putLong("savedNetworkUpSu.R." + i, roamUpSums[i]);
            prefsEditor.putLong("savedNetworkDoMa.R." + i, roamDownPeaks[i]);
            prefsEditor.putLong("savedNetworkUpMa.R." + i, roamUpPeaks[i]);

            prefsEditor.putLong("savedNetworkDoSu.M." + i, mobileDownSums[i]);
            prefsEditor.putLong("savedNetworkUpSu.M." + i, mobileUpSums[i]);
            prefsEditor.putLong("savedNetworkDoMa.M." + i, mobileDownPeaks[i]);
            prefsEditor.putLong("savedNetworkUpMa.M." + i, mobileUpPeaks[i]);

            prefsEditor.putLong("savedNetworkDoSu.W." + i, wifiDownSums[i]);
            prefsEditor.putLong("savedNetworkUpSu.W." + i, wifiUpSums[i]);
            prefsEditor.putLong("savedNetworkDoMa.W." + i, wifiDownPeaks[i]);
            prefsEditor.putLong("savedNetworkUpMa.W." + i, wifiUpPeaks[i]);

            // The stored peak per network type only ever grows
            String mx = "savedNetworkDUMa." + i;
            if (dailyPeakTotal[i] > prefs.getLong(mx, 0)) {
                prefsEditor.putLong(mx, dailyPeakTotal[i]);
            }
        }
        prefsEditor.apply();

        // Only the day rollover in checkNewDay passes true; every other save passes false.
        if (savePeriod) {
            // Without usage-stats permission the daily graph tables are filled from TrafficStats
            // figures; with it, from the usage collector.
            if (!DataUsagePermission.isStatsGranted(prefs)) {
                TrafficStatsUpdater.updateDailyGraphData(context, "tableRoaming", "ROAMING", prefsEditor);
                TrafficStatsUpdater.updateDailyGraphData(context, "tableMobile", "MOBILE", prefsEditor);
                TrafficStatsUpdater.updateDailyGraphData(context, "tableWifi", "WIFI", prefsEditor);
            } else {

                DataUsageCollector usageCollector = new DataUsageCollector(context, prefs, prefsEditor);
                usageCollector.recordDailyUsage("zAVun5dekePH84uDrEg4pU", "ROAMING");
                usageCollector.recordDailyUsage("sWECatHAwruCrU3Eta8eth", "MOBILE");
                usageCollector.recordDailyUsage("raP5preprU3H2NUbruCHEp", "WIFI");
            }

            TrafficStatsUpdater.updateMaxGraphValues(context, prefsEditor);
        }
        // Period figures are refreshed on every save, whatever savePeriod is.
        TrafficStatsUpdater.updatePeriodData(context, prefs, prefsEditor);
        // Counts and volumes are reloaded from the figures just computed, so the warnings and the
        // notification show what was stored.
        loadSavedCounters();
        // Each network's count is written using the count just reloaded.
        CounterWriter.writeCounter(context, prefs, prefsEditor, roamingCount, "zAVun5dekePH84uDrEg4pU");
        CounterWriter.writeCounter(context, prefs, prefsEditor, mobileCount, "sWECatHAwruCrU3Eta8eth");
        CounterWriter.writeCounter(context, prefs, prefsEditor, wifiCount, "raP5preprU3H2NUbruCHEp");
        loadPeriodBytes();
        // Lets receivers of the package's update action know a save finished.
        sendUpdateBroadcast();
    }

    /**
     * Restores everything saveData stored; absent keys give 0, except firstRun, which defaults to
     * true so a fresh install resets on its first sample.
     */
    private void loadData() {
        newDayMs = prefs.getLong("newDayInMs", 0);
        firstRun = prefs.getBoolean("firstRunData", true);
        baselineSet = prefs.getBoolean("swabehuJu5tace4re8utad", false);

        startTotalRx = prefs.getLong("FedReBAmutRevuf2Thes", 0);
        startTotalTx = prefs.getLong("6Ame2atArUduYucrAV5t", 0);
        startMobileRx = prefs.getLong("wa7h2f2drAteqUxe4Uqu", 0);
        startMobileTx = prefs.getLong("vajUmaFucr8fUspeprat", 0);
        startRoamRx = prefs.getLong("5p5chahabraxuzex8Daq", 0);
        startRoamTx = prefs.getLong("za4rafeswaZUreyaheCU", 0);

        peakTotalRx = prefs.getLong("tHAkuyukE2wewrE6r3de", 0);
        peakTotalTx = prefs.getLong("s8u6ehEbrekevA24adat", 0);
        peakMobileRx = prefs.getLong("yezazazuwrE7wec8ABrA", 0);
        peakMobileTx = prefs.getLong("vakudAxapadu35zesTut", 0);
        peakRoamRx = prefs.getLong("C6phewRAThenuphAbEJa", 0);
        peakRoamTx = prefs.getLong("hU2pucrubacre4acavus", 0);

        sessionTotalRx = prefs.getLong("sexUg6x4pedaswejabab", 0);
        sessionTotalTx = prefs.getLong("yEfrayaD6h77teCruSpu", 0);
        sessionMobileRx = prefs.getLong("haCu6rupechuVuxUCrEd", 0);
        sessionMobileTx = prefs.getLong("Ch2V56UgAkubUp4aBRUQ", 0);
        sessionRoamRx = prefs.getLong("chagEj4HaVachUq3puc2", 0);
        sessionRoamTx = prefs.getLong("cHaYucruChuFrEkede3E", 0);

        baseTotalDown = prefs.getLong("bRAdrA7ed7eSwuswEwre", 0);
        baseTotalUp = prefs.getLong("yAtukechUmEt3ePhaTh4", 0);
        baseMobileDown = prefs.getLong("5ASwaTr2bUphaxAT3BrU", 0);
        baseMobileUp = prefs.getLong("ras4WaTRuRuMUxecRavu", 0);
        baseRoamDown = prefs.getLong("treJarubretr5Yu3A4ac", 0);
        baseRoamUp = prefs.getLong("ThuHap4utetusPEwreHu", 0);

        // A stored status that differs from the next live one makes the first sample fold the
        // session into the base.
        lastNetworkStatus = prefs.getInt(lastNetworkKey, 0);

        for (int i = 0; i < 19; i++) {
            dailyPeakTotal[i] = prefs.getLong("savedNetworkDUMa." + i, 0);

            roamDownSums[i] = prefs.getLong("savedNetworkDoSu.R." + i, 0);
            roamUpSums[i] = prefs.getLong("savedNetworkUpSu.R." + i, 0);
            roamDownPeaks[i] = prefs.getLong("savedNetworkDoMa.R." + i, 0);
            roamUpPeaks[i] = prefs.getLong("savedNetworkUpMa.R." + i, 0);

            mobileDownSums[i] = prefs.getLong("savedNetworkDoSu.M." + i, 0);
            mobileUpSums[i] = prefs.getLong("savedNetworkUpSu.M." + i, 0);
            mobileDownPeaks[i] = prefs.getLong("savedNetworkDoMa.M." + i, 0);
            mobileUpPeaks[i] = prefs.getLong("savedNetworkUpMa.M." + i, 0);

            wifiDownSums[i] = prefs.getLong("savedNetworkDoSu.W." + i, 0);
            wifiUpSums[i] = prefs.getLong("savedNetworkUpSu.W." + i, 0);
            wifiDownPeaks[i] = prefs.getLong("savedNetworkDoMa.W." + i, 0);
            wifiUpPeaks[i] = prefs.getLong("savedNetworkUpMa.W." + i, 0);

        }

        loadSavedCounters();
    }


    // Saves on a background thread; a request arriving while saving runs once more afterwards
    private synchronized void saveDataAsync(final boolean savePeriod) {
        if (!updating) {
            updating = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveData(savePeriod);
                    synchronized (ServiceData.this) {
                        updating = false;
                        if (pendingUpdate) {
                            pendingUpdate = false;
                            // Reentering while holding the lock is allowed, and the rerun uses the
                            // same savePeriod.
                            saveDataAsync(savePeriod);
                        }
                    }
                }
            }).start();
        } else {
            pendingUpdate = true;
        }
    }

    /**
     * Each key is one of the three network keys used with CounterWriter followed by a shared
     * suffix.
     */
    private void loadSavedCounters() {
        roamingCount = prefs.getInt("zAVun5dekePH84uDrEg4pUWrudaPu8uru8AQ7DRAfrUp", 0);
        mobileCount = prefs.getInt("sWECatHAwruCrU3Eta8ethWrudaPu8uru8AQ7DRAfrUp", 0);
        wifiCount = prefs.getInt("raP5preprU3H2NUbruCHEpWrudaPu8uru8AQ7DRAfrUp", 0);
        roamVolume = prefs.getLong("zAVun5dekePH84uDrEg4pUvuw7abe5afuxufaT6EzABA", 0);
        mobileVolume = prefs.getLong("sWECatHAwruCrU3Eta8ethvuw7abe5afuxufaT6EzABA", 0);
        wifiVolume = prefs.getLong("raP5preprU3H2NUbruCHEpvuw7abe5afuxufaT6EzABA", 0);
    }

    // Moves start and peak markers to the current counters and restarts the session; with
    // includeSession it also clears the base totals and the per-network-type sums and peaks
    private void resetCounters(boolean includeSession) {
        startTotalRx = totalRx;
        startTotalTx = totalTx;
        startMobileRx = mobileRx;
        startMobileTx = mobileTx;
        // Roaming markers follow the mobile counters, because roaming traffic is read from those
        // same counters; onRoaming decides which pair advances.
        startRoamRx = mobileRx;
        startRoamTx = mobileTx;
        peakTotalRx = totalRx;
        peakTotalTx = totalTx;
        peakMobileRx = mobileRx;
        peakMobileTx = mobileTx;
        peakRoamRx = mobileRx;
        peakRoamTx = mobileTx;
        // The session restarts at the new markers; callers that keep it have folded it into the base.
        sessionTotalRx = 0;
        sessionTotalTx = 0;
        sessionMobileRx = 0;
        sessionMobileTx = 0;
        sessionRoamRx = 0;
        sessionRoamTx = 0;

        if (includeSession) {
            baseTotalDown = 0;
            baseTotalUp = 0;
            baseMobileDown = 0;
            baseMobileUp = 0;
            baseRoamDown = 0;
            baseRoamUp = 0;

            for (int i = 0; i < 19; i++) {
                roamDownSums[i] = 0;
                roamUpSums[i] = 0;
                roamDownPeaks[i] = 0;
                roamUpPeaks[i] = 0;

                mobileDownSums[i] = 0;
                mobileUpSums[i] = 0;
                mobileDownPeaks[i] = 0;
                mobileUpPeaks[i] = 0;

                wifiDownSums[i] = 0;
                wifiUpSums[i] = 0;
                wifiDownPeaks[i] = 0;
                wifiUpPeaks[i] = 0;
            }

            // reset is cleared only when the base totals are cleared too.
            reset = false;
        }
    }

    /**
     * refreshDisplay scales these by 1024 * 1024 before adding them to byte totals.
     */
    private void loadPeriodBytes() {
        roamPeriodBytes = prefs.getLong("zAVun5dekePH84uDrEg4pUyU6hephasWuswewrac6ehe", 0);
        mobilePeriodBytes = prefs.getLong("sWECatHAwruCrU3Eta8ethyU6hephasWuswewrac6ehe", 0);
        wifiPeriodBytes = prefs.getLong("raP5preprU3H2NUbruCHEpyU6hephasWuswewrac6ehe", 0);
    }

    /**
     * Formats speed, remaining period and volumes, then pushes them to the widget and the
     * notification. For example, 512,000 bytes is 500 KB/s, and 2,621,440 bytes is 2560 KB, shown
     * as 2560 / 1024 = 2.5 MB/s after rounding to one decimal.
     */
    private void refreshDisplay(boolean roaming) {
        speedKb = currentBytes / 1024;
        if (speedKb < 1024) {
            speedText = Long.toString(speedKb);
            speedUnit = "KB/s";
        } else {
            speedText = Float.toString(FloatRounder.roundFloat(speedKb / 1024f, 1));
            speedUnit = "MB/s";
        }
        // Period type 0 shows hours left today; any other value shows the stored remaining days.
        if (prefs.getInt("pubPeriodTypeSel", 2) == 0) {
            periodText = Long.toString(DateUtils.hoursLeftToday());
            periodUnit = getString(R.string.unit_hours);
        } else {
            periodText = Long.toString(prefs.getLong("pubPeriodDayRema", 0));
            periodUnit = getString(R.string.unit_days);
        }

        // Without usage-stats permission volumes come from this service's sums plus the period
        // bytes; with it, straight from preferences.
        if (!DataUsagePermission.isStatsGranted(prefs)) {
            if (roaming) {
                primaryVolumeText = Long.toString(ByteConverter.convert(roamTotalBytes + roamPeriodBytes *1024*1024));
                primaryCount = roamingCount;
                primaryVolume = roamVolume;
            } else {
                primaryVolumeText = Long.toString(ByteConverter.convert(mobileTotalBytes + mobilePeriodBytes *1024*1024));
                primaryCount = mobileCount;
                primaryVolume = mobileVolume;
            }
            wifiVolumeText = Long.toString(ByteConverter.convert(wifiTotalBytes + wifiPeriodBytes *1024*1024));

        } else {
            if (roaming) {
                primaryVolumeText = Long.toString(prefs.getLong("zAVun5dekePH84uDrEg4pUC4ubrUgexApamefrApRufR", 0));
                primaryCount = prefs.getInt("zAVun5dekePH84uDrEg4pUWrudaPu8uru8AQ7DRAfrUp", 0);
                primaryVolume = prefs.getLong("zAVun5dekePH84uDrEg4pUvuw7abe5afuxufaT6EzABA", 0);
            } else {
                primaryVolumeText = Long.toString(prefs.getLong("sWECatHAwruCrU3Eta8ethC4ubrUgexApamefrApRufR", 0));
                primaryCount = prefs.getInt("sWECatHAwruCrU3Eta8ethWrudaPu8uru8AQ7DRAfrUp", 0);
                primaryVolume = prefs.getLong("sWECatHAwruCrU3Eta8ethvuw7abe5afuxufaT6EzABA", 0);
            }

            wifiVolumeText = Long.toString(prefs.getLong("raP5preprU3H2NUbruCHEpC4ubrUgexApamefrApRufR", 0));
            wifiCount = prefs.getInt("raP5preprU3H2NUbruCHEpWrudaPu8uru8AQ7DRAfrUp", 0);
            wifiVolume = prefs.getLong("raP5preprU3H2NUbruCHEpvuw7abe5afuxufaT6EzABA", 0);
        }
        if (widgetEnabled) {
            WidgetUpdater.updateWidgetViews(context, widgetManager, widgetComponent, speedText, speedUnit, primaryVolumeText, wifiVolumeText, primaryCount, periodText, periodUnit, roaming);
        }

        // When notifications are off the notification is cancelled once, guarded by notified.
        if (notifEnabled) {

            NetworkNotifier.showSpeedNotification(context, compactMode, currentBytes, primaryVolumeText, wifiVolumeText, primaryCount, wifiCount, primaryVolume, wifiVolume, periodText, periodUnit);
        } else {
            if (!notified) {
                NetworkNotifier.cancelNotification(context);
                notified = true;
            }

        }
    }

    private void initBroadcastIntent() {
        // The action is the package name plus ".MSD", so only components listening for that exact
        // action receive it.
        broadcastAction = getPackageName() + ".MSD";
        broadcastIntent = new Intent(broadcastAction);
    }

    private void sendUpdateBroadcast() {
        context.sendBroadcast(broadcastIntent);
    }

    // Waits for the next full second, then starts the sampling loop
    private void startPollingThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long nextTick = System.currentTimeMillis() / 1000 * 1000 + 1000;
                while (monitoring) {
                    try {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime >= nextTick) {

                            startSampling();
                        }
                        Thread.sleep(10);
                    } catch (Exception e) {
                        // Errors are logged and the loop keeps polling.
                        ErrorLogger.logError(context, "MSD.LSR", e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Starts the one-second sampling thread that runs until onDestroy clears looping.
     */
    private void startSampling() {
        // Clearing monitoring ends the polling loop that called this.
        monitoring = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (looping) {
                    try {
                        loopStart = System.currentTimeMillis();
                        sampleTraffic();
                        saveHistoryIfDue();
                        // Sleeps the interval adjusted on the previous pass.
                        Thread.sleep(intervalMs);

                        loopEnd = System.currentTimeMillis();
                        // Drift past the one-second mark shortens the next sleep
                        long delay = loopEnd - (loopStart / 1000 * 1000) - 1000;

                        if (delay > 0 && delay < 1000) {
                            intervalMs = 1000 - delay;
                        }
                    } catch (Exception e) {
                        // An exception is logged and the loop goes on with the next pass.
                        ErrorLogger.logError(context, "MSD.LoopStart", e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Records one history interval per save period; it is called from the sampling loop, the
     * roaming listener and the day rollover. The first call finds lastSaveTime at 0 and is due at
     * once.
     */
    private void saveHistoryIfDue() {
        now = System.currentTimeMillis();
        if (now > lastSaveTime + savePeriodMs) {
            if (lastSaveTime == 0) {
                // The first interval starts at the beginning of today.
                lastSaveTime = DateUtils.todayMs();
            }
            // The interval is labelled with the network kind derived from the current roaming
            // status.
            HistoryRecorder.recordInterval(context, lastSaveTime, now, NetworkTypes.fromStatus(networkStatus));
            lastSaveTime = now;
            if (!saving) {
                startAppTrafficUpdate();
            }
        }
    }

    /**
     * Runs only on API 23 and later; saving is set around the call so saveHistoryIfDue does not
     * start it again meanwhile.
     */
    private void startAppTrafficUpdate() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            saving = true;
            TrafficStatsUpdater.startTrafficUpdate(context, networkStatus);
            saving = false;
        }
    }

    /**
     * Runs once per second: reads the counters, takes deltas, handles reset, counter drop or
     * growth, then the day rollover, a roaming switch, per-type accumulation and the display, in
     * that order.
     */
    private void sampleTraffic() {
        mobileRx = TrafficStats.getMobileRxBytes();
        totalRx  = TrafficStats.getTotalRxBytes();
        mobileTx = TrafficStats.getMobileTxBytes();
        totalTx  = TrafficStats.getTotalTxBytes();

        // The first sample of a run measures its deltas from the current counters.
        if (!initialized) {
            lastTotalRx = totalRx;
            lastTotalTx = totalTx;
            lastMobileRx = mobileRx;
            lastMobileTx = mobileTx;
        }
        deltaTotalRx = totalRx - lastTotalRx;
        deltaTotalTx = totalTx - lastTotalTx;
        deltaMobileRx = mobileRx - lastMobileRx;
        deltaMobileTx = mobileTx - lastMobileTx;

        // First run starts every counter from the current values and stores them.
        if (firstRun) {
            resetCounters(true);
            saveDataAsync(false);
            firstRun = false;
        } else if (totalRx < startTotalRx || totalTx < startTotalTx) {
            // System counters went back (e.g. after a reboot): keep what was counted so far
            baseTotalDown += peakTotalRx - startTotalRx;
            baseTotalUp += peakTotalTx - startTotalTx;
            baseMobileDown += peakMobileRx- startMobileRx;
            baseMobileUp += peakMobileTx- startMobileTx;
            baseRoamDown += peakRoamRx - startRoamRx;
            baseRoamUp += peakRoamTx - startRoamTx;

            resetCounters(false);
            saveDataAsync(false);
        } else if (totalRx > peakTotalRx||totalTx > peakTotalTx) {
            updatePeaks();
            checkFlushThreshold();

        }

        checkNewDay();
        handleNetworkChange();

        accumulateTraffic();

        updateNotifications();

        // The first sample of each run stores its state once, after all steps above.
        if (!initialized) {
            initialized = true;
            saveDataAsync(false);
        }
    }

    /**
     * Raises the peaks to the current counters, crediting mobile counter growth to the roaming
     * pair when onRoaming is set, then recomputes sessions and totals.
     */
    private void updatePeaks() {
        if (totalRx > peakTotalRx) peakTotalRx = totalRx;
        if (totalTx > peakTotalTx) peakTotalTx = totalTx;

        if(!onRoaming){

            if (mobileRx > peakMobileRx) {
                peakMobileRx = mobileRx;
            }
            if (mobileTx > peakMobileTx) {
                peakMobileTx = mobileTx;
            }

        } else {

            if (mobileRx > peakRoamRx) {
                peakRoamRx = mobileRx;
            }
            if (mobileTx > peakRoamTx) {
                peakRoamTx = mobileTx;
            }
        }

        // First mobile traffic seen: set the mobile baseline once
        boolean baselineNew = !baselineSet && (mobileRx > 0 || mobileTx > 0);
        if (baselineNew) {
            // Markers move to the current mobile counters only when this sample's mobile delta
            // exceeds its total delta; either way the baseline is marked set, so this runs once.
            if (deltaMobileRx + deltaMobileTx > deltaTotalRx + deltaTotalTx) {
                startMobileRx = mobileRx;
                startMobileTx = mobileTx;

                startRoamRx = mobileRx;
                startRoamTx = mobileTx;

                peakMobileRx = mobileRx;
                peakMobileTx = mobileTx;

                peakRoamRx = mobileRx;
                peakRoamTx = mobileTx;
            }
            baselineSet = true;
        }

        // For example, start 1,000 and peak 3,500 give a session of 2,500 bytes.
        sessionTotalRx = peakTotalRx - startTotalRx;
        sessionTotalTx = peakTotalTx - startTotalTx;
        sessionMobileRx = peakMobileRx - startMobileRx;
        sessionMobileTx = peakMobileTx - startMobileTx;
        sessionRoamRx = peakRoamRx - startRoamRx;
        sessionRoamTx = peakRoamTx - startRoamTx;

        computeTotals();
        // Saved once the session values it stores are computed
        if (baselineNew) {
            saveDataAsync(false);
        }
    }

    /**
     * Wi-Fi has no counter of its own: it is the total minus mobile minus roaming. For example,
     * totalDown 10,000, mobileDown 3,000 and roamDown 1,000 give wifiDown 6,000.
     */
    private void computeTotals() {
        totalDown = baseTotalDown + sessionTotalRx;
        totalUp = baseTotalUp + sessionTotalTx;
        totalSum = totalDown + totalUp;

        mobileDown = baseMobileDown + sessionMobileRx;
        mobileUp = baseMobileUp + sessionMobileTx;
        mobileSum = mobileDown + mobileUp;

        roamDown = baseRoamDown + sessionRoamRx;
        roamUp = baseRoamUp + sessionRoamTx;
        roamSum = roamDown + roamUp;

        wifiDown = totalDown - mobileDown - roamDown;
        wifiUp = totalUp - mobileUp - roamUp;
        wifiSum = totalSum - mobileSum - roamSum;

        mobileTotalBytes = mobileSum;
        roamTotalBytes = roamSum;
        wifiTotalBytes = wifiSum;

        // Mobile or roaming usage can never exceed the total; restart its baseline if it does
        if(!onRoaming){
            if(mobileSum > totalSum) {
                startMobileRx = mobileRx;
                startMobileTx = mobileTx;
            }
        } else {

            if(roamSum > totalSum) {
                startRoamRx = mobileRx;
                startRoamTx = mobileTx;
            }
        }
    }

    /**
     * The sample's growth was already credited to the old pair by updatePeaks; from here on,
     * growth goes to the pair for the new status.
     */
    private void handleNetworkChange() {
        if (lastNetworkStatus != networkStatus) {
            baseTotalDown += sessionTotalRx;
            baseTotalUp += sessionTotalTx;
            baseMobileDown += sessionMobileRx;
            baseMobileUp += sessionMobileTx;
            baseRoamDown += sessionRoamRx;
            baseRoamUp += sessionRoamTx;
            resetCounters(false);

            lastNetworkStatus = networkStatus;
            onRoaming = networkStatus == 1;
        }
    }

    /**
     * When the rollover time passes, the day is saved with its graph data, all counters restart,
     * and the next rollover becomes the start of tomorrow. Roaming usage is synced first when
     * permitted.
     */
    private void checkNewDay() {
        if (System.currentTimeMillis() > newDayMs) {
            // The save runs here on the sampling thread, so the graph data is written before
            // resetCounters clears the sums.
            saveData(true);
            resetCounters(true);

            loadPeriodBytes();
            if (DataUsagePermission.isStatsGranted(prefs) && networkStatus == 1) {
                new UsageReporter(context, prefs, prefsEditor).syncUsage();
            }

            newDayMs = DateUtils.todayMs() + DateUtils.dayMs;
            saveHistoryIfDue();
        } else {
            // In the last 5 s before the rollover, the apps service records the ending day's traffic.
            if (System.currentTimeMillis() + 5000 > newDayMs) {
                ServiceStarter serviceStarter = new ServiceStarter(context);
                serviceStarter.startAppsService();
            }
            // Idle ticks are counted only on samples without a rollover.
            countIdleTick();
        }
    }

    /**
     * Saves every 900 samples whatever the traffic, so little is lost if the process dies.
     */
    private void countIdleTick() {
        idleTicks++;
        if (idleTicks == MAX_IDLE_TICKS) {
            saveDataAsync(false);
            idleTicks = 0;
        }
    }

    /**
     * For example, with lastSavedTotalRx 1,000,000 and totalRx 1,200,000, plus 70,000 new sent
     * bytes, 270,000 exceeds 262,144 and a save starts.
     */
    private void checkFlushThreshold() {
        long dRx = totalRx - lastSavedTotalRx;
        long dTx = totalTx - lastSavedTotalTx;
        if (dRx + dTx > MAX_DIFF_BYTES) {
            saveDataAsync(false);
        }
    }

    /**
     * Turns the sample's deltas into the current speed and per-type sums and peaks, then advances
     * the last-seen counters.
     */
    private void accumulateTraffic() {
        // A falling mobile counter counts as no mobile traffic for this sample.
        if (deltaMobileRx < 0 || deltaMobileTx < 0) {
            deltaMobileRx = 0;
            deltaMobileTx = 0;
        }
        currentBytes = deltaTotalRx + deltaTotalTx;

        // If a total counter fell, every last-seen value is taken over so the next deltas start
        // from the new readings. Otherwise each one only moves up.
        if (totalRx < lastTotalRx || totalTx < lastTotalTx) {
            lastTotalRx = totalRx;
            lastTotalTx = totalTx;
            lastMobileRx = mobileRx;
            lastMobileTx = mobileTx;
        } else {
            if (totalRx > lastTotalRx) lastTotalRx = totalRx;
            if (totalTx > lastTotalTx) lastTotalTx = totalTx;
            if (mobileRx > lastMobileRx) lastMobileRx = mobileRx;
            if (mobileTx > lastMobileTx) lastMobileTx = mobileTx;
        }

        // Per-type figures change only when total traffic grew in this sample.
        if (deltaTotalRx > 0 || deltaTotalTx > 0) {
            mobileDeltaRx = deltaMobileRx;
            mobileDeltaTx = deltaMobileTx;
            mobileDeltaSum = deltaMobileRx + deltaMobileTx;

            // On Wi-Fi only the largest per-sample totals are kept, in slot 1 of the Wi-Fi peak
            // arrays.
            if(isWifiActive()){

                    if (deltaTotalRx > wifiDownPeaks[1]) {
                        wifiDownPeaks[1] = deltaTotalRx;
                    }

                    if (deltaTotalTx > wifiUpPeaks[1]) {
                        wifiUpPeaks[1] = deltaTotalTx;
                    }
            }else if(networkStatus == 0){

                // networkType indexes arrays of 19 slots; updateNetworkType keeps it between 0 and 18.
                mobileDownSums[networkType] += mobileDeltaRx;
                mobileUpSums[networkType] += mobileDeltaTx;

                if (mobileDeltaRx > mobileDownPeaks[networkType]) {
                    mobileDownPeaks[networkType] = mobileDeltaRx;
                }

                if (mobileDeltaTx > mobileUpPeaks[networkType]) {
                    mobileUpPeaks[networkType] = mobileDeltaTx;
                }

                if (mobileDeltaRx + mobileDeltaTx > dailyPeakTotal[networkType]) {
                    dailyPeakTotal[networkType] = mobileDeltaRx + mobileDeltaTx;
                }
            } else {

                roamDownSums[networkType] += mobileDeltaRx;
                roamUpSums[networkType] += mobileDeltaTx;

                if (mobileDeltaRx > roamDownPeaks[networkType]) {
                    roamDownPeaks[networkType] = mobileDeltaRx;
                }

                if (mobileDeltaTx > roamUpPeaks[networkType]) {
                    roamUpPeaks[networkType] = mobileDeltaTx;
                }

                if (mobileDeltaRx + mobileDeltaTx > dailyPeakTotal[networkType]) {
                    dailyPeakTotal[networkType] = mobileDeltaRx + mobileDeltaTx;
                }
            }

        }

    }

    /**
     * Called from telephony, Wi-Fi and unlock events; the raw type is stored, the clamped one is
     * used as the array index.
     */
    private void updateNetworkType() {
        int type = telephony.getNetworkType();
        // A type beyond the 19 slots (such as 5G, 20) is counted in slot 0, unknown.
        networkType = type < 19 ? type : 0;
        prefsEditor.putInt("statusNetwork", type).apply();
        // With the status option on, the network type notification shows only while the screen is
        // on.
        if (prefs.getBoolean("prefNetworkStatus", false)) {
            if (screenOn) {
                NetworkTypeNotifier.showMaxSpeedNotification(context, prefs, type);
            } else {
                NetworkTypeNotifier.cancelNotification(context);
            }
        }
    }

    /**
     * Called when the screen turns off, to remove the network type notification.
     */
    private void refreshStatusNotification() {
        if (prefs.getBoolean("prefNetworkStatus", false)) {
            NetworkTypeNotifier.cancelNotification(context);
        }
    }

    /**
     * Defaults: notification on, persist mode 1, show mode 1, widget off.
     */
    private void loadSettings() {
        notifEnabled = prefs.getBoolean("prefNotificEnabled", true);
        persistMode = prefs.getInt("prefNotificPersistV2", 1);
        notifShows = prefs.getInt("prefNotificShows", 1);
        widgetEnabled = prefs.getBoolean("prefWidgetEnabled", false);
    }

    // Redraw only when the speed or layout changed, unless a refresh was forced
    private void shouldRefresh() {
        changed = false;
        if (lastBytes != currentBytes || lastCompactMode != compactMode) {
            changed = true;
        } else {
            // When nothing changed, a pending forced refresh still counts once and is then
            // consumed.
            changed = forceRefresh;
        }
        forceRefresh = false;
    }

    /**
     * Stores what was just displayed, for the next shouldRefresh comparison.
     */
    private void saveLastState() {
        lastBytes = currentBytes;
        lastCompactMode = compactMode;
    }

    /**
     * Decides each second whether the notification is shown, compacted or cancelled, from the
     * screen state, recent traffic and the persist and show settings.
     */
    private void updateNotifications() {
        if (!notifEnabled && !widgetEnabled) {
            if (!notified) {
                NetworkNotifier.cancelNotification(context);
                notified = true;
            }
        } else {
            // Under 1 KB counts as no traffic, and the zeroed value is also what is displayed and
            // stored by saveLastState.
            if (currentBytes < 1024)
                currentBytes = 0;
            if (screenOn) {
                if (currentBytes > kbThreshold) {
                    quietCount = 0;
                    compactMode = false;
                    visible = true;
                } else {
                    // After traffic stops, the full layout shows for 11 quiet samples, then the
                    // compact layout until quietCount reaches 60 (49 more), then the notification
                    // hides.
                    if (quietCount < compactAfterQuiet) {
                        quietCount++;
                        compactMode = false;
                        visible = true;
                    } else if (quietCount == compactAfterQuiet) {
                        quietCount++;
                        compactMode = false;
                        visible = true;
                    } else if (quietCount < hideAfterQuiet) {
                        quietCount++;
                        compactMode = true;
                        visible = true;
                    } else {
                        visible = false;
                    }
                }
                // Show mode 2 forces the compact layout and 3 the full one, overriding the quiet
                // logic.
                if (notifShows == 2)
                    compactMode = true;
                else if (notifShows == 3)
                    compactMode = false;
                // persistMode 1 or 2 keeps the notification up even when quiet.
                if (visible || persistMode == 1 || persistMode == 2) {
                    // Roaming status selects the roaming volumes for the display.
                    if (networkStatus == 0) {
                        shouldRefresh();
                        if (changed) {
                            refreshDisplay(false);
                        }
                    } else {
                        shouldRefresh();
                        if (changed) {
                            refreshDisplay(true);
                        }
                    }
                    saveLastState();
                    notified = false;
                } else {
                    if (!notified) {
                        NetworkNotifier.cancelNotification(context);
                        notified = true;
                    }
                }
            } else {
                // With the screen off, only persistMode 1 keeps the notification.
                if (!notified && persistMode != 1) {
                    NetworkNotifier.cancelNotification(context);
                    notified = true;
                }
            }
        }
    }

    private void initWidget() {
        // The widget component is looked up once and reused for every update.
        widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        widgetComponent = new ComponentName(getApplicationContext(), WidgetProvider0401.class);
    }

    private void registerScreenReceiver() {
        // Screen off, screen on and unlock events drive screenOn and redraws.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, screenFilter);
    }

    /**
     * Binding is not offered; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initPreferences();
        initBroadcastIntent();
        registerPhoneListener();
        registerScreenReceiver();
        registerWifiReceiver();
        initConnectivity();
        loadSettings();
        updateScreenState();
        initWidget();
        loadData();
        loadPeriodBytes();
    }

    @Override
    public void onDestroy() {
        // The final save runs on its own thread; clearing looping ends the sampling loop after its
        // current pass.
        super.onDestroy();
        saveDataAsync(false);
        unregisterScreenReceiver();
        unregisterWifiReceiver();
        telephony.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        looping = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start command begins polling. Later ones, even those before sampling begins, only
        // reload counters and settings and force a redraw.
        if (!polling) {
            polling = true;
            startPollingThread();
        } else {
            loadSavedCounters();
            loadSettings();
            forceRefresh = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;

    }

    /**
     * Tracks the screen: off hides or redraws the display, unlock sets screenOn and refreshes
     * everything, and screen on counts only under persist mode 1.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                forceRefresh = true;
                // On API 21 and later with persistMode 1, the display is redrawn at once when the
                // screen turns off.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && persistMode == 1) {
                    if (networkStatus == 1) {
                        refreshDisplay(true);
                    } else {
                        refreshDisplay(false);
                    }
                } else {
                    updateNotifications();
                }
                refreshStatusNotification();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Unlocking always marks the screen on, even when the screen-on event was ignored.
                screenOn = true;
                forceRefresh = true;
                updateNotifications();
                // The network may not have changed, so refresh its type here
                updateNetworkType();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Under other persist modes the screen counts as on only after unlock.
                if (persistMode == 1) {
                    screenOn = true;
                    forceRefresh = true;
                    updateNotifications();
                }
            }
        }
    }
}
