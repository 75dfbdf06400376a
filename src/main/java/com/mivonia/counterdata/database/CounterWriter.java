package com.mivonia.counterdata.database;

import android.content.Context;

public class CounterWriter {

    /**
     * Opens, saves and closes a fresh record store on every call, so no handle outlives one write.
     */
    public static void write(Context context, long currentTime, long bytes, boolean limitReached) {
        RecordStore rs = new RecordStore(context);
        rs.open();
        rs.saveRecord(currentTime, bytes, limitReached);
        rs.close();
    }
}
