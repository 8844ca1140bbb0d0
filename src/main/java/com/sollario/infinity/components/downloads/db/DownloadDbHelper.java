/*
 * Creates and maintains the single-table SQLite database described by DownloadContract. It offers
 * two synchronized writes: an insert-or-replace keyed by the DownloadManager id, and a delete by
 * that id. Any version change, up or down, drops the table and rebuilds it empty. Both write
 * methods open the writable database themselves and catch and print any exception, so callers
 * never see a failed write.
 */
package com.sollario.infinity.components.downloads.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INT = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Yields CREATE TABLE entry (_id INTEGER PRIMARY KEY,fileName TEXT,uri TEXT,status INTEGER ),
     * so each row is keyed by the id it is given.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DownloadContract.DownloadEntry.TABLE_NAME + " (" +
                    DownloadContract.DownloadEntry._ID + " INTEGER PRIMARY KEY," +
                    DownloadContract.DownloadEntry.COLUMN_FILENAME + TYPE_TEXT+ COMMA_SEP+
                    DownloadContract.DownloadEntry.COLUMN_URI+ TYPE_TEXT+ COMMA_SEP+
                    DownloadContract.DownloadEntry.COLUMN_STATUS + TYPE_INT + " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DownloadContract.DownloadEntry.TABLE_NAME;

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "DownloadEntries.db";

    public DownloadDbHelper(Context context) {
        // A null cursor factory selects the default cursors; raising DATABASE_VERSION triggers
        // onUpgrade on existing installs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // In the case where the database on a device moves to an earlier
        // version, this just calls onUpgrade.
        onUpgrade(db, oldVersion, newVersion);
    }

    public synchronized void savedDownloadEntry(long downloadId, String downloadUri, String fileName, int status){
        try{
            SQLiteDatabase db = getWritableDatabase();
            if(db != null){
                ContentValues values = new ContentValues();
                // The id is set explicitly, so a second save for the same download hits the
                // primary key. CONFLICT_REPLACE then overwrites the earlier row instead of adding
                // one, as downloadComplete relies on.
                values.put("_id", downloadId);
                values.put(DownloadContract.DownloadEntry.COLUMN_URI, downloadUri);
                values.put(DownloadContract.DownloadEntry.COLUMN_FILENAME, fileName);
                values.put(DownloadContract.DownloadEntry.COLUMN_STATUS, status);
                // The null-column argument only matters for an empty ContentValues, and here four
                // values are always put.
                db.insertWithOnConflict(DownloadContract.DownloadEntry.TABLE_NAME, DownloadContract.DownloadEntry.COLUMN_FILENAME, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public synchronized void deleteDownloadEntry(long downloadId){
        try{
            SQLiteDatabase db = getWritableDatabase();
            if(db != null){
                // The argument is the decimal id and holds no LIKE wildcards, so only the row
                // whose id equals downloadId matches.
                String selection = DownloadContract.DownloadEntry._ID + " LIKE ?";
                String[] selectionArgs = { String.valueOf(downloadId) };
                db.delete(DownloadContract.DownloadEntry.TABLE_NAME, selection, selectionArgs);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
