package com.mivonia.counterdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.mivonia.counterdata.model.TrafficRecord;
import com.mivonia.counterdata.date.DateUtils;

/**
 * Keeps counter readings in table huveP2esucru of database "yusWAsEhethe". The constructor is
 * package-private, so only this package can create one. Call open before saveRecord.
 */
public class RecordStore {

    private final RecordOpenHelper helper;
    private SQLiteDatabase database;

    RecordStore(Context context) {
        helper = new RecordOpenHelper(context);
    }

    /**
     * Reads the row with the highest jenEpUpHache, which is the latest insert. On an empty table
     * only limit is set, to currentTime, and the other fields keep TrafficRecord defaults. The
     * cursor indexes follow the columns array order.
     */
    private TrafficRecord loadRecord(long currentTime) {
        TrafficRecord result = new TrafficRecord();
        result.setLimit(currentTime);
        String[] columns = new String[]{
                "jenEpUpHache",
                "zaqaSpeStasE",
                "wRAwukuZadeR",
                "bUfrudrunube"};
        String query = null;
        String order = "jenEpUpHache DESC ";
        String group = null;
        String[] fields = null;
        Cursor cursor = database.query("huveP2esucru", columns, query, fields, group, null, order);
        if (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            long current = cursor.getLong(1);
            long bytes = cursor.getLong(2);
            // Any stored value above 0 reads as true.
            boolean reached = cursor.getInt(3) > 0;
            result.setType(id);
            result.setLimit(current);
            result.setUsed(bytes);
            result.setWarned(reached);
        }
        cursor.close();
        return result;
    }

    /**
     * Rewrites the three value columns of the row keyed by index. If no row has that key, nothing
     * changes and nothing is added.
     */
    private void updateRecord(int index, long limit, long counterBytes, boolean counterLimitReached) {
        String whereClause = "jenEpUpHache='" + index + "'";
        ContentValues value = new ContentValues();
        value.put("zaqaSpeStasE", limit);
        value.put("wRAwukuZadeR", counterBytes);
        value.put("bUfrudrunube", counterLimitReached);
        database.update("huveP2esucru", value, whereClause, null);
    }

    /**
     * Autoincrement assigns the key, so this row becomes the one loadRecord returns next.
     */
    private void insertRecord(long limit, long counterBytes, boolean counterLimitReached) {
        ContentValues value = new ContentValues();
        value.put("zaqaSpeStasE", limit);
        value.put("wRAwukuZadeR", counterBytes);
        value.put("bUfrudrunube", counterLimitReached);
        database.insert("huveP2esucru", null, value);
    }

    /**
     * Creates the table when it is absent. Failures are swallowed, and database stays null if the
     * helper throws on a first call.
     */
    public void open() {
        try {
            database = helper.getWritableDatabase();
            database.execSQL("CREATE TABLE IF NOT EXISTS huveP2esucru ("
                    + "jenEpUpHache INTEGER primary key autoincrement,"
                    + "zaqaSpeStasE INTEGER,"
                    + "wRAwukuZadeR INTEGER,"
                    + "bUfrudrunube BOOL);");
        } catch (Exception ignored) {
        }
    }

    void saveRecord(long currentTime, long bytes, boolean limitReached) {
        TrafficRecord data = loadRecord(currentTime);
        // Same day and unchanged flag: update the latest row, otherwise add a new one
        if (DateUtils.isSameDay(data.getUsed(), currentTime)) {
            // A change of the flag within the same day starts a new row, so the earlier reading of
            // that day is kept.
            if (data.isWarned() == limitReached) {
                updateRecord(data.getType(),
                        data.getLimit(),
                        bytes,
                        limitReached);
            } else {
                insertRecord(data.getUsed(), bytes, limitReached);
            }
        } else {
            insertRecord(com.mivonia.library.general.datetime.DateUtils.todayMs(), bytes, limitReached);
        }
    }

    public void close() {
        try {
            helper.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Raising DATABASE_VERSION makes onUpgrade run.
     */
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
            database.execSQL("DROP TABLE IF EXISTS huveP2esucru");
            onCreate(database);
        }
    }
}
