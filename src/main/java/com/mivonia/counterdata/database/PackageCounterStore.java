/*
 * Keeps daily traffic totals and package rows in the SQLite database databaseDataCounter.
 * tableRoaming, tableMobile and tableWifi share one layout (CT, YY, MM, DD, DO, UP) and are chosen
 * by the tableName argument, while tablePackage holds PS, PF, PT and PR. A caller opens with
 * openForRead or openForWrite, which set the database field and re-create any missing table, then
 * queries or writes, and finally calls close. Day rows are reached either by a CT range or by the
 * YY, MM, DD triple.
 */
package com.mivonia.counterdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PackageCounterStore {

    /**
     * Owns the file; close shuts the handle stored in database through it.
     */
    private final DataCounterOpenHelper helper;
    /**
     * Null until an open method succeeds. Every method except the constructor, the open methods
     * and close dereferences it, so calling one of them first throws NullPointerException.
     */
    private SQLiteDatabase database;

    public PackageCounterStore(Context context) {
        helper = new DataCounterOpenHelper(context);
    }

    /**
     * BETWEEN includes both ends, so dt_ini 1000 and dt_fin 2000 match rows with CT 1000 and CT
     * 2000. The quoted bounds become numbers through CT's INTEGER affinity. Sorting by the unique
     * _id descending puts the newest insert first.
     */
    public Cursor queryBetween(String tableName, String[] columns, long dt_ini, long dt_fin) {
        String whereClause = "CT BETWEEN '" + dt_ini + "' AND '" + dt_fin + "'";
        return database.query
                (tableName, columns, whereClause, null,
                        null, null, "_id DESC,CT ASC");
    }

    /**
     * Binds the day parts as arguments instead of pasting them into the SQL. YY, MM and DD have
     * INTEGER affinity, so a bound "05" is compared as 5 and matches a row that was inserted with
     * either "05" or "5".
     */
    public Cursor queryByDate(String tableName, String[] columns, String yy, String mm, String dd) {
        String whereClause = "YY=?" + " and "
                + "MM=?" + " and "
                + "DD=?";
        // String.valueOf returns a String argument unchanged, and a null part becomes the text
        // "null", which matches no row.
        String[] whereArgs = new String[]{String.valueOf(yy), String.valueOf(mm), String.valueOf(dd)};
        return database.query
                (tableName, columns, whereClause, whereArgs,
                        null, null, null);
    }

    /**
     * Lists every package row, newest insert first.
     */
    public Cursor queryPackages(String[] columns) {
        return database.query
                ("tablePackage", columns, null, null,
                        null, null, "_id DESC");
    }

    /**
     * Returns at most one row because _id is the primary key; an unknown id gives an empty cursor.
     */
    public Cursor queryPackageById(String[] columns, int packageId) {
        String whereClause = "_id='" + packageId + "'";
        return database.query
                ("tablePackage", columns, whereClause, null,
                        null, null, null);
    }

    /**
     * PF and PT must both be strictly greater than the bounds, and PR must equal networkId exactly.
     */
    public Cursor queryPackagesSince(String[] columns, long first_time, long last_time, int networkId) {
        // For example, first_time 100, last_time 200 and networkId 2 match a row with PF 150, PT
        // 250 and PR 2, but not a row with PF 100 or one with PT 200, because both tests are
        // strict.
        String whereClause = "PF > '" + first_time + "'"
                + " AND PT > '" + last_time + "'"
                + " AND PR='" + networkId + "'";
        return database.query
                ("tablePackage", columns, whereClause,
                        null, null, null, null);
    }

    /**
     * The handle is assigned before the CREATE statements, so a failing statement, whose error is
     * dropped, still leaves database set. Only a failure of getReadableDatabase leaves the field
     * as it was.
     */
    public void openForRead() {
        try {
            database = helper.getReadableDatabase();
            database.execSQL("CREATE TABLE IF NOT EXISTS tableRoaming (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "YY INTEGER,"
                    + "MM INTEGER,"
                    + "DD INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS tableMobile (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "YY INTEGER,"
                    + "MM INTEGER,"
                    + "DD INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS tableWifi (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "YY INTEGER,"
                    + "MM INTEGER,"
                    + "DD INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS tablePackage (_id INTEGER primary key autoincrement,"
                    + "PS INTEGER,"
                    + "PF INTEGER,"
                    + "PT INTEGER,"
                    + "PR INTEGER);");
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes by primary key, so at most one package row is removed; an unknown id deletes
     * nothing.
     */
    public void deletePackage(int packageId) {
        String whereClause = "_id='" + packageId + "'";
        database.delete("tablePackage", whereClause, null);
    }

    /**
     * Stores size in PS, first in PF, last in PT and networkId in PR. The new _id returned by
     * insert is discarded, so the caller does not get it back.
     */
    public void insertPackage(int size, long first, long last, int networkId) {
        ContentValues values = new ContentValues();
        values.put("PS", size);
        values.put("PF", first);
        values.put("PT", last);
        values.put("PR", networkId);
        database.insert("tablePackage", null, values);
    }

    /**
     * The date parts are strings written into INTEGER columns, so "05" is stored as 5. Nothing
     * here stops a second row for the same day, so queryByDate can return several rows for one
     * date.
     */
    public void insertDailyTraffic(String tableName, long time, String yy, String mm, String dd,
                                   long rx, long tx) {
        ContentValues values = new ContentValues();
        values.put("CT", time);
        values.put("YY", yy);
        values.put("MM", mm);
        values.put("DD", dd);
        values.put("DO", rx);
        values.put("UP", tx);
        database.insert(tableName, null, values);
    }

    /**
     * Removes every row of that day from tableName, whatever its CT, using the same bound-argument
     * match as queryByDate.
     */
    public void deleteByDate(String tableName, String yy, String mm, String dd) {
        String whereClause = "YY=?" + " and "
                + "MM=?" + " and "
                + "DD=?";
        String[] whereArgs = new String[]{String.valueOf(yy), String.valueOf(mm), String.valueOf(dd)};
        database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Same sequence as openForRead but on the writable handle. Errors are dropped, so a failed
     * open only shows up later as a null or stale database.
     */
    public void openForWrite() {
        try {
            database = helper.getWritableDatabase();
            database.execSQL("CREATE TABLE IF NOT EXISTS tableRoaming (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "YY INTEGER,"
                    + "MM INTEGER,"
                    + "DD INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS tableMobile (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "YY INTEGER,"
                    + "MM INTEGER,"
                    + "DD INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS tableWifi (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "YY INTEGER,"
                    + "MM INTEGER,"
                    + "DD INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS tablePackage (_id INTEGER primary key autoincrement,"
                    + "PS INTEGER,"
                    + "PF INTEGER,"
                    + "PT INTEGER,"
                    + "PR INTEGER);");
        } catch (Exception ignored) {
        }
    }

    /**
     * Any error from closing is dropped. The closed handle stays in database, so an open method
     * must run again before further calls.
     */
    public void close() {
        try {
            helper.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes all four tables without recreating them. Every query or insert here fails until the
     * next open method runs CREATE TABLE IF NOT EXISTS again.
     */
    public void dropTables() {
        database.execSQL("DROP TABLE IF EXISTS tableRoaming");
        database.execSQL("DROP TABLE IF EXISTS tableMobile");
        database.execSQL("DROP TABLE IF EXISTS tableWifi");
        database.execSQL("DROP TABLE IF EXISTS tablePackage");
    }

    /**
     * Creates the four tables the first time databaseDataCounter is opened.
     */
    private static class DataCounterOpenHelper extends SQLiteOpenHelper {

        private static final String CNTD_DATABASE_NAME = "databaseDataCounter";
        private static final int DATABASE_VERSION = 1;

        DataCounterOpenHelper(Context context) {
            super(context, CNTD_DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // An SQLException silently skips the remaining CREATE statements. The open methods run
            // the same statements again and fill any gap.
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS tableRoaming (_id INTEGER primary key autoincrement,"
                        + "CT INTEGER,"
                        + "YY INTEGER,"
                        + "MM INTEGER,"
                        + "DD INTEGER,"
                        + "DO INTEGER,"
                        + "UP INTEGER);");
                database.execSQL("CREATE TABLE IF NOT EXISTS tableMobile (_id INTEGER primary key autoincrement,"
                        + "CT INTEGER,"
                        + "YY INTEGER,"
                        + "MM INTEGER,"
                        + "DD INTEGER,"
                        + "DO INTEGER,"
                        + "UP INTEGER);");
                database.execSQL("CREATE TABLE IF NOT EXISTS tableWifi (_id INTEGER primary key autoincrement,"
                        + "CT INTEGER,"
                        + "YY INTEGER,"
                        + "MM INTEGER,"
                        + "DD INTEGER,"
                        + "DO INTEGER,"
                        + "UP INTEGER);");
                database.execSQL("CREATE TABLE IF NOT EXISTS tablePackage (_id INTEGER primary key autoincrement,"
                        + "PS INTEGER,"
                        + "PF INTEGER,"
                        + "PT INTEGER,"
                        + "PR INTEGER);");
            } catch (SQLException ignored) {
            }
        }

        /**
         * Reached only when DATABASE_VERSION goes above the stored version. All daily and package
         * rows are dropped before onCreate builds empty tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS tableRoaming");
            db.execSQL("DROP TABLE IF EXISTS tableMobile");
            db.execSQL("DROP TABLE IF EXISTS tableWifi");
            db.execSQL("DROP TABLE IF EXISTS tablePackage");
            onCreate(db);
        }
    }
}
