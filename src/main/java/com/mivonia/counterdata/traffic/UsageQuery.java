/*
 * Answers usage questions from stored data: getUsedMB sums the stored download and upload bytes of
 * one table between two times, and getSavedSum returns a saved total from SharedPreferences for
 * one of three connection-type keys.
 */
package com.mivonia.counterdata.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.mivonia.counterdata.database.PackageCounterStore;
import com.mivonia.counterdata.util.logging.ErrorLogger;

public class UsageQuery {
    private final Context context;
    private final SharedPreferences preferences;
    private final String tag = "MC16";

    public UsageQuery(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * Sums DO and UP over every row queryBetween returns, then converts bytes to whole mebibytes
     * by integer division: 3,500,000 bytes gives 3. Any exception is logged under the tag and
     * returns 0, the same as no usage.
     */
    public long getUsedMB(String conType, long dateFrom, long dateTo) {
        try {
            long down = 0;
            long upload = 0;
            String[] projection = {"DO", "UP"};
            PackageCounterStore dbi = new PackageCounterStore(context); //Select
            dbi.openForWrite();
            Cursor c = dbi.queryBetween(conType, projection, dateFrom, dateTo); //Run query
            while (c.moveToNext()) {
                down += c.getLong(0);
                upload += c.getLong(1);
            }
            c.close();
            dbi.close();
            return (down + upload) / 1024 / 1024;
        } catch (Exception e) {
            ErrorLogger.logError(context, tag + ".GetUsedForSelectedPeriodInMB", e.toString());
            return 0;
        }
    }

    /**
     * Each known key maps to one saved preference, and a missing preference gives 0; an unknown
     * type returns -1.
     */
    public Long getSavedSum(String conType) {
        switch (conType) {
            case "zAVun5dekePH84uDrEg4pU":
                return preferences.getLong("savedRoamSum", 0);
            case "sWECatHAwruCrU3Eta8eth":
                return preferences.getLong("savedMobiSum", 0);
            case "raP5preprU3H2NUbruCHEp":
                return preferences.getLong("savedWifiSum", 0);
            default:
                return -1L;
        }
    }

}
