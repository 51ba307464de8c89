/*
 * Shows a single announcement. onCreate sets the action bar title from the launching Intent and,
 * if a connection is available, starts a background load that fetches the announcement JSON for
 * the Intent's id over HTTP. On the main thread, the load fills in the title, an HTML-rendered
 * description, the date and an optional image. loadTask is shared by the lifecycle methods: onStop
 * cancels it, and onStart starts a new load if the cancelled one never delivered its result. A
 * failed request or bad JSON ends in an "Error in Connection" toast.
 */
package com.hospital.cloudfoyo.fhno.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceOpen extends AppCompatActivity {
    TextView title,date,desc;
    ImageView imageView;
    ProgressBar progressBar;
    /**
     * Stays null when there was no connection at creation, so onStop and onStart then do nothing.
     */
    load loadTask;

    @Override
    public void onStop()
    {
        super.onStop();
        if((loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) ||
                (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            // cancel(true) may interrupt the request thread. A cancelled task never runs
            // onPostExecute, so the progress bar stays visible, and onStart uses that to detect an
            // unfinished load.
            loadTask.cancel(true);
        }
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // A load that onStop cancelled before it finished is started again
        if(loadTask != null && loadTask.isCancelled() && progressBar.getVisibility() == View.VISIBLE)
        {
            // An AsyncTask can run only once, so a new instance is needed. A load that had already
            // finished has hidden the progress bar, so it is not fetched again.
            loadTask = new load();
            loadTask.execute("http://www.hospital.example/services/announcement.php?id=" + getIntent().getStringExtra("id"));
        }
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.announcementopen);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        title=(TextView)findViewById(R.id.textView49);
        date=(TextView)findViewById(R.id.textView51);
        desc=(TextView)findViewById(R.id.textView50);
        imageView=(ImageView)findViewById(R.id.imageView24);
        progressBar=(ProgressBar)findViewById(R.id.progressBar12);

        if (Connect.isinternet(getApplicationContext())) {
            loadTask = new load();
            // The id extra is appended without encoding; if the extra is missing, concatenation
            // puts the text "null" into the URL.
            loadTask.execute("http://www.hospital.example/services/announcement.php?id=" + getIntent().getStringExtra("id"));
        }else {
            // No task is created here, so loadTask stays null for the lifetime of this activity.
            Toast.makeText(getApplicationContext(),"No Internet Connection",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow acts like Back; the event is still passed to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public class load extends AsyncTask<String,Object,String>{
        OkHttpClient client=new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the bar shows for the whole
            // request.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            // s is null only when doInBackground caught an IOException.
            if(s!=null){
                try {
                    JSONArray jsonArray= new JSONArray(s);
                    // Only the first object of the array is shown. An empty array throws
                    // JSONException and ends in the toast.
                    JSONObject jsonObject=jsonArray.getJSONObject(0);
                    title.setText(jsonObject.optString("title"));
                    // The description is rendered as HTML markup, not shown as plain text.
                    desc.setText(Html.fromHtml(jsonObject.optString("description")));
                    date.setText(jsonObject.optString("date"));
                    // Picasso rejects an empty path, so only load when an image is given
                    if(!jsonObject.optString("image").isEmpty()) {
                        Log.d("sss",jsonObject.optString("image"));
                        Picasso.with(getApplicationContext()).load(jsonObject.getString("image")).fit().centerInside().into(imageView);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),"Error in Connection",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(getApplicationContext(), "Error in Connection", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            Request request=new Request.Builder().url(strings[0]).build();
            String res=null;
            try {
                // The response status is not checked, so the body of an HTTP error response is
                // passed on and handled by the JSON parse.
                res=client.newCall(request).execute().body().string();
            } catch (IOException e) {

            }
            // Returns null when the request failed with an IOException.
            return res;
        }
    }
}
