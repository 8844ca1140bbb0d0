/*
 * Wraps a single-table SQLite database keyed by edition guid: writes replace or update one row,
 * and reads map a row into PS_EditionModel. The download state is an integer column: createEdition
 * sets 1, and notifyDownloadFinished sets 4. Progress is updated separately. The helper creates
 * the table on first open, when getWritableDatabase or getReadableDatabase is first called.
 */
package com.sollario.readersdkv3.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollario.readersdkv3.sql.models.PS_EditionModel;

/**
 * The editions stored on the device (table "editions" in editions.db) and their download state.
 */
public class PS_EditionDataSource {
    protected static final String TABLE = "editions";
    protected SQLiteOpenHelper mHelper;

    public PS_EditionDataSource(Context context) {
        // The application context keeps the helper from holding an activity. The schema version is
        // 1, and onUpgrade does nothing, so raising the version would keep the old table as it is.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), "editions.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The guid as primary key allows at most one row per edition.
                db.execSQL("CREATE TABLE " + TABLE + " (editionguid TEXT PRIMARY KEY, pubguid TEXT, name TEXT, date TEXT, "
                        + "pubname TEXT, pages INTEGER, progress INTEGER, state INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Records an edition as downloading (state 1, progress 0); an existing record is replaced. */
    public void createEdition(String editionGuid, String pubGuid, int pages, String name, String date, String pubName) {
        ContentValues v = new ContentValues();
        v.put("editionguid", editionGuid);
        v.put("pubguid", pubGuid);
        v.put("pages", pages);
        v.put("name", name);
        v.put("date", date);
        v.put("pubname", pubName);
        v.put("progress", 0);
        v.put("state", 1);
        // CONFLICT_REPLACE deletes any row with the same guid and inserts a fresh one, so progress
        // and state start again at 0 and 1.
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setDownloadProgress(String editionGuid, int progress) {
        // The progress is stored as given, without any range check.
        update(editionGuid, "progress", progress);
    }

    public void notifyDownloadFinished(String editionGuid) {
        // Only the state changes; progress keeps its last value.
        update(editionGuid, "state", 4);
    }

    public void deleteEdition(String editionGuid) {
        // Deleting an unknown guid changes nothing.
        mHelper.getWritableDatabase().delete(TABLE, "editionguid = ?", new String[]{editionGuid});
    }

    /** The stored edition, or null when it is not stored. */
    public PS_EditionModel getEdition(String editionGuid) {
        PS_EditionModel e = null;
        // A null column list selects every column, and the guid is passed as a bound argument.
        Cursor c = mHelper.getReadableDatabase().query(TABLE, null, "editionguid = ?", new String[]{editionGuid}, null, null, null);
        if (c.moveToFirst()) {
            e = new PS_EditionModel();
            e.editionguid = c.getString(c.getColumnIndex("editionguid"));
            e.pubguid = c.getString(c.getColumnIndex("pubguid"));
            e.name = c.getString(c.getColumnIndex("name"));
            e.date = c.getString(c.getColumnIndex("date"));
            e.pubName = c.getString(c.getColumnIndex("pubname"));
            // pages is stored as INTEGER but exposed as text; for example, 48 becomes "48".
            e.pages = Integer.toString(c.getInt(c.getColumnIndex("pages")));
            e.download_progress = c.getInt(c.getColumnIndex("progress"));
            e.download_state = c.getInt(c.getColumnIndex("state"));
        }
        c.close();
        return e;
    }

    protected void update(String editionGuid, String column, int value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // A guid with no row updates zero rows, and no row is created.
        mHelper.getWritableDatabase().update(TABLE, v, "editionguid = ?", new String[]{editionGuid});
    }
}
