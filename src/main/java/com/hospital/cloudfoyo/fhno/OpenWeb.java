/*
 * Opens the url from the "url" extra inside this screen. The WebViewClient keeps every link in the
 * same WebView and ties the progress bar to page loads. Back and Up are handled differently: Back
 * walks the WebView history first, while Up closes at once.
 */
package com.hospital.cloudfoyo.fhno;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/*
 * Shows the page named by the "url" extra in a WebView; links open inside the same WebView, and
 * back steps through the WebView's history before it closes the screen.
 */
public class OpenWeb extends AppCompatActivity {
    WebView web;
    ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.openweb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        bar = (ProgressBar) findViewById(R.id.openweb_progress);
        web = (WebView) findViewById(R.id.openweb_web);
        // JavaScript is enabled for every page loaded here, including pages reached by following
        // links.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Loading the url here and returning true keeps navigation inside this WebView
                // instead of handing it to a browser.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown again for each page, including links followed after the first.
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                bar.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra("url");
        // With no url nothing loads, so onPageFinished never fires; the bar is hidden here instead
        // of spinning.
        if (url != null && !url.isEmpty()) {
            web.loadUrl(url);
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen even when there is WebView history to go back through.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
