/*
 * Shows a grid of video entries, loaded from a server when the device is online and from a local
 * SQLite table when it is not. onViewCreated builds a GET request to the videos endpoint with the
 * stored key. When online it starts the httpfetch task, which fills the grid and writes each entry
 * into the gallery table; when offline it reads that table directly. The field db is opened
 * writable only on the online path and is shared with httpfetch, which closes it when it finishes
 * or is cancelled.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.adapter.VideoGridViewAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.db.VideoDB;
import com.hospital.cloudfoyo.fhno.item.ImageItems;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class videofragment extends Fragment {
    HttpResponse resp;
    /**
     * Filled by httpfetch.doInBackground with the response body. It stays null when the request
     * throws, and onPostExecute treats null as a connection error.
     */
    String json = null;
    httpfetch ht;
    DefaultHttpClient http;
    HttpGet get;
    String id;
    String itemId, description, thumb, videoUrl, title;
    String app;
    VideoGridViewAdapter adapter;
    TextView load, nointernet;
    private String url;
    Bundle bn;
    /**
     * Opened writable only on the online path. httpfetch inserts into it and closes it once it has
     * finished or been cancelled.
     */
    SQLiteDatabase db;
    /**
     * Entries parsed from the server response. The list is created empty in onViewCreated before
     * the fetch appends to it.
     */
    ArrayList<ImageItems> ar;
    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bn = savedInstanceState;
    }

    @Override
    public void onPause() {
        super.onPause();
        // ht stays null unless onViewCreated found a connection and started a fetch.
        if (ht != null) {
            if (ht.getStatus() == AsyncTask.Status.RUNNING || ht.getStatus() == AsyncTask.Status.FINISHED) {
                ht.cancel(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.galleryfrag, null);
    }


    /**
     * Reads the value saved under "key" in the default shared preferences. When nothing is stored
     * it returns an empty string, so the request then ends in key= with no value.
     */
    private String getRegistrationId(Context context) {
        String registrationId = PreferenceManager.getDefaultSharedPreferences(context).getString("key", "");
        if (registrationId.isEmpty()) {
            Log.i("sss", registrationId + "Registration not found.");
            return "";
        }

        return registrationId;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            url = getResources().getString(R.string.url);
            nointernet = (TextView) view.findViewById(R.id.nointernet);
            ar = new ArrayList<>();

            gridView = (GridView) view.findViewById(R.id.gridView1);
            VideoDB mDbHelper = new VideoDB(getActivity());
            load = (TextView) view.findViewById(R.id.textView123);
            http = new DefaultHttpClient();
            // Built once here and reused by doInBackground. With a stored key abc, it requests the
            // url resource followed by /videos.php?key=abc.
            get = new HttpGet(url + "/videos.php?key=" + getRegistrationId(getActivity()));

            // Connect.isinternet decides which path runs. Only the online branch creates ht and
            // opens the field db.
            if (Connect.isinternet(getActivity())) {
                nointernet.setVisibility(View.GONE);
                db = mDbHelper.getWritableDatabase();
                ht = new httpfetch();
                ht.execute(null, null, null);
            } else {
                nointernet.setVisibility(View.VISIBLE);
                // Offline: show the videos cached in the local database
                try {
                    // This local handle shadows the field and is closed below once the rows are
                    // read.
                    SQLiteDatabase db = mDbHelper.getReadableDatabase();
                    Log.d("sss", "sghah5rhah");
                    String[] projection = {"descr", "url", "n_id", "thumb", "title"};
                    // Cached rows come back ordered by n_id. An empty table yields an empty grid
                    // rather than an error.
                    Cursor c = db.query("gallery", projection, null, null, null, null, "n_id ASC");
                    ArrayList<ImageItems> ar2 = new ArrayList<>();
                    while (c.moveToNext()) {
                        itemId = c.getString(c.getColumnIndex("n_id"));
                        description = c.getString(c.getColumnIndex("descr"));
                        thumb = c.getString(c.getColumnIndex("thumb"));
                        videoUrl = c.getString(c.getColumnIndex("url"));
                        title = c.getString(c.getColumnIndex("title"));

                        ar2.add(new ImageItems(itemId, title, videoUrl, thumb, description));

                        Log.d("sss", itemId);
                    }
                    c.close();
                    db.close();
                    adapter = new VideoGridViewAdapter(getActivity(), R.layout.galleryitem, ar2);
                    adapter.notifyDataSetChanged();
                    gridView.setAdapter(adapter);
                }
                catch (SQLiteException s) {
                    s.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Runs the prepared GET off the main thread. Back on the main thread, it parses the JSON array
     * into grid items and caches each one in the gallery table.
     */
    class httpfetch extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading label stays visible until onPostExecute hides it, on success or failure.
            load.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (json != null) {
                Log.d("sss", json);

                load.setVisibility(View.GONE);
                super.onPostExecute(result);
                try {
                    // The body must be a JSON array of objects. A missing key becomes an empty
                    // string through optString.
                    JSONArray jsonarray = new JSONArray(json);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        ar.add(new ImageItems(jsonarray.getJSONObject(i).optString("id", ""), jsonarray.getJSONObject(i).optString("title", ""), "", jsonarray.getJSONObject(i).optString("thumb", ""), jsonarray.getJSONObject(i).optString("url", "")));
                        Log.d("sss", "added");
                        // Cache the entry for offline use
                        ContentValues values = new ContentValues();
                        values.put("descr", jsonarray.getJSONObject(i).optString("url", ""));
                        values.put("url", "df");
                        values.put("n_id", jsonarray.getJSONObject(i).optString("id", ""));
                        values.put("title", jsonarray.getJSONObject(i).optString("title", ""));
                        values.put("thumb", jsonarray.getJSONObject(i).optString("thumb", ""));
                        // Adds one row per parsed entry. insert returns -1 instead of throwing if
                        // the row is rejected.
                        db.insert("gallery", null, values);
                    }
                    // The adapter is replaced only after the whole array parses. A JSONException
                    // partway through leaves the earlier rows inserted but sets no new adapter.
                    adapter = new VideoGridViewAdapter(getActivity(), R.layout.galleryitem, ar);
                    adapter.notifyDataSetChanged();
                    gridView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                load.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Error in Connection", Toast.LENGTH_LONG).show();
            }
            // Closed on both outcomes, so the task owns the database from onViewCreated until this
            // point.
            db.close();
        }

        // Cancelled in onPause: onPostExecute is skipped, so the database is closed here.
        @Override
        protected void onCancelled() {
            db.close();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Both exceptions are only printed. That leaves json null, so onPostExecute shows the
            // error toast.
            try {
                resp = http.execute(get);
                json = EntityUtils.toString(resp.getEntity());
            }
            catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
