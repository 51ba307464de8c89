/*
 * Opens a SQLite database holding one gallery table whose rows are keyed on a unique id column, so
 * storing a row with an id already present replaces the old row. The public constructor uses
 * GalleryReader.db. Subclasses pass another file name through the protected constructor and get
 * the same schema. Any version change, up or down, drops the table and creates it again, and every
 * stored row is lost.
 */
package com.hospital.cloudfoyo.fhno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GalleryDB extends SQLiteOpenHelper {
    public GalleryDB(Context context) {
        this(context, DATABASE_NAME);
    }

    /** The same table in another database file. */
    protected GalleryDB(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    /**
     * Raising this makes onUpgrade run on the next open, which wipes the table.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "GalleryReader.db";
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + FeedReaderContract.GalleryEntry.TABLE_NAME;
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String NUMBER_TYPE = " INTEGER";
    /**
     * Besides the _ID primary key, COLUMN_NAME_ID is UNIQUE with ON CONFLICT REPLACE, so inserting
     * a row whose id matches an existing one deletes that row first. Unless _ID is given, the new
     * row gets a fresh _ID.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedReaderContract.GalleryEntry.TABLE_NAME + " (" +
                    FeedReaderContract.GalleryEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedReaderContract.GalleryEntry.COLUMN_NAME_AID + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.GalleryEntry.COLUMN_NAME_Title + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.GalleryEntry.COLUMN_NAME_Text + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.GalleryEntry.COLUMN_NAME_Imageurl + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.GalleryEntry.COLUMN_NAME_THUMB + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.GalleryEntry.COLUMN_NAME_VISIBLE + NUMBER_TYPE + COMMA_SEP +
                    FeedReaderContract.GalleryEntry.COLUMN_NAME_ID + NUMBER_TYPE +
                    ",UNIQUE(" + FeedReaderContract.GalleryEntry.COLUMN_NAME_ID + ") ON CONFLICT REPLACE" + " )";

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same drop-and-recreate path. SQLiteOpenHelper's default
        // onDowngrade throws when the file's version is above DATABASE_VERSION.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // IF EXISTS makes a missing table no error. Dropping first lets onCreate's plain CREATE
        // TABLE succeed.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
