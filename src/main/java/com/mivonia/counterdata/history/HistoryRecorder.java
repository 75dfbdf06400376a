package com.mivonia.counterdata.history;

import android.content.Context;

import com.mivonia.counterdata.database.CounterWriter;
import com.mivonia.counterdata.network.NetworkTypes;

public class HistoryRecorder {

    /**
     * Stores the interval from start to end in the record store, flagged by whether type is the
     * one NetworkTypes.isRoaming reports as true. Within one day an interval with the same flag
     * extends the latest row to end, a changed flag starts a new row where the latest one ended,
     * and a new day starts a row at the start of today.
     */
    public static void recordInterval(Context context, long start, long end, int type) {
        CounterWriter.write(context, start, end, NetworkTypes.isRoaming(type));
    }
}
