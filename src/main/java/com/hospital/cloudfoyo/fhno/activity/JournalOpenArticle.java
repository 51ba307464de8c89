/*
 * Loads the articles of one journal and shows them as pages in a FlipView. onCreate reads the id
 * extra and, when Connect reports a connection, starts a fetcharticles task that requests
 * journals.php; its onPostExecute parses the reply into articleItems and attaches a FlipAdapter.
 * Leaving the screen, by back or by the home arrow, first shows an AddCommentsArticle dialog for
 * the same id, and the activity only finishes when that dialog calls onCompleted.
 */
package com.hospital.cloudfoyo.fhno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.adapter.FlipAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.fragments.AddCommentsArticle;
import com.hospital.cloudfoyo.fhno.item.ArticleItem;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.flipview.FlipView;

public class JournalOpenArticle extends AppCompatActivity implements AddCommentsArticle.CompleteComment {
    FlipView flipView;
    String id;
    ArrayList<ArticleItem> articleItems;
    ProgressBar progressBar;
    /**
     * Kept so that onStop can cancel the request and onStart can run it again.
     */
    fetcharticles fetchTask;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only home does anything: it routes to
        // onBackPressed so the comments dialog appears.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
            }
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling keeps onPostExecute from touching the views after the activity stops;
        // cancel(true) also interrupts a request that is still running.
        if (fetchTask != null && ((fetchTask.getStatus() == AsyncTask.Status.RUNNING) || (fetchTask.getStatus() == AsyncTask.Status.FINISHED))) {
            fetchTask.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fetch that onStop cancelled before it finished is started again.
        if (fetchTask != null && fetchTask.isCancelled() && progressBar.getVisibility() == View.VISIBLE) {
            fetchTask = new fetcharticles();
            fetchTask.execute(getResources().getString(R.string.url) + "journals.php");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journalopenarticle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar9);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        flipView = (FlipView) findViewById(R.id.flip_view);
        // The journal id is sent as the id query parameter and is also passed on to the comments
        // dialog.
        id = getIntent().getStringExtra("id");
        articleItems = new ArrayList<ArticleItem>();
        fetchTask = new fetcharticles();
        // Without a connection no task runs, so the progress bar stays hidden and the FlipView
        // stays empty.
        if (Connect.isinternet(getApplicationContext())) {
            fetchTask.execute(getResources().getString(R.string.url) + "journals.php");
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }
    }

    public class fetcharticles extends AsyncTask<String, Object, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            Request request;
            String response = null;
            try {
                // The query carries the device token from Token and the journal id, e.g.
                // <url>journals.php?key=TOKEN&id=7.
                request = new Request.Builder()
                        .url(strings[0] + "?key=" + Token.getRegistrationId(getApplicationContext()) + "&id=" + id)
                        .build();
                // On IOException the response stays null, and onPostExecute reports that as a
                // connection error.
                response = client.newCall(request).execute().body().string();
            } catch (IOException ignored) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            if (s != null) {
                Log.d("sss", s);
                try {
                    ArticleItem item;
                    JSONObject jsonObject = new JSONObject(s);
                    // Only a reply whose status is ok is parsed; any other status shows the same
                    // toast as a failed request.
                    if (jsonObject.optString("status").equals("ok")) {
                        // Each element becomes one ArticleItem, in reply order. A missing articles
                        // array or a malformed entry throws into the catch below, and the pages
                        // are then never set.
                        JSONArray jsonArray = jsonObject.optJSONArray("articles");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            item = new ArticleItem(jsonObject1.optString("id"), jsonObject1.optString("journal_id"), jsonObject1.optString("title"), jsonObject1.optString("photo"), jsonObject1.optString("body"), jsonObject1.optString("page_no"));
                            articleItems.add(item);
                        }
                        // The adapter is attached once, after all items have been added.
                        FlipAdapter adapter = new FlipAdapter(getApplicationContext(), articleItems);
                        flipView.setAdapter(adapter);
                    }else{
                        Toast.makeText(getApplicationContext(),"Error in Internet Connection",Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else{
                Toast.makeText(getApplicationContext(),"Error in Internet Connection",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly. It opens the comments dialog with the journal
        // id, and onCompleted finishes the activity afterwards.
        AddCommentsArticle commentsArticle = new AddCommentsArticle();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        commentsArticle.setArguments(bundle);
        commentsArticle.show(getSupportFragmentManager(), "ss");
    }

    @Override
    public void onCompleted() {
        finish();
    }
}
