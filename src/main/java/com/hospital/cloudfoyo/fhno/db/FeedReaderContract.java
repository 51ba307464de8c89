/*
 * Holds table and column name strings that the database helpers put together into SQL. Each nested
 * class names one table and inherits _ID and _COUNT from BaseColumns. Only FeedEntry is used by
 * the helpers shown here. feeddb and Fbfeeddb each take a different subset of its columns for
 * their own "feeds" table.
 */
package com.hospital.cloudfoyo.fhno.db;

import android.provider.BaseColumns;

public final class FeedReaderContract {
    /**
     * The class only holds constants, but this public constructor still lets it be instantiated.
     */
    public FeedReaderContract() {
    }

    /**
     * FeedEntry lists every column either feeds table might use. A name listed here is not a
     * column in a database until a helper's CREATE statement includes it.
     */
    public static abstract class FeedEntry implements BaseColumns {
        public static final String TABLE_NAME = "feeds";
        /**
         * n_id is the column that both helpers declare UNIQUE with ON CONFLICT REPLACE. _ID, from
         * BaseColumns, stays the row's own INTEGER PRIMARY KEY.
         */
        public static final String COLUMN_NAME_ID = "n_id";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_BODY = "body";
        public static final String COLUMN_NAME_OFFER = "offer";
        public static final String COLUMN_NAME_LINK = "link";
        public static final String COLUMN_NAME_CATEGORY = "cat";
        /**
         * The same "descr" string appears in GalleryEntry and AwardEntry. A rename here changes
         * only FeedEntry.
         */
        public static final String COLUMN_NAME_Text = "descr";
        public static final String COLUMN_NAME_Imageurl = "url";
        public static final String COLUMN_NAME_FILE = "file";
        public static final String COLUMN_NAME_IMAGE = "image";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_IMAGE_HEIGHT="image_height";
        public static final String COLUMN_NAME_IMAGE_WIDTH="image_width";
    }
    /**
     * GalleryEntry has both a_id and n_id, and its own visible column.
     */
    public static abstract class GalleryEntry implements BaseColumns {
        public static final String TABLE_NAME = "gallery";
        public static final String COLUMN_NAME_AID = "a_id";
        public static final String COLUMN_NAME_ID = "n_id";
        public static final String COLUMN_NAME_Text = "descr";
        public static final String COLUMN_NAME_Imageurl = "url";
        public static final String COLUMN_NAME_THUMB = "thumb";
        public static final String COLUMN_NAME_Title="title";
        public static final String COLUMN_NAME_VISIBLE = "visible";


    }
    /**
     * AwardEntry's TABLE_NAME string equals GalleryEntry's.
     */
    public static abstract class AwardEntry implements BaseColumns {
        public static final String TABLE_NAME = "gallery";
        public static final String COLUMN_NAME_ID = "n_id";
        public static final String COLUMN_NAME_Text = "descr";
        public static final String COLUMN_NAME_year = "year";
        public static final String COLUMN_NAME_Movie = "movie";

    }
    /**
     * CatEntry also uses n_id, and it adds def, visible and parent columns.
     */
    public static abstract class CatEntry implements BaseColumns {
        public static final String TABLE_NAME = "category";
        public static final String COLUMN_NAME_ID = "n_id";
        public static final String COLUMN_NAME_Title = "title";
        public static final String COLUMN_DEFAULT = "def";
        public static final String COLUMN_NAME_VISIBLE = "visible";
        public static final String COLUMN_NAME_PARENT="parent";
    }
}
