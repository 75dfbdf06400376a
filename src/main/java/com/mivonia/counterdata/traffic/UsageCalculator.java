/*
 * Works out per-type usage figures for the current billing period and writes them to preferences
 * for display elsewhere. With stats access, calculate asks DataUsageCollector for today's and the
 * period's totals. Without it, calculate reads the stored daily tables through UsageQuery. Package
 * size is the stored limit plus the package sizes recorded since the period start, and remaining
 * data, the used percentage and per-day rates follow from it. If there is no package size,
 * calculate projects usage to the period end instead.
 */
package com.mivonia.counterdata.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.usage.DataUsagePermission;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.library.general.datetime.DateUtils;
import com.mivonia.library.general.size.SizeUtils;

public class UsageCalculator {
    private final Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    /**
     * The period bounds are read from preferences once, at construction, and default to 0. now
     * marks the upper bound for counting package updates.
     */
    private final long from, to, now;
    private final String tag = "MCB";

    public UsageCalculator(Context context, SharedPreferences prefs, SharedPreferences.Editor editor) {
        this.context = context;
        this.prefs = prefs;
        this.editor = editor;
        this.from = prefs.getLong("pubPeriodFrommmm", 0);
        this.to = prefs.getLong("pubPeriodToooooo", 0);
        this.now = System.currentTimeMillis();
    }

    /**
     * Records a sample only when stats access is granted and the stored flag is set. Otherwise it
     * does nothing.
     */
    public void saveUsageIfEnabled() {
        if (DataUsagePermission.isStatsGranted(prefs) && prefs.getBoolean("fRaka4RafRe4uveZepAsat", false)) {
            UsageReporter usageReporter = new UsageReporter(context, prefs, editor);
            usageReporter.saveUsageSnapshot();
        }
    }

    /**
     * Any exception, for example from the division by the period-day count, is logged, and none of
     * the puts below are applied by this call.
     */
    public void calculate(String type) {
        try {
            long usedUntilYesterday = 0;
            long dailyUsage, usedToday, remain, remainingPer, pcnt;

            String tableName = null;
            long remainDays = prefs.getLong("pubPeriodDayRema", 0);
            long packageLimit = prefs.getLong(type + "CRukuF2craprAnEMu3rA8a", 0);
            // Sum of the package sizes recorded for this type between the period start and
            // construction time.
            long packageSize_updates = getPackageSize_update(type);

            long packageSize_offsets = prefs.getLong(type + "3RustARufReCRuzuTRa6h5", 0);
            long uptoNow_used;

            // An unrecognised type leaves tableName null, and the stats path below then sets both
            // usage figures to 0.
            switch (type) {
                case "sWECatHAwruCrU3Eta8eth":
                    tableName = "tableMobile";
                    break;
                case "raP5preprU3H2NUbruCHEp":
                    tableName = "tableWifi";
                    break;
                case "zAVun5dekePH84uDrEg4pU":
                    tableName = "tableRoaming";
                    break;
            }

            // Without stats access, usage comes from stored tables. usedUntilYesterday is set only
            // on this path and stays 0 otherwise.
            if (!DataUsagePermission.isStatsGranted(prefs)) {
                UsageQuery usageQuery = new UsageQuery(context, prefs);
                // Adds the stored offset to the table usage from the period start up to 1 ms
                // before today, so today is not counted twice.
                usedUntilYesterday = packageSize_offsets + usageQuery.getUsedMB(tableName, from, DateUtils.todayMs() - 1);
                // Today's usage comes from a saved value in bytes, converted here to MB.
                usedToday = SizeUtils.toMegabytes(usageQuery.getSavedSum(type));
                uptoNow_used = usedUntilYesterday + usedToday;
            } else {
                DataUsageCollector dataUsageCollector = new DataUsageCollector(context, prefs, editor);
                // usedToday covers today up to now. uptoNow_used covers the whole period plus
                // the stored offset.
                switch (type) {
                    case "sWECatHAwruCrU3Eta8eth":
                        // The today call runs first. For the tableRoaming type, the second
                        // getStoredTotal call then leaves the period sums as the stored offsets.
                        usedToday = dataUsageCollector.getMobileTotal(DateUtils.todayMs(), System.currentTimeMillis(), true);
                        uptoNow_used = dataUsageCollector.getMobileTotal(from, to, true) + packageSize_offsets;
                        break;
                    case "raP5preprU3H2NUbruCHEp":
                        usedToday = dataUsageCollector.getWifiTotal(DateUtils.todayMs(), System.currentTimeMillis());
                        uptoNow_used = dataUsageCollector.getWifiTotal(from, to) + packageSize_offsets;
                        break;
                    case "zAVun5dekePH84uDrEg4pU":
                        usedToday = dataUsageCollector.getStoredTotal(DateUtils.todayMs(), System.currentTimeMillis());
                        uptoNow_used = dataUsageCollector.getStoredTotal(from, to) + packageSize_offsets;
                        break;
                    default:
                        uptoNow_used = 0;
                        usedToday = 0;
                        break;
                }
            }

            // Example: limit 1000 plus updates 500 gives 1500. With 1800 used, remain is clamped
            // to 0 and pcnt becomes 100 * 1500 / 1500 = 100.
            long packageSize = packageLimit + packageSize_updates;
            remain = packageSize - uptoNow_used;
            if (remain < 0) {
                remain = 0;
            }
            pcnt = 0;

            // pcnt stays 0 when there is no package size, and holds at 100 once usage has reached
            // the size.
            if (packageSize > 0) {
                pcnt = 100 * Math.min(uptoNow_used, packageSize) / packageSize;
            }

            // If this stored day count is 0, the division throws and the catch skips every write.
            dailyUsage = uptoNow_used / prefs.getLong("pubPeriodDayFrom", 0);
            // The last day of a period counts as one day left, also where a clock change has
            // shortened it below 24 hours.
            remainingPer = remain / Math.max(remainDays, 1);

            // Without a package limit, project the usage over the rest of the period
            if (packageSize == 0) {
                long timeNow = DateUtils.todayMs();
                // Counts whole days from today to the period end, truncated, and at least one.
                // Example: 300 used at 20 a day over 10 days gives remain 500, pcnt 60 and
                // remainingPer 50.
                long days = Math.max((to - timeNow) / DateUtils.dayMs, 1);
                // In this branch remain holds the projected period total, not what is left. pcnt
                // is the share already used of that projection.
                remain = uptoNow_used + dailyUsage * days;
                pcnt = 0;
                if (remain > 0) {
                    pcnt = 100 * uptoNow_used / remain;
                }
                remainingPer = remain / days;
            }

            // packageLimit is written back unchanged. The other keys take the values computed
            // above.
            editor.putLong(type + "yU6hephasWuswewrac6ehe", usedUntilYesterday);
            editor.putLong(type + "C4ubrUgexApamefrApRufR", uptoNow_used);
            editor.putLong(type + "CRukuF2craprAnEMu3rA8a", packageLimit);
            editor.putLong(type + "7RayukAnUChatHUwat46fr", packageSize_updates);
            editor.putLong(type + "THEBR5prUtRestub45eneP", usedToday);
            editor.putLong(type + "kU6rEstufaBUtrEcraRe5E", dailyUsage);
            editor.putLong(type + "vuw7abe5afuxufaT6EzABA", remainingPer);
            editor.putLong(type + "kasteneswuVapha4pesw7t", remain);
            editor.putInt(type + "WrudaPu8uru8AQ7DRAfrUp", (int) pcnt);
            editor.apply();
        } catch (Exception ea) {
            ErrorLogger.logError(context, tag + ".Calculate", ea.toString());
        }
    }

    /**
     * Maps the type to a network id: 0, 1, or -1 for Wi-Fi. An unknown type also gets -1, so it
     * counts the same rows as Wi-Fi.
     */
    private long getPackageSize_update(String networkType) {
        long packageSize_sums = 0;
        PackageCounterStore packageCounterStore = new PackageCounterStore(context);
        packageCounterStore.openForRead();
        int networkId = -1;
        switch (networkType) {
            case "sWECatHAwruCrU3Eta8eth":
                networkId = 0;
                break;
            case "zAVun5dekePH84uDrEg4pU":
                networkId = 1;
                break;
            case "raP5preprU3H2NUbruCHEp":
                networkId = -1;
                break;
        }
        // Sums the PS column as ints for rows between the period start and construction time. With
        // no rows, the result is 0.
        Cursor c = packageCounterStore.queryPackagesSince(new String[]{"PS"}, from, now, networkId);
        while (c.moveToNext()) {
            packageSize_sums = packageSize_sums + c.getInt(0);
        }
        c.close();
        packageCounterStore.close();
        return packageSize_sums;
    }
}
