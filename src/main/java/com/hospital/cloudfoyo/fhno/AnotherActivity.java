package com.hospital.cloudfoyo.fhno;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/*
 * Opened by ExceptionHandler after a crash; shows the report it passes in the "error" extra.
 */
public class AnotherActivity extends Activity {
    TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crashreport);
        error = (TextView) findViewById(R.id.crash_error);
        error.setText(getIntent().getStringExtra("error"));
    }
}
