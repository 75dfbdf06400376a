/*
 * Keeps a record of the mobile byte totals for the current period in the sample store. syncUsage
 * inserts a new sample row and a reference timestamp. saveUsageSnapshot updates only the first
 * existing sample with fresh totals and the change since it was last stored, then stamps the first
 * reference row with the current time. Because saveUsageSnapshot never inserts, nothing is
 * recorded until rows exist, for example after syncUsage. Both take raw device bytes, with no
 * stored offsets subtracted.
 */
package com.mivonia.counterdata.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import com.mivonia.counterdata.database.SampleStore;
import com.mivonia.counterdata.util.logging.ErrorLogger;

public class UsageReporter {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Created once in the constructor, then opened and closed again inside each public call.
     */
    private final SampleStore database;
    private final SharedPreferences.Editor editor;
    private final String tag = "MCR";

    public UsageReporter(Context context, SharedPreferences prefs, SharedPreferences.Editor editor) {
        this.context = context;
        this.prefs = prefs;
        this.editor = editor;
        this.database = new SampleStore(context);
    }

    public void saveUsageSnapshot() {
        try {
            database.openForWrite();
            long from = prefs.getLong("pubPeriodFrommmm", 0);
            long to = prefs.getLong("pubPeriodToooooo", 0);
            long[] usage = getMobileUsage(from, to);
            long mobileUsage = usage[0] + usage[1];
            long rxUsage = usage[0];
            long txUsage = usage[1];

            long deltaTotal = 0, deltaTx = 0, deltaRx = 0;
            Cursor c = database.querySamples();
            // Only the first returned sample is updated. If there is none, the totals are skipped
            // without error.
            if (c.moveToNext()) {
                long id = c.getLong(0);
                long storedTotal = c.getLong(1);
                long storedRx = c.getLong(2);
                long storedTx = c.getLong(3);
                // Deltas are the change since the stored values: a stored total of 5,000 and a
                // current total of 7,500 give deltaTotal 2,500. Columns 1 to 3 hold the stored
                // total, rx and tx.
                deltaTotal = mobileUsage - storedTotal;
                deltaRx = rxUsage - storedRx;
                deltaTx = txUsage - storedTx;
                database.updateSample(id, mobileUsage, rxUsage, txUsage, deltaTotal, deltaRx, deltaTx);
            }
            c.close();

            long currentTime = System.currentTimeMillis();
            Cursor cursor = database.queryReferences();
            // Only the first reference row gets the new timestamp. If there is none, nothing is
            // stamped.
            if (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                database.updateReference(id, currentTime);
            }
            cursor.close();
            database.close();
        } catch (Exception e) {
            ErrorLogger.logError(context, tag, e.toString());
        }
    }

    public void syncUsage() {
        try {
            database.openForWrite();
            long from = prefs.getLong("pubPeriodFrommmm", 0);
            long to = prefs.getLong("pubPeriodToooooo", 0);
            long[] usage = getMobileUsage(from, to);
            long mobileUsage = usage[0] + usage[1];
            long rxUsage = usage[0];
            long txUsage = usage[1];
            // The sample is inserted with only the three totals and no deltas, followed by a new
            // reference at the current time.
            database.insertSample(mobileUsage, rxUsage, txUsage);
            long currentTime = System.currentTimeMillis();
            database.insertReference(currentTime);
            database.close();
        } catch (Exception e) {
            ErrorLogger.logError(context, tag, e.toString());
        }
    }

    /**
     * Passes excludeRoaming as false, so stored offsets are not subtracted and the device's raw
     * byte totals come back.
     */
    public long[] getMobileUsage(long fromDate, long toDate) {
        DataUsageCollector dataUsageCollector = new DataUsageCollector(context, prefs, editor);
        return dataUsageCollector.getMobileDelta(fromDate, toDate, false);
    }
}
