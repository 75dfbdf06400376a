/*
 * Tracks whether the app may read network usage stats. updateStatsPermission probes the stats
 * service with a small query and stores the outcome as a boolean preference, which isStatsGranted
 * reads back. Below Android M, both static checks return false. The context serves the service
 * lookup and the error log, and the editor only writes the flag.
 */
package com.mivonia.counterdata.usage;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.library.general.datetime.DateUtils;

public class DataUsagePermission {

    private final String tag = "MA";
    private final SharedPreferences.Editor editor;
    private final Context context;

    public DataUsagePermission(final Context context, final SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }

    public static boolean isStatsGranted(final SharedPreferences prefs) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Defaults to true when the flag was never stored, so a fresh install on M or later
            // counts as granted until updateStatsPermission runs.
            return prefs.getBoolean("wAg2SwUqUhapeqePr3tepr", true);
        } else return false;
    }

    public static boolean isStatsSupported() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M);
    }

    // A device summary query only succeeds when usage stats access has been granted.
    @SuppressLint("NewApi")
    private boolean canReadNetStats() {

        boolean result = true;

        try {
            final long start = DateUtils.todayMs();
            final long now = System.currentTimeMillis();

            final NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            // A refused query throws and is caught below. The two getter calls only touch the
            // returned bucket, so a null bucket also ends in the catch and gives false.
            final NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", start, now);

            bucket.getRxBytes();
            bucket.getTxBytes();
        } catch (final Exception e) {
            // The log tag is the class tag plus a suffix, giving "MA.CA23".
            ErrorLogger.logError(context, tag + ".CA23", e.toString());
            result = false;
        }

        return result;
    }

    /**
     * Writes the flag on every call, so a later failed probe overwrites an earlier true.
     */
    public boolean updateStatsPermission() {
        boolean statsGranted = false;

        if (canReadNetStats()) {
            statsGranted = true;
            editor.putBoolean("wAg2SwUqUhapeqePr3tepr", true).apply();
        } else {
            editor.putBoolean("wAg2SwUqUhapeqePr3tepr", false).apply();
        }

        return statsGranted;
    }
}
