/*
 * Wraps a SQLite file holding three tables of identical shape, one row per traffic sample: a
 * timestamp, the date split into year, month and day, a network type, received and sent bytes, and
 * two maxima. A caller must call openReadable or openWritable before any query, insert, delete or
 * drop, because those methods use the database field that only the open methods set. Both open
 * methods also re-run the CREATE IF NOT EXISTS statements, so tables removed by dropTables come
 * back on the next open. Every method that touches rows takes the table name from the caller.
 */
package com.mivonia.counterdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrafficDatabase {

    private final DatabaseHelper dbHelper;
    /**
     * Null until an open method succeeds. If the open call throws, the error is only logged and
     * the field keeps its earlier value.
     */
    private SQLiteDatabase database;

    public TrafficDatabase(final Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Returns rows whose CT lies between start and end, both ends included, with the newest insert
     * first by _id. The bounds are quoted in the SQL, and the INTEGER affinity of CT turns them
     * back into numbers for the comparison, e.g. start 1000 and end 2000 give CT BETWEEN '1000'
     * AND '2000'.
     */
    public Cursor queryByTimeRange(final String tbl, final String[] cols, final long start, final long end) {

        String selection = "CT BETWEEN '" + start + "' AND '" + end + "'";
        return database.query(tbl, cols,
                selection, null, null,
                null, "_id DESC");
    }

    /**
     * Matches rows for one calendar day across all network types. The order of the rows is not
     * specified.
     */
    public Cursor queryByDate(final String tbl, final String[] cols, final String year,
                              final String month, final String day) {

        String selection = "YY=? and MM=? and DD=?";
        // The arguments are bound as text, and the INTEGER columns compare them as numbers, so
        // "05" matches a stored 5. A null part becomes the text "null", which matches no row.
        String[] selectionArgs = {String.valueOf(year), String.valueOf(month), String.valueOf(day)};
        return database.query(tbl, cols,
                selection, selectionArgs, null,
                null, null);
    }

    public void openReadable() {
        try {
            database = dbHelper.getReadableDatabase();
            database.execSQL(DatabaseHelper.CREATE_FIRST_TABLE);
            database.execSQL(DatabaseHelper.CREATE_SECOND_TABLE);
            database.execSQL(DatabaseHelper.CREATE_THIRD_TABLE);
        } catch (final Exception e) {
            Log.e("OpenRO", e.toString());
        }
    }

    /**
     * yr, month and day go in as strings, and the INTEGER columns store them as numbers when they
     * are numeric. The row id returned by insert is not passed back, so the caller cannot tell
     * whether the insert failed.
     */
    public void insertRecord(final String tbl, final long currentTime, final String yr,
                             final String month, final String day, final int networkType,
                             final long rxData, final long txData, final long maxRx,
                             final long maxTx) {

        final ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.CT, currentTime);
        cv.put(DatabaseHelper.YY, yr);
        cv.put(DatabaseHelper.MM, month);
        cv.put(DatabaseHelper.DD, day);
        cv.put(DatabaseHelper.TYPE, networkType);
        cv.put(DatabaseHelper.RX, rxData);
        cv.put(DatabaseHelper.TX, txData);
        cv.put(DatabaseHelper.MAX_RX, maxRx);
        cv.put(DatabaseHelper.MAX_TX, maxTx);

        database.insert(tbl, null, cv);
    }

    /**
     * Removes every row of that day in the given table, for all network types.
     */
    public void deleteByDate(final String tbl, final String yr,
                             final String month, final String day) {

        String clause = "YY=? and MM=? and DD=?";
        String[] clauseArgs = {String.valueOf(yr), String.valueOf(month), String.valueOf(day)};
        database.delete(tbl, clause, clauseArgs);
    }

    public void openWritable() {
        try {
            database = dbHelper.getWritableDatabase();
            database.execSQL(DatabaseHelper.CREATE_FIRST_TABLE);
            database.execSQL(DatabaseHelper.CREATE_SECOND_TABLE);
            database.execSQL(DatabaseHelper.CREATE_THIRD_TABLE);
        } catch (final Exception e) {
            Log.e("OpenRW", e.toString());
        }
    }

    /**
     * Closes the helper's database. The database field still refers to the closed handle, so call
     * an open method again before any further use.
     */
    public void close() {
        try {
            dbHelper.close();
        } catch (final Exception e) {
            Log.e("Close", e.toString());
        }
    }

    /**
     * Drops all three tables together. The next openReadable or openWritable recreates them empty.
     */
    public void dropTables(){
        database.execSQL(DatabaseHelper.DROP_FIRST_TABLE);
        database.execSQL(DatabaseHelper.DROP_SECOND_TABLE);
        database.execSQL(DatabaseHelper.DROP_THIRD_TABLE);
    }

    /**
     * Owns the file name, the schema version and the create and drop SQL that the outer class also
     * runs directly.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        static final String CT = "CT";
        static final String YY = "YY";
        static final String MM = "MM";
        static final String DD = "DD";
        /**
         * These constant names differ from their column strings: TYPE is "ST", RX "DO", TX "UP",
         * MAX_RX "MD", MAX_TX "MU". Raw SQL must use the strings.
         */
        static final String TYPE = "ST";
        static final String RX = "DO";
        static final String TX = "UP";
        static final String MAX_RX = "MD";
        static final String MAX_TX = "MU";

        /**
         * The three CREATE statements differ only in their table name, so any row written for one
         * table fits the other two.
         */
        static final String CREATE_FIRST_TABLE = "CREATE TABLE IF NOT EXISTS " + "najus6aD" +
                        " (" + "_id INTEGER primary key autoincrement," + CT + " INTEGER," +
                        YY + " INTEGER," + MM + " INTEGER," + DD + " INTEGER," +
                        TYPE + " INTEGER," + RX + " INTEGER," + TX + " INTEGER," +
                        MAX_RX + " INTEGER," + MAX_TX + " INTEGER" + ");";
        static final String CREATE_SECOND_TABLE = "CREATE TABLE IF NOT EXISTS " + "meSpE8uW" +
                        " (" + "_id INTEGER primary key autoincrement," + CT + " INTEGER," +
                        YY + " INTEGER," + MM + " INTEGER," + DD + " INTEGER," +
                        TYPE + " INTEGER," + RX + " INTEGER," + TX + " INTEGER," +
                        MAX_RX + " INTEGER," + MAX_TX + " INTEGER" + ");";
        static final String CREATE_THIRD_TABLE = "CREATE TABLE IF NOT EXISTS " + "jujupR2G" +
                        " (" + "_id INTEGER primary key autoincrement," + CT + " INTEGER," +
                        YY + " INTEGER," + MM + " INTEGER," + DD + " INTEGER," +
                        TYPE + " INTEGER," + RX + " INTEGER," + TX + " INTEGER," +
                        MAX_RX + " INTEGER," + MAX_TX + " INTEGER" + ");";

        static final String DROP_FIRST_TABLE = "DROP TABLE IF EXISTS najus6aD";
        static final String DROP_SECOND_TABLE = "DROP TABLE IF EXISTS meSpE8uW";
        static final String DROP_THIRD_TABLE = "DROP TABLE IF EXISTS jujupR2G";

        private DatabaseHelper(final Context context) {
            // Schema version 2. Raising this number makes SQLiteOpenHelper call onUpgrade on an
            // existing file.
            super(context, "jujEf7Ak", null, 2);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // A failure here is only logged. The open methods create the tables again anyway.
            try {
                db.execSQL(CREATE_FIRST_TABLE);
                db.execSQL(CREATE_SECOND_TABLE);
                db.execSQL(CREATE_THIRD_TABLE);
            } catch (final SQLException e) {
                Log.e("onCreate", e.toString());
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Any version change drops every table and recreates it, so all stored samples are
            // lost.
            db.execSQL(DROP_FIRST_TABLE);
            db.execSQL(DROP_SECOND_TABLE);
            db.execSQL(DROP_THIRD_TABLE);
            onCreate(db);
        }
    }
}
