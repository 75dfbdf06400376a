package com.mivonia.counterdata.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivonia.counterdata.limit.LimitWarner;

public class CounterWriter {

    /**
     * Opens, saves and closes a fresh record store on every call, so no handle outlives one write.
     */
    public static void write(Context context, long start, long end, boolean roaming) {
        RecordStore rs = new RecordStore(context);
        rs.open();
        rs.saveRecord(start, end, roaming);
        rs.close();
    }

    /**
     * Hands one counter's used percentage to LimitWarner, which shows the limit notification when
     * an enabled threshold is reached and stores the warned level under code. Only a network with
     * a plan (its limit plus packages above 0) is handed on: without one the stored percentage is
     * the share of the period's forecast. Nothing else is written here.
     */
    public static void writeCounter(Context context, SharedPreferences prefs, SharedPreferences.Editor editor, int percent, String code) {
        if (prefs.getLong(code + "CRukuF2craprAnEMu3rA8a", 0) + prefs.getLong(code + "7RayukAnUChatHUwat46fr", 0) > 0) {
            LimitWarner.warnIfLimitReached(context, prefs, editor, percent, code);
        }
    }
}
