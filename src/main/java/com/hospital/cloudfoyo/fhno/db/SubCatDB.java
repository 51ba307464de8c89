/*
 * Reuses the CatDB helper through its two-argument constructor, on a separate file,
 * SubCatReader.db.
 */
package com.hospital.cloudfoyo.fhno.db;

import android.content.Context;

public class SubCatDB extends CatDB {
    public SubCatDB(Context context) {
        super(context, DATABASE_NAME);
    }

    public static final String DATABASE_NAME = "SubCatReader.db";
}
