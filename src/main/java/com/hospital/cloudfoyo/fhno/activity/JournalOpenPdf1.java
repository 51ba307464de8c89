package com.hospital.cloudfoyo.fhno.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.Connect;

/*
 * Shows a pdf journal: the extras id, url and title come from the journal grid (Adapter). The
 * pdf at url is loaded in a WebView under the journal's title; home closes the screen.
 */
public class JournalOpenPdf1 extends AppCompatActivity {
    WebView web;
    ProgressBar bar;
    String id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journalopenpdf);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        id = getIntent().getStringExtra("id");
        bar = (ProgressBar) findViewById(R.id.pdf_progress);
        web = (WebView) findViewById(R.id.pdf_web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                bar.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra("url");
        if (!Connect.isinternet(getApplicationContext())) {
            bar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        } else if (url != null && !url.isEmpty()) {
            web.loadUrl(url);
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
