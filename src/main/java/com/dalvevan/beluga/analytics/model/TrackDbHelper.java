package com.dalvevan.beluga.analytics.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The table of tracked events waiting to be posted. _id is the event's hash key, so it is not
 * unique: deleting by it removes every row with that key.
 */
public class TrackDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "ztracker.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "track";
    private static final String WHERE_ID = "_id = ?";

    private static TrackDbHelper sInstance;

    private TrackDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Only the first call creates the instance.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new TrackDbHelper(context.getApplicationContext());
        }
    }

    /**
     * Null until init has run.
     */
    public static TrackDbHelper getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (_id TEXT, type TEXT, content TEXT, recordtime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * @return the new row id, or -1 on error
     */
    public long insert(ContentValues values) {
        long rowId = -1;
        try {
            rowId = getWritableDatabase().insert(TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * @return up to limit rows, oldest first, or null on error; the caller closes it
     */
    public Cursor selectAll(int limit) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE, null, null, null, null, null,
                    "recordtime ASC", String.valueOf(limit));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * @return the number of rows deleted
     */
    public int delete(String id) {
        int count = 0;
        try {
            count = getWritableDatabase().delete(TABLE, WHERE_ID, new String[] { id });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Deletes the rows of infos in one transaction.
     *
     * @return the number of rows deleted
     */
    public int delete(List<DBInfo> infos) {
        int count = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (DBInfo info : infos) {
                    count += db.delete(TABLE, WHERE_ID, new String[] { info.getId() });
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        return count;
    }
}
