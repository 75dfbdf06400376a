/*
 * Keeps per-app traffic rows and per-app last values in the SQLite database
 * databaseDataCounterApps, reached through the nested open helper. AppsRoaming, AppsMobile and
 * AppsWifi share one layout (CT, AN, PN, AI, DO, UP) and are chosen by the tableName argument,
 * while AppsLastValue holds CT, AI, LR and LT. A caller must run openForRead or openForWrite
 * before any query, insert or delete, because those set the database field, and then call close
 * when done. Each open also re-runs CREATE TABLE IF NOT EXISTS, so tables removed by dropTables
 * come back empty on the next open.
 */
package com.mivonia.counterdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppCounterStore {

    /**
     * Owns the connection; close goes through it, which also shuts the handle kept in database.
     */
    private final AppCounterOpenHelper helper;
    /**
     * Null until an open method runs, and every query, insert, delete and dropTables dereferences
     * it, so calling one of them first throws NullPointerException. After close it still points at
     * the closed handle.
     */
    private SQLiteDatabase database;

    public AppCounterStore(Context context) {
        helper = new AppCounterOpenHelper(context);
    }

    /**
     * Returns rows of tableName for one AI with CT strictly after dt_ini, in no set order. The
     * numbers are pasted in as quoted literals, but the INTEGER affinity of AI and CT turns them
     * back into numbers, so CT >'1000' compares numerically and a row with CT 1000 is left out.
     * The caller owns the cursor and must close it.
     */
    public Cursor queryAppSince(String tableName, String[] columns, int appUId, long dt_ini) {
        String whereClause = "AI='" + appUId + "'"
                + " and CT >'" + dt_ini + "'";
        return database.query
                (tableName, columns, whereClause, null,
                        null, null, null);
    }

    /**
     * Returns rows of tableName for every AI with CT strictly after dt_ini, sorted by AI ascending
     * so the rows of one AI come out next to each other.
     */
    public Cursor queryAppsSince(String tableName, String[] columns, long dt_ini) {
        String whereClause = "CT >'" + dt_ini + "'";
        return database.query
                (tableName, columns, whereClause, null,
                        null, null, "AI ASC");
    }

    /**
     * Orders by _id descending, and autoincrement ids only grow, so the first row is the latest
     * insert for that AI.
     */
    public Cursor queryLastValueByApp(String[] columns, int appUId) {
        String whereClause = "AI='" + appUId + "'";
        return database.query
                ("AppsLastValue", columns, whereClause, null,
                        null, null, "_id DESC");
    }

    /**
     * The readable handle is assigned before the CREATE statements run, so if one of them fails
     * the catch drops the error but database stays set. If getReadableDatabase itself fails,
     * database keeps its earlier value, which is null on first use.
     */
    public void openForRead() {
        try {
            database = helper.getReadableDatabase();
            database.execSQL("CREATE TABLE IF NOT EXISTS AppsLastValue (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "AI INTEGER,"
                    + "LR INTEGER,"
                    + "LT INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS AppsRoaming (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "AN TEXT,"
                    + "PN TEXT,"
                    + "AI INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS AppsMobile (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "AN TEXT,"
                    + "PN TEXT,"
                    + "AI INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS AppsWifi (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "AN TEXT,"
                    + "PN TEXT,"
                    + "AI INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
        } catch (Exception e) {
        }
    }

    /**
     * Acts on AppsLastValue only and removes that AI's rows with CT strictly after dt_ini; a row
     * at exactly dt_ini stays.
     */
    public void deleteAppSince(int appUId, long dt_ini) {
        String whereClause = "AI='" + appUId + "'"
                + " and CT >'" + dt_ini + "'";
        database.delete("AppsLastValue", whereClause, null);
    }

    /**
     * Appends a row rather than replacing one, so AppsLastValue can hold several rows per AI,
     * which queryLastValueByApp returns newest first. LR takes last_value_received and LT takes
     * last_value_transmitted.
     */
    public void insertLastValue(long time, long uid, long last_value_received, long last_value_transmitted) {
        ContentValues values = new ContentValues();
        values.put("CT", time);
        values.put("AI", uid);
        values.put("LR", last_value_received);
        values.put("LT", last_value_transmitted);
        database.insert("AppsLastValue", null, values);
    }

    /**
     * Removes rows of tableName for one AI with CT strictly after dt_end; with dt_end 5000, a row
     * at CT 5000 is kept and one at 5001 is deleted.
     */
    public void deleteAppRowsSince(String tableName, int appUId, long dt_end) {
        String whereClause = "AI='" + appUId + "'"
                + " and CT >'" + dt_end + "'";
        database.delete(tableName, whereClause, null);
    }

    /**
     * tableName has to be AppsRoaming, AppsMobile or AppsWifi, since only those tables have AN,
     * PN, DO and UP; with AppsLastValue the insert fails. rx is stored in DO and tx in UP.
     */
    public void insertTraffic(String tableName, String appName, String packageName, long time,
                              long uid, long rx, long tx) {
        ContentValues values = new ContentValues();
        values.put("CT", time);
        values.put("AN", appName);
        values.put("PN", packageName);
        values.put("AI", uid);
        values.put("DO", rx);
        values.put("UP", tx);
        database.insert(tableName, null, values);
    }

    /**
     * Same steps as openForRead but on the writable handle. Every failure is swallowed, so
     * database keeps its previous value if the handle could not be obtained.
     */
    public void openForWrite() {
        try {
            database = helper.getWritableDatabase();
            database.execSQL("CREATE TABLE IF NOT EXISTS AppsLastValue (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "AI INTEGER,"
                    + "LR INTEGER,"
                    + "LT INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS AppsRoaming (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "AN TEXT,"
                    + "PN TEXT,"
                    + "AI INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS AppsMobile (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "AN TEXT,"
                    + "PN TEXT,"
                    + "AI INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS AppsWifi (_id INTEGER primary key autoincrement,"
                    + "CT INTEGER,"
                    + "AN TEXT,"
                    + "PN TEXT,"
                    + "AI INTEGER,"
                    + "DO INTEGER,"
                    + "UP INTEGER);");
        } catch (Exception e) {
        }
    }

    /**
     * Errors from closing are dropped. Run an open method again before reusing this store.
     */
    public void close() {
        try {
            helper.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops all four tables on the current handle without recreating them, so queries and inserts
     * fail until openForRead or openForWrite recreates the tables empty.
     */
    public void dropTables() {
        database.execSQL("DROP TABLE IF EXISTS AppsLastValue");
        database.execSQL("DROP TABLE IF EXISTS AppsRoaming");
        database.execSQL("DROP TABLE IF EXISTS AppsMobile");
        database.execSQL("DROP TABLE IF EXISTS AppsWifi");
    }

    /**
     * Creates the four tables the first time databaseDataCounterApps is opened.
     */
    private static class AppCounterOpenHelper extends SQLiteOpenHelper {

        private static final String CNTD_DATABASE_NAME = "databaseDataCounterApps";
        private static final int DATABASE_VERSION = 1;

        AppCounterOpenHelper(Context context) {
            super(context, CNTD_DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // A failing CREATE is swallowed and the remaining statements are skipped. The next
            // openForRead or openForWrite runs the same statements again and fills any gap.
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS AppsLastValue (_id INTEGER primary key autoincrement,"
                        + "CT INTEGER,"
                        + "AI INTEGER,"
                        + "LR INTEGER,"
                        + "LT INTEGER);");
                database.execSQL("CREATE TABLE IF NOT EXISTS AppsRoaming (_id INTEGER primary key autoincrement,"
                        + "CT INTEGER,"
                        + "AN TEXT,"
                        + "PN TEXT,"
                        + "AI INTEGER,"
                        + "DO INTEGER,"
                        + "UP INTEGER);");
                database.execSQL("CREATE TABLE IF NOT EXISTS AppsMobile (_id INTEGER primary key autoincrement,"
                        + "CT INTEGER,"
                        + "AN TEXT,"
                        + "PN TEXT,"
                        + "AI INTEGER,"
                        + "DO INTEGER,"
                        + "UP INTEGER);");
                database.execSQL("CREATE TABLE IF NOT EXISTS AppsWifi (_id INTEGER primary key autoincrement,"
                        + "CT INTEGER,"
                        + "AN TEXT,"
                        + "PN TEXT,"
                        + "AI INTEGER,"
                        + "DO INTEGER,"
                        + "UP INTEGER);");
            } catch (SQLException ignored) {
            }
        }

        /**
         * Runs only when DATABASE_VERSION is raised above the version stored in the file. It drops
         * every table, so all rows are lost, and then rebuilds the tables through onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("DROP TABLE IF EXISTS AppsLastValue");
            database.execSQL("DROP TABLE IF EXISTS AppsRoaming");
            database.execSQL("DROP TABLE IF EXISTS AppsMobile");
            database.execSQL("DROP TABLE IF EXISTS AppsWifi");
            onCreate(database);
        }
    }
}
