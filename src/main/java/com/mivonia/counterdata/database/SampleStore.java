/*
 * Stores timestamped counter samples in table maxe3uRa and reference rows in table gatafruc of
 * database cratrusp. Each insert stamps phan with System.currentTimeMillis(). insertSample fills
 * two copies of the total, rx and tx values and zeroes the three delta columns, and updateSample
 * later rewrites the second copy and the deltas of one row. Callers open with openForRead or
 * openForWrite before any other call and close afterwards; open failures are logged rather than
 * thrown.
 */
package com.mivonia.counterdata.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SampleStore {

    private final SampleOpenHelper helper;
    /**
     * Null until an open method succeeds; every query, insert and update dereferences it.
     */
    private SQLiteDatabase database;

    public SampleStore(Context context) {
        helper = new SampleOpenHelper(context);
    }

    /**
     * Both bounds are inclusive, so dt_ini 1000 and dt_fin 2000 return samples with phan from 1000
     * through 2000. The quoted bounds become numbers through phan's INTEGER affinity. No sort is
     * given, so row order is whatever SQLite returns.
     */
    public Cursor queryRange(long dt_ini, long dt_fin, String[] columns) {
        String whereClause = "phan>='" + dt_ini + "'" + " and "
                + "phan<='" + dt_fin + "'";
        return database.query
                ("maxe3uRa",
                        columns, whereClause, null,
                        null, null, null);
    }

    public void openForRead() {
        try {
            // Because the handle is assigned first, a failed CREATE, logged under OpenRO, still
            // leaves database set.
            database = helper.getReadableDatabase();
            database.execSQL("CREATE TABLE IF NOT EXISTS gatafruc ("
                    + "_id INTEGER primary key autoincrement,"
                    + "phan INTEGER,"
                    + "chah INTEGER,"
                    + "fref INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS maxe3uRa ("
                    + "_id INTEGER primary key autoincrement,"
                    + "phan INTEGER,"
                    + "quke INTEGER,"
                    + "wach INTEGER,"
                    + "sayu INTEGER,"
                    + "kesw INTEGER,"
                    + "stac INTEGER,"
                    + "yeje INTEGER,"
                    + "wecr INTEGER,"
                    + "kasu INTEGER,"
                    + "xata INTEGER);");
        } catch (Exception e) {
            Log.e("OpenRO", e.toString());
        }
    }

    /**
     * Only fref changes. phan and chah keep the values from insertReference, so chah keeps the
     * first time while fref follows later updates.
     */
    public void updateReference(int referenceId, long time) {
        String whereClause = "_id='" + referenceId + "'";
        ContentValues values = new ContentValues();
        values.put("fref", time);
        database.update("gatafruc", values, whereClause, null);
    }

    /**
     * chah and fref get the same time. phan is the wall-clock moment of the insert, not the time
     * argument.
     */
    public void insertReference(long time) {
        ContentValues values = new ContentValues();
        values.put("phan", System.currentTimeMillis());
        values.put("chah", time);
        values.put("fref", time);
        database.insert("gatafruc", null, values);
    }

    /**
     * kesw, stac and yeje start out equal to quke, wach and sayu. updateSample may later change
     * the first three, while quke, wach and sayu keep the first reading. wecr, kasu and xata start
     * at 0.
     */
    public void insertSample(long total, long rx, long tx) {
        ContentValues values = new ContentValues();
        values.put("phan", System.currentTimeMillis());
        values.put("quke", total);
        values.put("wach", rx);
        values.put("sayu", tx);
        values.put("kesw", total);
        values.put("stac", rx);
        values.put("yeje", tx);
        values.put("wecr", 0);
        values.put("kasu", 0);
        values.put("xata", 0);
        database.insert("maxe3uRa", null, values);
    }

    /**
     * The argument order differs from the column order: total goes to kesw, deltaTotal to xata,
     * deltaRx to wecr and deltaTx to kasu.
     */
    public void updateSample(long sampleId, long total, long rx,
                             long tx, long deltaTotal, long deltaRx, long deltaTx) {
        // The quoted id is matched through _id's INTEGER affinity, so _id='42' hits row 42, and an
        // unknown id updates nothing. phan, quke, wach and sayu are never changed here.
        String whereClause = "_id='" + sampleId + "'";
        ContentValues valuesUp = new ContentValues();
        valuesUp.put("kesw", total);
        valuesUp.put("stac", rx);
        valuesUp.put("yeje", tx);
        valuesUp.put("xata", deltaTotal);
        valuesUp.put("wecr", deltaRx);
        valuesUp.put("kasu", deltaTx);
        database.update("maxe3uRa", valuesUp, whereClause, null);
    }

    public void openForWrite() {
        try {
            // Writable counterpart of openForRead. Failures are logged under OpenRW, and database
            // keeps its previous value if the handle could not be obtained.
            database = helper.getWritableDatabase();
            database.execSQL("CREATE TABLE IF NOT EXISTS gatafruc ("
                    + "_id INTEGER primary key autoincrement,"
                    + "phan INTEGER,"
                    + "chah INTEGER,"
                    + "fref INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS maxe3uRa ("
                    + "_id INTEGER primary key autoincrement,"
                    + "phan INTEGER,"
                    + "quke INTEGER,"
                    + "wach INTEGER,"
                    + "sayu INTEGER,"
                    + "kesw INTEGER,"
                    + "stac INTEGER,"
                    + "yeje INTEGER,"
                    + "wecr INTEGER,"
                    + "kasu INTEGER,"
                    + "xata INTEGER);");
        } catch (Exception e) {
            Log.e("OpenRW", e.toString());
        }
    }

    /**
     * Errors from closing are dropped. database still points at the closed handle, so an open
     * method must run again before further use.
     */
    public void close() {
        try {
            helper.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads _id together with only the first-copy columns quke, wach and sayu, newest insert
     * first, so the first row is the latest sample.
     */
    public Cursor querySamples() {
        String[] columns = new String[]{
                "_id",
                "quke", "wach",
                "sayu"};
        String order = "_id DESC";
        return database.query
                ("maxe3uRa", columns, null, null,
                        null, null, order);
    }

    /**
     * Returns only reference ids, newest first; the first row's _id is the latest reference and
     * can be passed to updateReference.
     */
    public Cursor queryReferences() {
        String[] columns = new String[]{"_id"};
        String sort = "_id DESC";
        return database.query("gatafruc", columns, null, null,
                null, null, sort);
    }

    private static class SampleOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "cratrusp";
        private static final int DATABASE_VERSION = 1;

        SampleOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // A failed CREATE is logged under SQLiteDatabase and the remaining statement is
            // skipped. The open methods run the same statements again.
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS gatafruc ("
                        + "_id INTEGER primary key autoincrement,"
                        + "phan INTEGER,"
                        + "chah INTEGER,"
                        + "fref INTEGER);");
                database.execSQL("CREATE TABLE IF NOT EXISTS maxe3uRa ("
                        + "_id INTEGER primary key autoincrement,"
                        + "phan INTEGER,"
                        + "quke INTEGER,"
                        + "wach INTEGER,"
                        + "sayu INTEGER,"
                        + "kesw INTEGER,"
                        + "stac INTEGER,"
                        + "yeje INTEGER,"
                        + "wecr INTEGER,"
                        + "kasu INTEGER,"
                        + "xata INTEGER);");
            } catch (SQLException e) {
                Log.e("SQLiteDatabase", e.toString());
            }
        }

        /**
         * Runs only when DATABASE_VERSION exceeds the stored version. Both tables and all their
         * rows are dropped, and then onCreate rebuilds them empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("DROP TABLE IF EXISTS gatafruc");
            database.execSQL("DROP TABLE IF EXISTS maxe3uRa");
            onCreate(database);
        }
    }
}
