/*
 * Keeps GalleryDB's table, schema and upgrade rules, but in a separate file, VideoReader.db.
 */
package com.hospital.cloudfoyo.fhno.db;

import android.content.Context;

public class VideoDB extends GalleryDB {
    public VideoDB(Context context) {
        super(context, DATABASE_NAME);
    }

    public static final String DATABASE_NAME = "VideoReader.db";
}
