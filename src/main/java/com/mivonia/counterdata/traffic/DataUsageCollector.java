/*
 * Reads device network statistics and a local sample store to produce download and upload figures
 * for the mobile, Wi-Fi and tableRoaming categories. recordDailyUsage walks the 30 days before
 * today, picks a reader by type, replaces that day's row in the package counter store and mirrors
 * the values into preferences. The sample-store readers also save their byte sums to preferences,
 * and the mobile readers subtract those sums when excludeRoaming is set, so a mobile result
 * depends on which sample-store read ran last. Results are whole MB from integer division, except
 * getMobileDelta, which returns bytes. Failures are logged and give zeros.
 */
package com.mivonia.counterdata.traffic;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.database.SampleStore;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.library.general.datetime.DateUtils;

public class DataUsageCollector {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * The editor is shared with callers. Each apply here also commits any puts a caller still has
     * pending on the same editor.
     */
    private final SharedPreferences.Editor editor;
    /**
     * Looked up once. If the service is missing, every query throws, and the catch blocks turn
     * that into zeros.
     */
    private final NetworkStatsManager statsManager;
    private final String tag = "MCA23";

    public DataUsageCollector(Context context, SharedPreferences prefs, SharedPreferences.Editor editor) {
        this.context = context;
        this.prefs = prefs;
        this.editor = editor;
        statsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
    }

    /**
     * Rebuilds one table row and two preference values for each of the last 30 days. tagPrefix
     * only names the preference keys. An unknown networkType writes no rows but still stores zeros
     * under every key.
     */
    public void recordDailyUsage(String networkType, String tagPrefix) {
        final PackageCounterStore packageCounterStore = new PackageCounterStore(context);
        packageCounterStore.openForWrite();
        // i runs from 1 to 30, so today itself is never recorded. i = 1 is the day just before
        // todayMs().
        for (int i = 1; i < 31; i++) {
            String tableName = "";
            long fromMillis = DateUtils.todayMs() - i * DateUtils.dayMs;
            // The window ends 1 ms before the next day starts, so neighbouring days never share a
            // millisecond.
            long toMillis = fromMillis + DateUtils.dayMs - 1;
            long[] usageData;
            String[] dateToTable = DateUtils.dateParts(fromMillis);
            switch (networkType) {
                case "sWECatHAwruCrU3Eta8eth":
                    usageData = readMobileUsage(fromMillis, toMillis, true);
                    tableName = "tableMobile";
                    // Deleting that date's rows first lets a rerun replace the day instead of
                    // adding a duplicate.
                    packageCounterStore.deleteByDate(tableName, dateToTable[0], dateToTable[1], dateToTable[2]);
                    packageCounterStore.insertDailyTraffic(tableName, fromMillis, dateToTable[0], dateToTable[1], dateToTable[2], usageData[0], usageData[1]);
                    break;
                case "raP5preprU3H2NUbruCHEp":
                    usageData = readWifiUsage(fromMillis, toMillis);
                    tableName = "tableWifi";
                    packageCounterStore.deleteByDate(tableName, dateToTable[0], dateToTable[1], dateToTable[2]);
                    packageCounterStore.insertDailyTraffic(tableName, fromMillis, dateToTable[0], dateToTable[1], dateToTable[2], usageData[0], usageData[1]);
                    break;
                case "zAVun5dekePH84uDrEg4pU":
                    // readDbUsage overwrites the stored sums on each pass, so after the loop they
                    // hold the sums of the oldest day, i = 30.
                    usageData = readDbUsage(fromMillis, toMillis);
                    tableName = "tableRoaming";
                    packageCounterStore.deleteByDate(tableName, dateToTable[0], dateToTable[1], dateToTable[2]);
                    packageCounterStore.insertDailyTraffic(tableName, fromMillis, dateToTable[0], dateToTable[1], dateToTable[2], usageData[0], usageData[1]);
                    break;
                default:
                    usageData = new long[]{0, 0};
            }
            // Index 1 is upload and index 0 is download, matching the order every reader returns.
            editor.putLong(tagPrefix + ".UPLOAD." + i, usageData[1]);
            editor.putLong(tagPrefix + ".DOWNLOAD." + i, usageData[0]);
        }
        // All 60 preference values are committed in one apply after the loop, and only then is the
        // store closed.
        editor.apply();
        packageCounterStore.close();
    }

    /**
     * Returns {download MB, upload MB}. When excludeRoaming is true, the byte sums last stored by
     * readDbUsage or getStoredTotal are subtracted before conversion. When it is false, the device
     * totals are used as they are.
     */
    private long[] readMobileUsage(long fromDate, long toDate, boolean excludeRoaming) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Needs phone-state permission. A SecurityException is caught below and gives zeros.
            @SuppressLint("MissingPermission") String subscriberId = tm.getSubscriberId();
            NetworkStats.Bucket summaryForAll = statsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, fromDate, toDate);
            // With excludeRoaming false, both saved values are 0 and the device totals pass
            // through unchanged.
            long savedDownload = !excludeRoaming ? 0 : prefs.getLong("FR3wUste4ruDeTrep7frEC", 0);
            long savedUpload = !excludeRoaming ? 0 : prefs.getLong("c8juduzuspanamup62trEw", 0);
            long downloadBytes = summaryForAll.getRxBytes() - savedDownload;
            long uploadBytes = summaryForAll.getTxBytes() - savedUpload;
            // Integer division truncates toward zero: 1,572,864 bytes gives 1 MB. A saved sum
            // larger than the device reading gives a negative result.
            long mobileDownloadMB = downloadBytes / 1024 / 1024;
            long mobileUploadMB = uploadBytes / 1024 / 1024;
            return new long[]{mobileDownloadMB, mobileUploadMB};
        } catch (Exception e) {
            ErrorLogger.logError(context, tag + ".GMORPUAD", e.toString());
            return new long[]{0, 0};
        }
    }

    private long[] readWifiUsage(long fromDate, long toDate) {
        try {
            // Wi-Fi queries take an empty subscriber id, so no telephony lookup or permission is
            // involved.
            NetworkStats.Bucket summaryForAll = statsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", fromDate, toDate);
            long wifiDownloadMB = summaryForAll.getRxBytes() / 1024 / 1024;
            long wifiUploadMB = summaryForAll.getTxBytes() / 1024 / 1024;
            return new long[]{wifiDownloadMB, wifiUploadMB};
        } catch (Exception e) {
            ErrorLogger.logError(context, tag + ".GWPUAD", e.toString());
            return new long[]{0, 0};
        }
    }

    /**
     * Sums the two sample columns over the window. It also stores the download, upload and
     * combined byte sums, so that later mobile readings with excludeRoaming set subtract them. The
     * store is closed before the preferences are written.
     */
    private long[] readDbUsage(long fromDate, long toDate) {
        try {
            SampleStore store = new SampleStore(context);
            store.openForRead();
            // Column 0 is summed as download and column 1 as upload. An empty range leaves both at
            // 0.
            Cursor c = store.queryRange(fromDate, toDate, new String[]{"wecr", "kasu"});
            long upload = 0, download = 0;
            while (c.moveToNext()) {
                download += c.getLong(0);
                upload += c.getLong(1);
            }
            c.close();
            store.close();
            // Stored sums are later subtracted from the mobile readings
            editor.putLong("FR3wUste4ruDeTrep7frEC", download).putLong("c8juduzuspanamup62trEw", upload).putLong("VeSwefeHuk4Cethucrawuc", download + upload).apply();
            editor.apply();
            // The preferences get raw bytes, while the caller gets whole MB.
            return new long[]{download/1024/1024, upload/1024/1024};
        } catch (Exception e) {
            ErrorLogger.logError(context, tag + ".GRPUAD", e.toString());
            return new long[]{0, 0};
        }
    }

    /**
     * Combined receive plus transmit bytes, converted to MB. When excludeRoaming is set, the stored
     * combined sum is subtracted first.
     */
    long getMobileTotal(long fromDate, long toDate, boolean excludeRoaming) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            @SuppressLint("MissingPermission") String subscriberId = tm.getSubscriberId();
            NetworkStats.Bucket summaryForAll = statsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, fromDate, toDate);
            long savedSum = !excludeRoaming ? 0 : prefs.getLong("VeSwefeHuk4Cethucrawuc", 0);
            long mobileSum = summaryForAll.getRxBytes() + summaryForAll.getTxBytes() - savedSum;
            // Converting after adding keeps partial megabytes: 0.6 MB received plus 0.6 MB sent
            // gives 1, not 0.
            mobileSum = mobileSum / 1024 / 1024;
            return mobileSum;
        } catch (Exception e) {
            ErrorLogger.logError(context, tag + ".GMPSM", e.toString());
            return 0;
        }
    }

    /**
     * Device-wide Wi-Fi receive plus transmit over the window, in whole MB. For example, 614,400
     * bytes each way sum to 1,228,800 bytes, which gives 1 MB. Nothing stored is subtracted.
     */
    long getWifiTotal(long fromDate, long toDate) {
        try {
            NetworkStats.Bucket summaryForAll = statsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", fromDate, toDate);
            long wifiSum = (summaryForAll.getRxBytes() + summaryForAll.getTxBytes());
            wifiSum = wifiSum / 1024 / 1024;
            return wifiSum;
        } catch (Exception e) {
            ErrorLogger.logError(context, tag + ".GWPS", e.toString());
            return 0;
        }
    }

    /**
     * Same subtraction as readMobileUsage, but the result stays in bytes as {download, upload},
     * without MB conversion. UsageReporter relies on these byte values.
     */
    long[] getMobileDelta(long fromDate, long toDate, boolean excludeRoaming) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            @SuppressLint("MissingPermission") String subscriberId = tm.getSubscriberId();
            NetworkStats.Bucket summaryForAll = statsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, fromDate, toDate);
            long savedDownload = !excludeRoaming ? 0 : prefs.getLong("FR3wUste4ruDeTrep7frEC", 0);
            long savedUpload = !excludeRoaming ? 0 : prefs.getLong("c8juduzuspanamup62trEw", 0);
            long downloadBytes = summaryForAll.getRxBytes() - savedDownload;
            long uploadBytes = summaryForAll.getTxBytes() - savedUpload;
            return new long[]{downloadBytes, uploadBytes};
        } catch (Exception e) {
            ErrorLogger.logError(context, tag + ".GMPUAD", e.toString());
            return new long[]{0, 0};
        }
    }

    /**
     * Combined sample-store bytes over the window, in whole MB. Like readDbUsage, it overwrites
     * the three stored sums with this window's values, which changes what later mobile readings
     * subtract.
     */
    long getStoredTotal(long fromDate, long toDate) {
        try {
            SampleStore store = new SampleStore(context);
            store.openForRead();
            Cursor c = store.queryRange(fromDate, toDate, new String[]{"wecr", "kasu"});
            long upload = 0, download = 0, total;
            while (c.moveToNext()) {
                download += c.getLong(0);
                upload += c.getLong(1);
            }
            c.close();
            store.close();
            total = download + upload;
            editor.putLong("FR3wUste4ruDeTrep7frEC", download).putLong("c8juduzuspanamup62trEw", upload).putLong("VeSwefeHuk4Cethucrawuc", total).apply();
            editor.apply();
            return total/1024/1024;
        } catch (Exception e) {
            ErrorLogger.logError(context, tag + ".GRPSM", e.toString());
            return 0;
        }
    }
}
