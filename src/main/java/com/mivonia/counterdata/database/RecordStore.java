/*
 * Keeps a chain of time spans, each with a roaming flag, in table huveP2esucru of database
 * yusWAsEhethe. CounterWriter.write drives it in a fixed order: open, saveRecord, close.
 * saveRecord reads the latest row through loadRecord, then either extends that row's end with
 * updateRecord or starts a new row with insertRecord. As a result, repeated saves on one day with
 * an unchanged flag grow a single row.
 */
package com.mivonia.counterdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.mivonia.counterdata.model.TrafficRecord;
import com.mivonia.counterdata.date.DateUtils;

public class RecordStore {

    /**
     * open stores this helper's writable handle in database, and close goes through the helper.
     */
    private final RecordOpenHelper helper;
    /**
     * Set only by open. loadRecord, updateRecord and insertRecord all need it, so saveRecord must
     * come after open.
     */
    private SQLiteDatabase database;

    /**
     * Package-private, so only code in this package, such as CounterWriter, can build one.
     */
    RecordStore(Context context) {
        helper = new RecordOpenHelper(context);
    }

    /**
     * Reads the row with the highest jenEpUpHache, which is the latest insert. On an empty table
     * only start is set, to the given start, and the other fields keep TrafficRecord defaults. The
     * cursor indexes follow the columns array order.
     */
    private TrafficRecord loadRecord(long start) {
        TrafficRecord result = new TrafficRecord();
        result.setStart(start);
        String[] columns = new String[]{
                "jenEpUpHache",
                "zaqaSpeStasE",
                "wRAwukuZadeR",
                "bUfrudrunube"};
        String query = null;
        String order = "jenEpUpHache DESC ";
        String group = null;
        String[] fields = null;
        // A null selection, null arguments and no grouping read the whole table; only the first
        // row of the descending order is used.
        Cursor cursor = database.query("huveP2esucru", columns, query, fields, group, null, order);
        // On a fresh cursor, moveToNext steps to the first row and returns false when the table is
        // empty.
        if (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            long rowStart = cursor.getLong(1);
            long rowEnd = cursor.getLong(2);
            boolean roaming = cursor.getInt(3) > 0;
            result.setId(id);
            result.setStart(rowStart);
            result.setEnd(rowEnd);
            result.setRoaming(roaming);
        }
        cursor.close();
        return result;
    }

    /**
     * Rewrites the three value columns of the row keyed by id. If no row has that key, nothing
     * changes and nothing is added.
     */
    private void updateRecord(int id, long start, long end, boolean roaming) {
        String whereClause = "jenEpUpHache='" + id + "'";
        ContentValues value = new ContentValues();
        value.put("zaqaSpeStasE", start);
        value.put("wRAwukuZadeR", end);
        // The boolean is stored as 1 or 0, which loadRecord reads back with getInt(3) > 0.
        value.put("bUfrudrunube", roaming);
        database.update("huveP2esucru", value, whereClause, null);
    }

    private void insertRecord(long start, long end, boolean roaming) {
        ContentValues value = new ContentValues();
        value.put("zaqaSpeStasE", start);
        value.put("wRAwukuZadeR", end);
        value.put("bUfrudrunube", roaming);
        database.insert("huveP2esucru", null, value);
    }

    public void open() {
        try {
            database = helper.getWritableDatabase();
            // The writable handle is assigned first. A failing open or CREATE is dropped without
            // any log.
            database.execSQL("CREATE TABLE IF NOT EXISTS huveP2esucru ("
                    + "jenEpUpHache INTEGER primary key autoincrement,"
                    + "zaqaSpeStasE INTEGER,"
                    + "wRAwukuZadeR INTEGER,"
                    + "bUfrudrunube BOOL);");
        } catch (Exception ignored) {
        }
    }

    void saveRecord(long start, long end, boolean roaming) {
        // Worked case: the latest row, id 7, spans 1000 to 5000 with roaming false.
        // saveRecord(5000, 9000, false) on the same day rewrites row 7 to span 1000 to 9000. With
        // roaming true, it instead inserts a new row from 5000 to 9000.
        TrafficRecord data = loadRecord(start);
        // Same day and unchanged flag: update the latest row, otherwise add a new one
        if (DateUtils.isSameDay(data.getEnd(), start)) {
            if (data.isRoaming() == roaming) {
                updateRecord(data.getId(),
                        data.getStart(),
                        end,
                        roaming);
            } else {
                // The new row begins where the previous row ended rather than at the start
                // argument, so the spans stay contiguous.
                insertRecord(data.getEnd(), end, roaming);
            }
        } else {
            // A row from another day is not extended. The new row starts at the value of todayMs()
            // instead of at the given start.
            insertRecord(com.mivonia.library.general.datetime.DateUtils.todayMs(), end, roaming);
        }
    }

    public void close() {
        try {
            helper.close();
        } catch (Exception ignored) {
        }
    }

    private static class RecordOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "yusWAsEhethe";
        private static final int DATABASE_VERSION = 1;

        RecordOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS huveP2esucru ("
                        + "jenEpUpHache INTEGER primary key autoincrement,"
                        + "zaqaSpeStasE INTEGER,"
                        + "wRAwukuZadeR INTEGER,"
                        + "bUfrudrunube BOOL);");
            } catch (SQLException ignored) {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Raising DATABASE_VERSION makes this drop the table, and every stored span with it,
            // before onCreate recreates the table empty.
            database.execSQL("DROP TABLE IF EXISTS huveP2esucru");
            onCreate(database);
        }
    }
}
