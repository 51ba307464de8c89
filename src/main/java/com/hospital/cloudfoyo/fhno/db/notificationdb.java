/*
 * Opens NotificationReader.db, a SQLite file with one feed table holding a title, a link and a
 * numeric id. That id is declared UNIQUE ON CONFLICT REPLACE, so storing an entry with a known id
 * overwrites the stored one instead of adding a second. Any version change in either direction
 * drops the table and recreates it empty.
 */
package com.hospital.cloudfoyo.fhno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class notificationdb extends SQLiteOpenHelper {
    public notificationdb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "NotificationReader.db";
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + FeedReaderContract.FeedEntry.TABLE_NAME;
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String NUMBER_TYPE = " INTEGER";
    /**
     * The id column, not _ID, decides duplicates: a conflicting insert removes the old row and
     * adds the new one.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedReaderContract.FeedEntry.TABLE_NAME + " (" +
                    FeedReaderContract.FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedReaderContract.FeedEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.FeedEntry.COLUMN_NAME_LINK + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.FeedEntry.COLUMN_NAME_ID + NUMBER_TYPE +
                    ",UNIQUE(" + FeedReaderContract.FeedEntry.COLUMN_NAME_ID + ") ON CONFLICT REPLACE" + " )";

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade. SQLiteOpenHelper's default would throw when the
        // stored version is higher.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
