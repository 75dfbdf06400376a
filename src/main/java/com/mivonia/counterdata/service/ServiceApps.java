/*
 * Runs as a sticky background service that records per-app traffic through TrafficStatsUpdater,
 * passing the current roaming and Wi-Fi codes and a first-run flag. onCreate loads the persisted
 * flag, looks up system services and registers a roaming listener. Each onStartCommand and each
 * service-state change then calls requestSync. While a worker is recording, further requests only
 * set pending, and the worker's completion step starts one more run, so several requests in that
 * window collapse into one.
 */
package com.mivonia.counterdata.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;

public class ServiceApps extends Service {

    private Context context;
    private final String logTag = "MSA";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    // internet status
    private ConnectivityManager connectivity;
    private TelephonyManager telephony;
    /**
     * These are the codes passed to the recorder: roaming is 1 or 0, and wifi is 1 when connected
     * or 2 when not. Both stay 0 until they are first set.
     */
    private int roaming;
    private int wifiCode;
    private int wifi;
    // first run check
    private boolean firstRun;
    // thread controller
    private boolean busy = false;
    private boolean pending = false;
    private RoamingListener phoneStateListener;

    public ServiceApps() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // initConnectivity must come before recordWifiStatus, which reads the connectivity field;
        // in the other order the read throws and is only logged.
        loadFirstRunFlag();
        initConnectivity();
        listenRoaming();
        recordWifiStatus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestSync();
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // instance runs onCreate again and registers a fresh listener.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener goes with the service, so a recreated service does not leave it firing.
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void loadFirstRunFlag() {
        firstRun = prefs.getBoolean("firstRunApps", true);
    }

    private void requestSync() {
        if (busy) {
            pending = true;
        }
        else {
            startWorker();
        }
    }

    private void startWorker() {
        // The Handler binds to the calling thread's looper, so the completion step below runs on
        // that thread, not on the worker.
        final Handler handler = new Handler();
        // Set here, before the worker starts, so a request that arrives before it runs waits.
        busy = true;
        pending = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordStats();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        if (pending) {
                            startWorker();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    private void recordStats() {

        TrafficStatsUpdater.recordAppTraffic(context, roaming, wifi, firstRun);
        // record wi-fi status
        recordWifiStatus();
        // The flag is cleared in memory and in preferences only after a recording pass, so only
        // the first completed pass is recorded with firstRun true; later service instances read
        // false.
        if (firstRun) {
            firstRun = false;
            editor.putBoolean("firstRunApps", false).apply();
        }

    }

    private void initConnectivity() {
        connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void recordWifiStatus() {
        // read the current Wi-Fi connection status
        try {
            // Any exception, such as a null NetworkInfo, is logged under MSA.GWS and leaves wifi
            // and statusWifi at their previous values.
            NetworkInfo netInfoWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfoWifi.isConnected()) {
                wifiCode = 1;
            } else {
                wifiCode = 2;
            }
            wifi = wifiCode;
            editor.putInt("statusWifi", wifiCode).apply();
        } catch (Exception e) {
            ErrorLogger.logError(context, logTag + ".GWS", e.toString());
        }
    }

    private void listenRoaming() {
        // listen for roaming changes
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new RoamingListener();
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    private class RoamingListener extends PhoneStateListener {

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            try {
                // Either branch stores the code, marks a pending run and requests a sync, so every
                // service-state change, not only a change in roaming, triggers a recording.
                if (telephony.isNetworkRoaming()) {
                    roaming = 1;
                    pending = true;
                    requestSync();
                }
                else {
                    roaming = 0;
                    pending = true;
                    requestSync();
                }
                editor.putInt("statusRoaming", roaming).apply();
            }
            catch (Exception e) {
                ErrorLogger.logError(context, logTag + ".OSSC", e.toString());
            }
        }

    }
}
