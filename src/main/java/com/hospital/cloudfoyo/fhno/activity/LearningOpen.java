/*
 * Shows the posts of one learning program in a RecyclerView, fetched page by page from
 * program_posts.php. onCreate reads the program id from the id extra into programId, sets the page
 * cursor id to "0" and, when online, starts httpfetchasync. doInBackground stores the raw reply in
 * the shared json field instead of returning it. onPostExecute then parses that field, appends the
 * posts to ar, moves id past the last post and either attaches or refreshes the NewsfeedAdapter
 * that shares ar.
 */
package com.hospital.cloudfoyo.fhno.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.adapter.NewsfeedAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.db.feeddb;
import com.hospital.cloudfoyo.fhno.item.Item;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class LearningOpen extends AppCompatActivity {

    feeddb mDbHelper;
    SQLiteDatabase db;
    RecyclerView list;
    Toolbar tool;
    TextView load, nointernet;
    NewsfeedAdapter adap;
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    HttpGet get;
    HttpResponse resp;
    private String url;
    LinearLayoutManager llm;
    private int preLast;
    String json;
    httpfetchasync fetchTask;
    /**
     * Backing list shared with the adapter; results are appended and never cleared, so it grows
     * across pages.
     */
    ArrayList<Item> ar = new ArrayList<>();
    String skey;
    String id, programId;
    int flag = 0;
    private boolean loading = true;

    /**
     * Reads the stored key from the default shared preferences. An absent or empty value yields
     * "", which is still sent in the request.
     */
    private String getKey(Context context) {
        String registrationId = PreferenceManager.getDefaultSharedPreferences(context).getString("key", "");

        if (registrationId.isEmpty()) {
            Log.i("sss", registrationId + "Registration not found.");
            return "";
        }
        return registrationId;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learnopen);
        tool = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(tool);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        skey = getKey(getApplicationContext());
        programId = getIntent().getStringExtra("id");
        url = getResources().getString(R.string.url);
        // id is the paging cursor sent as p; "0" requests the first page.
        id = "0";
        list = (RecyclerView) findViewById(R.id.my_recycler_view);
        load = (TextView) findViewById(R.id.textView123);
        nointernet = (TextView) findViewById(R.id.nointernet);
        llm = new LinearLayoutManager(getApplicationContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);
        // At the end of the list, the next page (from id) is fetched.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = llm.getChildCount();
                totalItemCount = llm.getItemCount();
                pastVisiblesItems = llm.findFirstVisibleItemPosition();
                if (loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount && Connect.isinternet(getApplicationContext())) {
                    loading = false;
                    fetchTask = new httpfetchasync();
                    fetchTask.execute(programId, null, null);
                }
            }
        });
        // This adapter is never attached, so list.getAdapter() stays null until the first
        // successful reply creates and attaches a new one.
        adap = new NewsfeedAdapter(getApplicationContext(), ar);

        if (Connect.isinternet(getApplicationContext())) {
            id = "0";
            fetchTask = new httpfetchasync();
            // Only the program id is used, as params[0].
            fetchTask.execute(programId, null, null);
            nointernet.setVisibility(View.GONE);
        } else {
            // Offline, no task runs and the loading text is never shown.
            nointernet.setVisibility(View.VISIBLE);
        }


    }


    public class httpfetchasync extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            load.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                // json is set only by a successful doInBackground. If the request failed before
                // any reply, json is null: the loading text goes, an error shows and the next
                // scroll to the end tries again.
                if (json == null) {
                    load.setVisibility(View.GONE);
                    loading = true;
                    Toast.makeText(getApplicationContext(), "Error in Connection", Toast.LENGTH_LONG).show();
                }
                if (json != null) {
                    Log.d("sss", json);
                    load.setVisibility(View.GONE);

                    if (json != null) {
                        Log.d("sss", json);

                        loading = true;
                        super.onPostExecute(result);

                        try {
                            JSONArray jsonarray = new JSONArray(json);
                            for (int i = 0; i < jsonarray.length(); i++) {
                                // Missing fields fall back to empty strings, except type and
                                // image_height, which default to "0"; the last argument is always
                                // "0".
                                ar.add(new Item(jsonarray.getJSONObject(i).optString("id", ""), jsonarray.getJSONObject(i).optString("category", ""), jsonarray.getJSONObject(i).optString("title", ""), jsonarray.getJSONObject(i).optString("body", ""), jsonarray.getJSONObject(i).optString("link", ""), jsonarray.getJSONObject(i).optString("date", ""), jsonarray.getJSONObject(i).optString("image", ""), jsonarray.getJSONObject(i).optString("type", "0"), jsonarray.getJSONObject(i).optString("image_height", "0"), "0"));
                                // After the loop, id holds the id of the last post in the array.
                                id = jsonarray.getJSONObject(i).optString("id", "");
                                Log.d("sss", "added");
                            }
                            // Next page starts after the last received id.
                            Integer ii = Integer.parseInt(id);
                            // For example, a last post id of "41" becomes id "42", which is sent
                            // as p=42 next time. An empty array leaves the previous id and still
                            // increments it. A non-numeric id throws NumberFormatException, which
                            // the outer catch handles.
                            ii = ii + 1;
                            id = ii.toString();

                            /**
                             * Setting the adapter to the list.**/

                            Log.d("sss", "Size:" + ar.size());

                            // The first successful page creates and attaches the adapter; later
                            // pages only notify the existing adapter, which already holds ar.
                            if (list.getAdapter() == null) {

                                adap = new NewsfeedAdapter(getApplicationContext(), ar);
                                list.setAdapter(adap);
                            } else {
                                adap.notifyDataSetChanged();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // A failed request must not leave the previous page's reply to be parsed again.
            json = null;
            try {

                // Builds e.g. <url>/program_posts.php?program_id=5&key=ENCODED&p=0; only the key
                // is URL-encoded.
                get = new HttpGet(url + "/program_posts.php" + "?program_id=" + params[0] + "&key=" + Uri.encode(skey) + "&p=" + id.toString());
                HttpParams httpParameters = new BasicHttpParams();
                // Both the connect and read timeouts are 10 seconds. A timeout surfaces as an
                // IOException and leaves json null.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient http = new DefaultHttpClient(httpParameters);
                resp = http.execute(get);
                // The body is handed over through the json field; the task's own result is always
                // null.
                json = EntityUtils.toString(resp.getEntity());

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

    }
}
