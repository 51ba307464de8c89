package com.hospital.cloudfoyo.fhno.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/*
 * Opens a pdf journal: the journal grid (Adapter) gives the pdf's url as the extra "url", which
 * is handed to the device's PDF viewer (a WebView does not render PDF); the screen then closes.
 */
public class JournalOpenPdf1 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(getIntent().getStringExtra("url")), "application/pdf");
        startActivity(i);
        finish();
    }
}
