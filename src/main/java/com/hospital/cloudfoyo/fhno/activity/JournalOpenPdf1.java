package com.hospital.cloudfoyo.fhno.activity;

import android.os.Bundle;

import com.hospital.cloudfoyo.fhno.OpenWeb;

/*
 * Shows a pdf journal: the extras id, url and title come from the journal grid (Adapter). The
 * pdf at url is loaded in OpenWeb's WebView under the journal's title; home closes the screen.
 */
public class JournalOpenPdf1 extends OpenWeb {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
    }
}
