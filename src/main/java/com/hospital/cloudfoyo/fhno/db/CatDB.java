/*
 * Defines the SQLite file CatReader.db with a single category table keyed by a unique n_id. It
 * also adds a trigger so a repeated insert of a stored n_id updates that row in place. The table
 * is read elsewhere through its table name and the columns n_id and title.
 */
package com.hospital.cloudfoyo.fhno.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CatDB extends SQLiteOpenHelper {
    /**
     * Opens the default file, CatReader.db.
     */
    public CatDB(Context context) {
        this(context, DATABASE_NAME);
    }

    /** The same table in another database file. */
    protected CatDB(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops every stored category.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "CatReader.db";
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + FeedReaderContract.CatEntry.TABLE_NAME;
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT";
    private static final String NUMBER_TYPE = " INTEGER";
    /**
     * n_id is UNIQUE with ON CONFLICT REPLACE, and visible defaults to 1. For an n_id already
     * stored, the trigger below runs first and abandons the insert, so REPLACE never deletes the
     * old row. A null n_id matches neither the trigger nor the unique check.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedReaderContract.CatEntry.TABLE_NAME + " (" +
                    FeedReaderContract.CatEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedReaderContract.CatEntry.COLUMN_NAME_Title + TEXT_TYPE + COMMA_SEP +
                    FeedReaderContract.CatEntry.COLUMN_DEFAULT + NUMBER_TYPE + COMMA_SEP +
                    FeedReaderContract.CatEntry.COLUMN_NAME_VISIBLE + NUMBER_TYPE + " DEFAULT 1" + COMMA_SEP +
                    FeedReaderContract.CatEntry.COLUMN_NAME_PARENT + NUMBER_TYPE + COMMA_SEP +
                    FeedReaderContract.CatEntry.COLUMN_NAME_ID + NUMBER_TYPE +
                    ",UNIQUE(" + FeedReaderContract.CatEntry.COLUMN_NAME_ID + ") ON CONFLICT REPLACE" + " )";
    // A category that is already stored keeps its row (and so its visible flag) when it is
    // inserted again: its other columns are updated and the new row is dropped.
    private static final String SQL_CREATE_KEEP_VISIBLE =
            "CREATE TRIGGER IF NOT EXISTS keep_visible BEFORE INSERT ON " + FeedReaderContract.CatEntry.TABLE_NAME +
                    " WHEN EXISTS (SELECT 1 FROM " + FeedReaderContract.CatEntry.TABLE_NAME + " WHERE " +
                    FeedReaderContract.CatEntry.COLUMN_NAME_ID + "=NEW." + FeedReaderContract.CatEntry.COLUMN_NAME_ID + ")" +
                    " BEGIN UPDATE " + FeedReaderContract.CatEntry.TABLE_NAME + " SET " +
                    FeedReaderContract.CatEntry.COLUMN_NAME_Title + "=NEW." + FeedReaderContract.CatEntry.COLUMN_NAME_Title + COMMA_SEP +
                    FeedReaderContract.CatEntry.COLUMN_DEFAULT + "=NEW." + FeedReaderContract.CatEntry.COLUMN_DEFAULT + COMMA_SEP +
                    FeedReaderContract.CatEntry.COLUMN_NAME_PARENT + "=NEW." + FeedReaderContract.CatEntry.COLUMN_NAME_PARENT +
                    " WHERE " + FeedReaderContract.CatEntry.COLUMN_NAME_ID + "=NEW." + FeedReaderContract.CatEntry.COLUMN_NAME_ID + ";" +
                    " SELECT RAISE(IGNORE); END";

    /**
     * A downgrade is treated like an upgrade: the table is dropped and rebuilt empty.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(SQL_CREATE_ENTRIES);
        // The trigger is created right after its table. Dropping the table in onUpgrade also drops
        // the trigger, and this line creates it again.
        db.execSQL(SQL_CREATE_KEEP_VISIBLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every stored row, visible flags included, is lost; the rows must be inserted again after
        // this.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
