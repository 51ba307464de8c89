/*
 * Shows the Facebook posts from fbfeed.php in a vertical RecyclerView and keeps a copy in the
 * feeds table of Fbfeeddb. With a connection, httpfetch downloads a JSON array. onPostExecute
 * deletes every stored row, then adds each post both to ar and to the table, so each parsed fetch
 * replaces the stored list. Without a connection, or when the download yields no body, showStored
 * reads the table back instead. The fragment's json field carries the body from the background
 * step to the main thread.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.adapter.FbfeedAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.db.Fbfeeddb;
import com.hospital.cloudfoyo.fhno.item.FbItem;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The hospital's Facebook feed (fbfeed.php). Online the posts are fetched and kept in Fbfeeddb;
 * offline the kept posts are shown. FbfeedAdapter opens a post's link when it is tapped.
 */
public class fbfeedfragment extends Fragment {
    RecyclerView list;
    LinearLayoutManager llm;
    TextView load, nointernet;
    ArrayList<FbItem> ar;
    FbfeedAdapter adapter;
    Fbfeeddb mDbHelper;
    DefaultHttpClient http;
    HttpGet get;
    HttpResponse resp;
    httpfetch ht;
    private String url;
    String json = null;

    @Override
    public void onPause() {
        super.onPause();
        if (ht != null && ht.getStatus() == AsyncTask.Status.RUNNING) {
            ht.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fbfeedfrag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        url = getResources().getString(R.string.url);
        list = (RecyclerView) view.findViewById(R.id.fb_recycler);
        load = (TextView) view.findViewById(R.id.fb_load);
        nointernet = (TextView) view.findViewById(R.id.fb_nointernet);
        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);
        ar = new ArrayList<FbItem>();
        mDbHelper = new Fbfeeddb(getActivity());
        http = new DefaultHttpClient();
        // The registration id is URL-encoded, so characters such as & or + in it cannot split or
        // change the query string.
        get = new HttpGet(url + "fbfeed.php?key=" + Uri.encode(Token.getRegistrationId(getActivity())));

        if (Connect.isinternet(getActivity())) {
            nointernet.setVisibility(View.GONE);
            ht = new httpfetch();
            ht.execute(null, null, null);
        } else {
            nointernet.setVisibility(View.VISIBLE);
            // Offline, the stored posts are shown at once, with the no-internet text still
            // visible.
            showStored();
        }
    }

    // The posts kept from the last fetch, in the order they came.
    void showStored() {
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // n_id is read as an int and prefixed with "" to give FbItem the same string form the
            // online path passes.
            Cursor c = db.query("feeds", new String[]{"n_id", "descr", "link", "url", "date", "image_width", "image_height"}, null, null, null, null, "_id ASC");
            // Cleared first so that each call replaces the shown posts instead of appending to
            // them.
            ar.clear();
            while (c.moveToNext()) {
                ar.add(new FbItem("" + c.getInt(c.getColumnIndex("n_id")), c.getString(c.getColumnIndex("descr")), c.getString(c.getColumnIndex("link")), c.getString(c.getColumnIndex("url")), c.getString(c.getColumnIndex("date")), c.getString(c.getColumnIndex("image_width")), c.getString(c.getColumnIndex("image_height"))));
            }
            c.close();
            // The database is closed after each read. The next getReadableDatabase or
            // getWritableDatabase call opens it again.
            db.close();
            adapter = new FbfeedAdapter(getActivity(), ar);
            list.setAdapter(adapter);
        } catch (SQLiteException s) {
            // A missing or unreadable table is only logged, and the list is left without an
            // adapter.
            s.printStackTrace();
        }
    }

    class httpfetch extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            load.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            load.setVisibility(View.GONE);
            if (json == null) {
                // No answer: fall back to the kept posts.
                nointernet.setVisibility(View.VISIBLE);
                showStored();
                return;
            }
            Log.d("sss", json);
            try {
                JSONArray jsonarray = new JSONArray(json);
                // The old rows go before the loop starts. If a later post fails to parse, the
                // table keeps only the posts before it, the database stays open and no adapter is
                // set.
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.delete("feeds", null, null);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject post = jsonarray.getJSONObject(i);
                    // Width and height default to "0" and the other fields to an empty string. The
                    // table gets the same defaults, so online and offline rows match.
                    ar.add(new FbItem(post.optString("id", ""), post.optString("message", ""), post.optString("link", ""), post.optString("image", ""), post.optString("date", ""), post.optString("width", "0"), post.optString("height", "0")));
                    ContentValues values = new ContentValues();
                    values.put("n_id", post.optString("id", ""));
                    values.put("descr", post.optString("message", ""));
                    values.put("link", post.optString("link", ""));
                    values.put("url", post.optString("image", ""));
                    values.put("date", post.optString("date", ""));
                    values.put("image_width", post.optString("width", "0"));
                    values.put("image_height", post.optString("height", "0"));
                    // insert returns -1 instead of throwing when a row is rejected, so such a post
                    // is shown but not stored.
                    db.insert("feeds", null, values);
                }
                db.close();
                adapter = new FbfeedAdapter(getActivity(), ar);
                list.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                resp = http.execute(get);
                // An HTTP error status still yields a body. Only an exception leaves json null,
                // which makes onPostExecute fall back to the stored posts.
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
