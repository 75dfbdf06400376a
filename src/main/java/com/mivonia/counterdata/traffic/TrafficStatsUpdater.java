/*
 * Keeps per-app and per-network traffic counts in local databases and SharedPreferences, and
 * derives graph values and the current usage period from them. Per-app counts come from one of two
 * paths: recordAppTraffic reads cumulative TrafficStats counters and adds the growth since the
 * last saved value, while startTrafficUpdate runs a background pass that reads today's totals from
 * NetworkStatsReader and replaces today's rows. updatePeriodData copies the saved per-network
 * preference counters into dated database rows, then refreshes the period bounds through
 * updatePeriodSettings, which zeroes the period counters whenever the bounds change.
 * updateDailyGraphData and updateMaxGraphValues read the 30 days before today back into preference
 * keys. resetStatistics drops the tables, zeroes the keys and restarts the services and alarms.
 * The methods share state only through the stores and the SharedPreferences editor passed in.
 */
package com.mivonia.counterdata.traffic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.alarm.AlarmScheduler;
import com.mivonia.counterdata.alarm.AlarmStarter;
import com.mivonia.counterdata.database.AppCounterStore;
import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.database.TrafficDatabase;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.netstats.NetworkStatsReader;
import com.mivonia.counterdata.service.ServiceStarter;
import com.mivonia.counterdata.usage.DataUsagePermission;
import com.mivonia.counterdata.model.TrafficTotals;
import com.mivonia.counterdata.service.ServiceApps;
import com.mivonia.counterdata.service.ServiceData;
import com.mivonia.library.general.datetime.DateUtils;

import java.util.List;

/**
 * Every member is static and the class holds no fields, so each method works only on the Context,
 * preferences and editor its caller passes in.
 */
public class TrafficStatsUpdater {

    /**
     * Returns at once: the per-app pass runs on a new thread, and the caller gets no signal when
     * it ends or fails, because failures are only logged inside updateAppTrafficInBackground.
     */
    public static void startTrafficUpdate(final Context context, final int roamingState) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateAppTrafficInBackground(context, roamingState);
            }
        });
        thread.start();//start thread
    }

    /**
     * Does anything only when DataUsagePermission reports that stats are not supported; otherwise
     * it returns at once. With useLastValue true it only stores each app's current counters as
     * baselines and writes no traffic, so a later call with false counts only growth after that
     * point. With false, each app's growth goes to one table chosen by wifiState and roamingState.
     */
    public static void recordAppTraffic(Context context, int roamingState, int wifiState, boolean useLastValue) {
        if (!DataUsagePermission.isStatsSupported()) {
            AppCounterStore appStore = new AppCounterStore(context); //Helper
            try {
                // Both times are read once, so every app written in this pass gets the same
                // timestamp and the same start of today.
                long currentTime = System.currentTimeMillis();
                long todayMs = DateUtils.todayMs();
                appStore.openForWrite();
                PackageManager pm = context.getPackageManager();
                // Only packages holding the INTERNET permission are read. An exception for one
                // package ends the pass for all remaining packages, and the finally block still
                // closes the store.
                List<PackageInfo> packages = pm.getInstalledPackages(0); //Get installed packages
                for (PackageInfo packageInfo : packages) { //For each package
                    if (pm.checkPermission("android.permission.INTERNET", packageInfo.packageName) == PackageManager.PERMISSION_GRANTED) { //If package has internet access
                        //Get information about installed package
                        int uid = packageInfo.applicationInfo.uid;
                        String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                        String appNamePackage = packageInfo.packageName;
                        //Load details about network data consumption of this app
                        long download = TrafficStats.getUidRxBytes(uid);
                        long upload = TrafficStats.getUidTxBytes(uid);
                        //Check if there is internet consumption
                        if (download + upload > 0) {
                            //Set app value to database
                            if (useLastValue) {
                                // Stores the raw counters as the next baseline; continue moves to
                                // the next package without writing any traffic row.
                                appStore.insertLastValue(currentTime, uid, download, upload);
                                continue;
                            } else {
                                // Wi-Fi takes precedence: wifiState 1 sends the traffic to
                                // AppsWifi whatever roamingState is; otherwise roamingState 0
                                // selects AppsMobile and any other value AppsRoaming.
                                if (wifiState == 1) {
                                    updateAppTraffic(appStore, "AppsWifi", uid, download, upload, todayMs, currentTime, appName, appNamePackage);
                                } else if (roamingState == 0) {
                                    updateAppTraffic(appStore, "AppsMobile", uid, download, upload, todayMs, currentTime, appName, appNamePackage);
                                } else {
                                    updateAppTraffic(appStore, "AppsRoaming", uid, download, upload, todayMs, currentTime, appName, appNamePackage);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(context, "MC.UDU", e.toString());
            } finally {
                appStore.close();
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one; the last step posts back to that thread. The editor is filled and applied from
     * the worker thread.
     */
    public static void resetStatistics(final Context context, final SharedPreferences.Editor editor) {
        final Handler handler = new Handler();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The order is: stop alarms and both services, drop the three stores' tables, zero
                // and apply the preferences, restart the services, then restart alarms on the
                // Handler's thread. An exception stops the sequence where it happens and is only
                // logged, so the later steps, including the restart and the toast, are skipped.
                try {
                    //Stop alarm
                    AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                    alarmScheduler.cancelAlarms();
                    //Stop services
                    context.stopService(new Intent(context, ServiceApps.class));
                    context.stopService(new Intent(context, ServiceData.class));
                    //Delete all previous data
                    AppCounterStore counterStore = new AppCounterStore(context);
                    // Each store is opened, dropped and closed in turn; a failure in an earlier
                    // store leaves the later stores' tables as they were.
                    counterStore.openForWrite();
                    counterStore.dropTables();
                    counterStore.close();
                    PackageCounterStore packageCounterStore = new PackageCounterStore(context);
                    packageCounterStore.openForWrite();
                    packageCounterStore.dropTables();
                    packageCounterStore.close();
                    TrafficDatabase trafficDatabase = new TrafficDatabase(context);
                    trafficDatabase.openWritable();
                    trafficDatabase.dropTables();
                    trafficDatabase.close();
                    //Reset all numbers
                    editor.putBoolean("firstRunApps", true);
                    editor.putBoolean("firstRunData", true);
                    editor.putBoolean("swabehuJu5tace4re8utad", false);
                    //Reset all numbers
                    editor.putInt("zAVun5dekePH84uDrEg4pUWrudaPu8uru8AQ7DRAfrUp", 0);
                    editor.putInt("sWECatHAwruCrU3Eta8ethWrudaPu8uru8AQ7DRAfrUp", 0);
                    editor.putInt("raP5preprU3H2NUbruCHEpWrudaPu8uru8AQ7DRAfrUp", 0);
                    editor.putLong("newDayInMs", 0L);
                    editor.putLong("zAVun5dekePH84uDrEg4pUyU6hephasWuswewrac6ehe", 0L);
                    editor.putLong("sWECatHAwruCrU3Eta8ethyU6hephasWuswewrac6ehe", 0L);
                    editor.putLong("raP5preprU3H2NUbruCHEpyU6hephasWuswewrac6ehe", 0L);
                    editor.putLong("savedWifiDow", 0);
                    editor.putLong("savedWifiUpl", 0);
                    editor.putLong("savedMobiDow", 0);
                    editor.putLong("savedMobiUpl", 0);
                    editor.putLong("savedRoamDow", 0);
                    editor.putLong("savedRoamUpl", 0);

                    editor.putLong("sexUg6x4pedaswejabab", 0);
                    editor.putLong("yEfrayaD6h77teCruSpu", 0);
                    editor.putLong("haCu6rupechuVuxUCrEd", 0);
                    editor.putLong("Ch2V56UgAkubUp4aBRUQ", 0);
                    editor.putLong("chagEj4HaVachUq3puc2", 0);
                    editor.putLong("cHaYucruChuFrEkede3E", 0);
                    editor.putLong("bRAdrA7ed7eSwuswEwre", 0);
                    editor.putLong("yAtukechUmEt3ePhaTh4", 0);

                    editor.putLong("5ASwaTr2bUphaxAT3BrU", 0);
                    editor.putLong("ras4WaTRuRuMUxecRavu", 0);
                    editor.putLong("treJarubretr5Yu3A4ac", 0);
                    editor.putLong("ThuHap4utetusPEwreHu", 0);
                    // The 19 slots, 0 to 18, are the same range that updatePeriodData reads and
                    // resetPreferenceValues clears; a different count in one place would leave
                    // slots outside the smaller range untouched by the others.
                    for (int i = 0; i < 19; i++) {
                        //RESET NETWORK STATUS DATABASE
                        editor.putLong("savedNetworkDUMa." + i, 0);
                        //ROAMING
                        //SU
                        editor.putLong("savedNetworkDoSu.R." + i, 0);
                        editor.putLong("savedNetworkUpSu.R." + i, 0);
                        //MA
                        editor.putLong("savedNetworkDoMa.R." + i, 0); //Maximum Download
                        editor.putLong("savedNetworkUpMa.R." + i, 0); //Maximum Upload
                        //MOBILE
                        //SU
                        editor.putLong("savedNetworkDoSu.M." + i, 0);
                        editor.putLong("savedNetworkUpSu.M." + i, 0);
                        //MA
                        editor.putLong("savedNetworkDoMa.M." + i, 0); //Maximum Download
                        editor.putLong("savedNetworkUpMa.M." + i, 0); //Maximum Upload
                        //WIFI
                        //SU
                        editor.putLong("savedNetworkDoSu.W." + i, 0);
                        editor.putLong("savedNetworkUpSu.W." + i, 0);
                        //MA
                        editor.putLong("savedNetworkDoMa.W." + i, 0); //Maximum Download
                        editor.putLong("savedNetworkUpMa.W." + i, 0); //Maximum Upload
                    }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the services started next see the zeroed values when they
                    // read the same SharedPreferences.
                    editor.apply();
                    ServiceStarter starter = new ServiceStarter(context);
                    starter.startDataService();
                    starter.startAppsService();
                    //Run on UIThread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlarmStarter alarmStarter = new AlarmStarter(context);
                            alarmStarter.startAlarms();
                            Toast.makeText(context, context.getString(R.string.statistics_reseted), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.logError(context, "MC.RS", e.toString());
                }
            }
        });
        thread.start();//start thread
    }

    /**
     * Saves today's snapshot of the preference counters into dated rows, then refreshes the period
     * and recalculates. The per-network totals go to PackageCounterStore only while stats access
     * is not granted; the 19 slot values always go to TrafficDatabase. Calling it twice on one day
     * leaves one set of rows for that day, because each table's rows for today's date are deleted
     * before the insert.
     */
    public static void updatePeriodData(Context context, SharedPreferences preferences, SharedPreferences.Editor editor) {
        try {
            long currentTime = System.currentTimeMillis();
            // Index 0 is the year, 1 the month and 2 the day; today's rows are found and deleted
            // by these parts, not by currentTime.
            String[] dateParts = DateUtils.currentDateParts();
            String year = dateParts[0];
            String month = dateParts[1];
            String day = dateParts[2];
            PackageCounterStore packageStore = new PackageCounterStore(context);
            packageStore.openForWrite();
            //DELETE PREVIOUS DATE
            if (!DataUsagePermission.isStatsGranted(preferences)) { //check settings
                long down = preferences.getLong("savedWifiDow", 0);
                long upload = preferences.getLong("savedWifiUpl", 0);
                packageStore.deleteByDate("tableWifi", year, month, day);
                packageStore.insertDailyTraffic("tableWifi", currentTime, year, month, day, down, upload);

                down = preferences.getLong("savedMobiDow", 0);
                upload = preferences.getLong("savedMobiUpl", 0);
                packageStore.deleteByDate("tableMobile", year, month, day);
                packageStore.insertDailyTraffic("tableMobile", currentTime, year, month, day, down, upload);

                down = preferences.getLong("savedRoamDow", 0);
                upload = preferences.getLong("savedRoamUpl", 0);
                packageStore.deleteByDate("tableRoaming", year, month, day);
                packageStore.insertDailyTraffic("tableRoaming", currentTime, year, month, day, down, upload);
            }
            packageStore.close();
            TrafficDatabase trafficDatabase = new TrafficDatabase(context);
            trafficDatabase.openWritable();
            // Today's rows in all three slot tables are removed first, so the 19 inserts per table
            // below replace an earlier snapshot from the same day instead of adding to it.
            trafficDatabase.deleteByDate("najus6aD", year, month, day);
            trafficDatabase.deleteByDate("meSpE8uW", year, month, day);
            trafficDatabase.deleteByDate("jujupR2G", year, month, day);
            for (int i = 0; i < 19; i++) {
                //NetStat
                //Roaming
                //SU
                long downloadNetSuR = preferences.getLong("savedNetworkDoSu.R." + i, 0);
                long uploadNetSuR = preferences.getLong("savedNetworkUpSu.R." + i, 0);
                //MA
                long downloadNetMaR = preferences.getLong("savedNetworkDoMa.R." + i, 0);
                long uploadNetMaR = preferences.getLong("savedNetworkUpMa.R." + i, 0);
                //Mobile
                //SU
                long downloadNetSuM = preferences.getLong("savedNetworkDoSu.M." + i, 0);
                long uploadNetSuM = preferences.getLong("savedNetworkUpSu.M." + i, 0);
                //MA
                long downloadNetMaM = preferences.getLong("savedNetworkDoMa.M." + i, 0);
                long uploadNetMaM = preferences.getLong("savedNetworkUpMa.M." + i, 0);
                //Wifi
                //SU
                long downloadNetSuW = preferences.getLong("savedNetworkDoSu.W." + i, 0);
                long uploadNetSuW = preferences.getLong("savedNetworkUpSu.W." + i, 0);
                //MA
                long downloadNetMaW = preferences.getLong("savedNetworkDoMa.W." + i, 0);
                long uploadNetMaW = preferences.getLong("savedNetworkUpMa.W." + i, 0);
                // Slot i goes to each table with four values: the Su download and upload, then the
                // Ma download and upload. The .R. keys go to najus6aD, .M. to meSpE8uW and .W. to
                // jujupR2G, and a missing key is stored as 0.
                trafficDatabase.insertRecord("najus6aD", currentTime, year, month, day, i, downloadNetSuR, uploadNetSuR, downloadNetMaR, uploadNetMaR);
                trafficDatabase.insertRecord("meSpE8uW", currentTime, year, month, day, i, downloadNetSuM, uploadNetSuM, downloadNetMaM, uploadNetMaM);
                trafficDatabase.insertRecord("jujupR2G", currentTime, year, month, day, i, downloadNetSuW, uploadNetSuW, downloadNetMaW, uploadNetMaW);
            }
            trafficDatabase.close();
        } catch (Exception e) {
            ErrorLogger.logError(context, "MC.UDDTD", e.toString());
        }
        //Save start end stop period dates
        updatePeriodSettings(context, preferences, editor);
        // Like the updatePeriodSettings call just above, these lines are outside the try, so they
        // run even when a database step failed, and they run after the period bounds and any reset
        // of period values have been staged in the editor.
        UsageCalculator calculator = new UsageCalculator(context, preferences, editor);
        calculator.saveUsageIfEnabled();
        // calculate is called once for each of the same three connection-type keys that
        // UsageQuery.getSavedSum accepts.
        calculator.calculate("zAVun5dekePH84uDrEg4pU");
        calculator.calculate("sWECatHAwruCrU3Eta8eth");
        calculator.calculate("raP5preprU3H2NUbruCHEp");
    }

    /**
     * Fills the keys for a 30-day graph of one table: for i from 1 to 30 it reads the rows of
     * category dated i days before today and stores them under pref plus .DOWNLOAD. or .UPLOAD.
     * plus i. For example, i = 1 is yesterday; today itself is never written.
     */
    public static void updateDailyGraphData(Context context, String category, String pref, SharedPreferences.Editor editor) {
        //Calculate new values from database
        try {
            long currentDate = DateUtils.todayMs();
            String[] projection = {"DO", "UP"}; //Return download and upload
            PackageCounterStore dbi = new PackageCounterStore(context); //Select
            dbi.openForRead();
            for (int i = 1; i < 31; i++) {
                String[] selectedDateParts = DateUtils.datePartsDaysAgo(currentDate, i);
                String selectedYear = selectedDateParts[0];
                String selectedMonth = selectedDateParts[1];
                String selectedDay = selectedDateParts[2];
                Cursor c = dbi.queryByDate(category, projection, selectedYear, selectedMonth, selectedDay); //Run query
                long selectedDow = 0;
                long selectedUpl = 0;
                // When a day has several rows, the last one the cursor returns wins; a day with no
                // rows stores 0 for both values.
                while (c.moveToNext()) {
                    selectedDow = c.getLong(0);
                    selectedUpl = c.getLong(1);
                }
                editor.putLong(pref + ".UPLOAD." + i, selectedUpl);
                editor.putLong(pref + ".DOWNLOAD." + i, selectedDow);
                //Close cursor
                c.close();
            }
            dbi.close();
            // All 60 keys are applied together; if any query throws, this call applies nothing and
            // only logs.
            editor.apply();
        } catch (Exception e) {
            ErrorLogger.logError(context, "MC.UpdateDailyDataForGraph", e.toString());
        }
    }

    /**
     * Zeroes the values kept per period: three int keys, three long keys and every slot key 0 to
     * 18 in all three groups, then applies at once. It is called from updatePeriodSettings only
     * when the saved period bounds differ from the new ones; the bounds themselves are not written
     * here.
     */
    private static void resetPreferenceValues(SharedPreferences.Editor editor) {
        editor.putInt("zAVun5dekePH84uDrEg4pUTaSad3wefrusAM8Cr4Gan8", 0);
        editor.putInt("sWECatHAwruCrU3Eta8ethTaSad3wefrusAM8Cr4Gan8", 0);
        editor.putInt("raP5preprU3H2NUbruCHEpTaSad3wefrusAM8Cr4Gan8", 0);
        editor.putLong("zAVun5dekePH84uDrEg4pU3RustARufReCRuzuTRa6h5", 0);
        editor.putLong("sWECatHAwruCrU3Eta8eth3RustARufReCRuzuTRa6h5", 0);
        editor.putLong("raP5preprU3H2NUbruCHEp3RustARufReCRuzuTRa6h5", 0);
        for (int i = 0; i < 19; i++) {
            //NetStat
            editor.putLong("savedNetworkDUMa." + i, 0);
            //Roaming
            editor.putLong("savedNetworkDoSu.R." + i, 0);
            editor.putLong("savedNetworkUpSu.R." + i, 0);
            editor.putLong("savedNetworkDoMa.R." + i, 0); //MAX
            editor.putLong("savedNetworkUpMa.R." + i, 0); //MAX
            //Mobile
            //SU
            editor.putLong("savedNetworkDoSu.M." + i, 0);
            editor.putLong("savedNetworkUpSu.M." + i, 0);
            editor.putLong("savedNetworkDoMa.M." + i, 0);
            editor.putLong("savedNetworkUpMa.M." + i, 0);
            //Wifi
            //SU
            editor.putLong("savedNetworkDoSu.W." + i, 0);
            editor.putLong("savedNetworkUpSu.W." + i, 0);
            editor.putLong("savedNetworkDoMa.W." + i, 0);
            editor.putLong("savedNetworkUpMa.W." + i, 0);
        }
        editor.apply();
    }

    /**
     * Adds the growth of a cumulative per-uid counter to today's row in tableName. The last
     * counter value saved for the uid is the baseline. For example, a saved baseline of 5,000
     * bytes down, a current counter of 8,000 and a row for today of 10,000 give a new row of
     * 13,000. With no saved baseline, the whole counter counts as new traffic.
     */
    private static void updateAppTraffic(AppCounterStore appStore, String tableName, int uid, long download, long upload, long todayMs, long currentTime, String appName, String appNamePackage) {
        long baselineDownload = 0;
        long baselineUpload = 0;
        Cursor c1 = appStore.queryLastValueByApp(new String[]{"LR", "LT"}, uid);

        // Only the first row of the last-value query is used as the baseline.
        if (c1.moveToNext()) {
            baselineDownload = c1.getLong(0);
            baselineUpload = c1.getLong(1);
        }
        c1.close();
        // A counter lower than its baseline, as after a reboot resets the cumulative counters,
        // gives a negative difference. Then nothing is added, but the baseline is still replaced
        // by the new lower value below, so the next call measures growth from it.
        long downloadDiff = download - baselineDownload;
        long uploadDiff = upload - baselineUpload;
        //Check if something is download via network
        if (downloadDiff > 0 || uploadDiff > 0) {
            //Check if there are any saved records from that day
            long selectedDownload = 0;
            long selectedUpload = 0;
            // Today's existing row is read, then all of today's rows for the uid are deleted and
            // one row with the summed values is inserted, so today's traffic for the uid ends up
            // in that single new row.
            Cursor c2 = appStore.queryAppSince(tableName, new String[]{"DO", "UP"}, uid, todayMs);
            if (c2.moveToNext()) {
                selectedDownload = c2.getLong(0);
                selectedUpload = c2.getLong(1);
            }
            c2.close();
            //Delete all similar from the day
            appStore.deleteAppRowsSince(tableName, uid, todayMs);
            //Insert downloadDiff+selectedDownload and uploadDiff+selectedUpload
            appStore.insertTraffic(tableName, appName, appNamePackage, currentTime, uid, selectedDownload + downloadDiff, selectedUpload + uploadDiff);
        }
        //Remove old records from database
        appStore.deleteAppSince(uid, todayMs);
        //Save data to app database for later use
        appStore.insertLastValue(currentTime, uid, download, upload);
    }

    /**
     * Stores, for each of the 30 days before today and each of the three slot tables, the largest
     * MD and the largest MU found among that day's rows. Keys are strDownloadMax or strUploadMax
     * plus .R., .M. or .W. and the day offset i from 1 to 30; najus6aD feeds .R., meSpE8uW feeds
     * .M. and jujupR2G feeds .W.
     */
    public static void updateMaxGraphValues(Context context, SharedPreferences.Editor editor) {
        //Calculate new values from database
        try {
            long currentDate = DateUtils.todayMs();
            String[] projection = {"MD", "MU"}; //Return MAX
            TrafficDatabase dbi = new TrafficDatabase(context); //Select
            dbi.openReadable();
            //ROAMING
            for (int i = 1; i < 31; i++) {
                String[] selectedDateParts = DateUtils.datePartsDaysAgo(currentDate, i);
                String selectedYear = selectedDateParts[0];
                String selectedMonth = selectedDateParts[1];
                String selectedDay = selectedDateParts[2];
                Cursor c = dbi.queryByDate("najus6aD", projection, selectedYear, selectedMonth, selectedDay); //Run query
                long selectedDow = 0;
                long selectedUpl = 0;
                // Takes the maximum over all of the day's rows: rows with MD 300, 800 and 500 give
                // 800. Because both start at 0, a day with no rows, or with only negative values,
                // stores 0.
                while (c.moveToNext()) {
                    if (c.getLong(0) > selectedDow) {
                        selectedDow = c.getLong(0);
                    }
                    if (c.getLong(1) > selectedUpl) {
                        selectedUpl = c.getLong(1);
                    }
                }
                editor.putLong("strUploadMax.R." + i, selectedUpl);
                editor.putLong("strDownloadMax.R." + i, selectedDow);
                //Close cursor
                c.close();
            }
            //Mobile data
            for (int i = 1; i < 31; i++) {
                String[] selectedDateParts = DateUtils.datePartsDaysAgo(currentDate, i);
                String selectedYear = selectedDateParts[0];
                String selectedMonth = selectedDateParts[1];
                String selectedDay = selectedDateParts[2];
                Cursor c = dbi.queryByDate("meSpE8uW", projection, selectedYear, selectedMonth, selectedDay); //Run query
                long selectedDow = 0;
                long selectedUpl = 0;
                while (c.moveToNext()) {
                    if (c.getLong(0) > selectedDow) {
                        selectedDow = c.getLong(0);
                    }
                    if (c.getLong(1) > selectedUpl) {
                        selectedUpl = c.getLong(1);
                    }
                }
                editor.putLong("strUploadMax.M." + i, selectedUpl);
                editor.putLong("strDownloadMax.M." + i, selectedDow);
                //Close cursor
                c.close();
            }
            //Wifi data
            for (int i = 1; i < 31; i++) {
                String[] selectedDateParts = DateUtils.datePartsDaysAgo(currentDate, i);
                String selectedYear = selectedDateParts[0];
                String selectedMonth = selectedDateParts[1];
                String selectedDay = selectedDateParts[2];
                Cursor c = dbi.queryByDate("jujupR2G", projection, selectedYear, selectedMonth, selectedDay); //Run query
                long selectedDow = 0;
                long selectedUpl = 0;
                while (c.moveToNext()) {
                    if (c.getLong(0) > selectedDow) {
                        selectedDow = c.getLong(0);
                    }
                    if (c.getLong(1) > selectedUpl) {
                        selectedUpl = c.getLong(1);
                    }
                }
                editor.putLong("strUploadMax.W." + i, selectedUpl);
                editor.putLong("strDownloadMax.W." + i, selectedDow);
                //Close cursor
                c.close();
            }
            dbi.close();
            // One apply covers all 180 keys; an exception in any loop skips it, so no key from
            // this call is applied.
            editor.apply();
        } catch (Exception e) {
            ErrorLogger.logError(context, "MC.UDSFG", e.toString());
        }
    }

    /**
     * Works out the current period from pubPeriodTypeSel, default 2: 0 is today, 1 a week starting
     * on pubPeriodDayOfWe, 2 a month starting on pubPeriodDayOfMo and 3 a custom interval. It
     * saves the bounds, days remaining, percentage passed and display strings, and first zeroes
     * the period counters when the bounds differ from the saved ones. Any other type leaves every
     * value at 0.
     */
    public static void updatePeriodSettings(Context context, SharedPreferences preferences, SharedPreferences.Editor editor) {
        try {
            long periodFrom = 0;
            long periodTo = 0;
            long periodInMilis = 0;
            int periodType = preferences.getInt("pubPeriodTypeSel", 2);
            long periodDaysRemaining = 0;
            long periodPercentage = 0;
            switch (periodType) {
                case 0: //Today
                    long[] todayRange = DateUtils.todayRangeMs();
                    periodFrom = todayRange[0];
                    periodTo = todayRange[1];
                    periodDaysRemaining = DateUtils.daysFromToday(periodTo);
                    // Measures the share of the day passed in whole hours: with 6 hours left, 100
                    // - 600 / 24 = 100 - 25 = 75.
                    periodPercentage = 100 - DateUtils.hoursLeftToday() * 100 / 24;
                    periodInMilis = DateUtils.dayMs;
                    break;
                case 1: //Week
                    long[] weekRange = DateUtils.weekRangeMs(preferences.getInt("pubPeriodDayOfWe", 1));
                    periodFrom = weekRange[0];
                    periodTo = weekRange[1];
                    periodDaysRemaining = DateUtils.daysFromToday(periodTo);
                    // Uses integer division: 2 days remaining gives 100 - 200 / 7 = 100 - 28 = 72.
                    periodPercentage = 100 - (periodDaysRemaining * 100 / 7);
                    periodInMilis = DateUtils.dayMs * 7;
                    break;
                case 2: //Month
                    long[] monthRange = DateUtils.monthRangeMs(preferences.getInt("pubPeriodDayOfMo", 1));
                    periodFrom = monthRange[0];
                    periodTo = monthRange[1];
                    periodDaysRemaining = DateUtils.daysFromToday(periodTo);
                    // Every month counts as 31 days here: 10 days remaining gives 100 - 1000 / 31
                    // = 100 - 32 = 68, whatever the month's real length.
                    periodPercentage = 100 - ((periodDaysRemaining * 100 / 31));
                    break;
                case 3: // Custom Interval
                    // The interval length in days and the start day and month feed dayRangeMs,
                    // which builds a first window that the loop below may move forward.
                    int everyXDays = preferences.getInt("prefCustomInterval", 0);
                    int custDay = preferences.getInt("prefCustomStartDay", 0);
                    int custMonth = preferences.getInt("prefCustomStartMon", 0);
                    periodInMilis = everyXDays * DateUtils.dayMs;
                    long[] dayRangeMs = DateUtils.dayRangeMs(custDay, custMonth, everyXDays);
                    periodFrom = dayRangeMs[0];
                    periodTo = dayRangeMs[1];
                    // Moves the custom window forward by whole intervals until its end is after
                    // the start of today. For example, with a 10-day interval and an end 25
                    // days ago, three steps put the end 5 days ahead.
                    while (true) {
                        if (periodTo > DateUtils.todayMs()) {
                            break;
                        }
                        periodFrom += (everyXDays * DateUtils.dayMs);
                        periodTo += (everyXDays * DateUtils.dayMs);//zadnje period to v prihodnosti
                    }
                    // prefCustomLastFrom is written only for the custom interval, and only after
                    // the window has been moved.
                    editor.putLong("prefCustomLastFrom", periodFrom);
                    periodDaysRemaining = DateUtils.daysFromToday(periodTo);
                    // For example, a 10-day interval with 3 days remaining gives 100 - 30 = 70.
                    periodPercentage = 100 - (periodDaysRemaining * 100 / everyXDays);
                    break;
            }
            //Reset all predefined values
            if (preferences.getLong("pubPeriodFrommmm", 0) != periodFrom || preferences.getLong("pubPeriodToooooo", 0) != periodTo) {
                // A missing saved bound reads as 0, so the first run with non-zero bounds also
                // resets; a later call within the same period keeps the values.
                resetPreferenceValues(editor);
            }
            //Save new values
            long daysFromStartPeriod = (DateUtils.todayMs() - periodFrom) / (DateUtils.dayMs) + 1;
            // daysFromStartPeriod counts today as day 1: when today starts at periodFrom it is 0 /
            // dayMs + 1 = 1. The end label formats periodTo minus one minute, so an end falling
            // exactly at the start of a day shows the day before.
            editor.putString("pubPeriodMonFrom", DateUtils.formatDayMonth(periodFrom));
            editor.putString("pubPeriodMonTooo", DateUtils.formatDayMonth(periodTo - 1000 * 60));
            editor.putLong("pubPeriodDayRema", periodDaysRemaining);
            editor.putLong("keswebruJeJunEthUvecHU", periodInMilis);
            editor.putLong("pubPeriodFrommmm", periodFrom);
            editor.putLong("pubPeriodToooooo", periodTo);
            editor.putLong("pubPeriodDayFrom", daysFromStartPeriod);
            // All values are staged and applied together; an exception before this point, such as
            // from a DateUtils call, skips saving every one of them and is only logged.
            editor.putInt("pubPeriodDayRePe", (int) periodPercentage);
            editor.apply();
        } catch (Exception e) {
            ErrorLogger.logError(context, "MC.UP", e.toString());
        }
    }


    /**
     * Here download and upload are already totals for today rather than counters since boot.
     * Today's row is therefore replaced with them instead of being increased by a difference. The
     * table's own row for today only decides whether anything changed. For example, a row of 4,000
     * and a total of 6,000 make today's row 6,000.
     */
    private static void updateAppTrafficApi23(AppCounterStore appStore, String tableName, int uid, long download, long upload, long todayMs, long currentTime, String appName, String appNamePackage) {
        Log.d("MyCounter", "UpdateAppValueInDatabaseApi23: "+appName);
        long previousDownload = 0;
        long previousUpload = 0;
        //get today's values of this table
        Cursor cursor = appStore.queryAppSince(tableName, new String[]{"DO", "UP"}, uid, todayMs);
        // Only the first of today's rows is compared with the new totals.
        if (cursor.moveToNext()) {
            previousDownload = cursor.getLong(0);
            previousUpload = cursor.getLong(1);
        }
        // If neither total is above today's row, the row is kept. In both cases the day's totals
        // are still stored through insertLastValue as the latest value for the uid.
        cursor.close();
        Log.d("MyCounter", "UpdateAppValueInDatabaseApi23: cursor.close");
        //Check if something is download via network
        if (download - previousDownload > 0 || upload - previousUpload > 0) {
            //Delete all similar from the day
            appStore.deleteAppRowsSince(tableName, uid, todayMs);
            //Insert the totals reported for the day
            appStore.insertTraffic(tableName, appName, appNamePackage, currentTime, uid, download, upload);
        }
        //Remove old records from database
        appStore.deleteAppSince(uid, todayMs);
        //Save data to app database for later use
        appStore.insertLastValue(currentTime, uid, download, upload);
    }
    /**
     * Reads per-app traffic from NetworkStatsReader for the window from the start of today to now
     * and passes each non-zero total to updateAppTrafficApi23. Mobile traffic goes to AppsMobile
     * when roamingState is 0 and to AppsRoaming otherwise; Wi-Fi traffic always goes to AppsWifi.
     * It runs on the thread started by startTrafficUpdate.
     */
    private static void updateAppTrafficInBackground(Context context, int roamingState) {
        AppCounterStore appStore = new AppCounterStore(context); //Helper
        NetworkStatsReader reader = new NetworkStatsReader(context);
        try {
            long currentTime = System.currentTimeMillis();
            long todayMs = DateUtils.todayMs();
            // currentTime and timeNow are both read at the start, so every app in the pass is
            // measured up to the same moment and stamped with the same time.
            long timeNow = System.currentTimeMillis();
            appStore.openForWrite();
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0); //Get installed packages
            for (PackageInfo packageInfo : packages) { //For each package
                // As in recordAppTraffic, only packages with the INTERNET permission are queried,
                // and one exception ends the pass for the rest.
                if (pm.checkPermission("android.permission.INTERNET", packageInfo.packageName) == PackageManager.PERMISSION_GRANTED) { //If package has internet access
                    //Get information about installed package
                    int uid = packageInfo.applicationInfo.uid;
                    String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                    String appNamePackage = packageInfo.packageName;
                    // Mobile Data
                    TrafficTotals mobileTotals = reader.getMobileData(todayMs, timeNow, uid);
                    long downloadTraffic = mobileTotals.getRxBytes();
                    long uploadTraffic = mobileTotals.getTxBytes();
                    long totalTraffic = (downloadTraffic + uploadTraffic);
                    // A zero total skips the write, so an app with no traffic today gets neither a
                    // row nor a new last value.
                    if (totalTraffic > 0) {
                        if (roamingState == 0) {
                            updateAppTrafficApi23(appStore, "AppsMobile", uid, downloadTraffic, uploadTraffic, todayMs, currentTime, appName, appNamePackage);
                        } else {
                            updateAppTrafficApi23(appStore, "AppsRoaming", uid, downloadTraffic, uploadTraffic, todayMs, currentTime, appName, appNamePackage);
                        }
                    }
                    // Wifi Data
                    TrafficTotals wifiTotals = reader.getWifiData(todayMs, timeNow, uid);
                    downloadTraffic = wifiTotals.getRxBytes();
                    uploadTraffic = wifiTotals.getTxBytes();
                    totalTraffic = (downloadTraffic + uploadTraffic);
                    if (totalTraffic > 0) {
                        updateAppTrafficApi23(appStore, "AppsWifi", uid, downloadTraffic, uploadTraffic, todayMs, currentTime, appName, appNamePackage);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(context, "MC.UADU23", e.toString());
        } finally {
            appStore.close();
        }
    }
}
