/*
 * Lists announcements fetched from announcement.php as a JSON array, and opens AnnounceOpen with
 * the tapped row's id and title. onViewCreated builds the Apache client and GET request and starts
 * httpfetch only when Connect reports a connection. The background step stores the body in the
 * fragment's json field, and onPostExecute parses it into ar on the main thread. onPause cancels a
 * task that is still running.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.activity.AnnounceOpen;
import com.hospital.cloudfoyo.fhno.adapter.AnnounceAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.item.AnnouncementItem;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/*
 * The announcements (announcement.php without an id lists them all); a tap opens AnnounceOpen,
 * which loads the full announcement by its id.
 */
public class announcementfragment extends Fragment {
    ListView list;
    TextView load, nointernet;
    ArrayList<AnnouncementItem> ar;
    AnnounceAdapter adapter;
    DefaultHttpClient http;
    HttpGet get;
    HttpResponse resp;
    httpfetch ht;
    private String url;
    /**
     * Written by doInBackground and read by onPostExecute. Null means no body was read.
     */
    String json = null;

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled task skips onPostExecute, and nothing here starts a new fetch until the view
        // is created again.
        if (ht != null && ht.getStatus() == AsyncTask.Status.RUNNING) {
            ht.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.announcementfrag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        url = getResources().getString(R.string.url);
        list = (ListView) view.findViewById(R.id.announce_list);
        load = (TextView) view.findViewById(R.id.announce_load);
        nointernet = (TextView) view.findViewById(R.id.announce_nointernet);
        ar = new ArrayList<AnnouncementItem>();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(getActivity(), AnnounceOpen.class);
                // position indexes ar directly, which matches the rows because the adapter is
                // built over that same list.
                i.putExtra("id", ar.get(position).getId());
                i.putExtra("title", ar.get(position).getTitle());
                startActivity(i);
            }
        });
        http = new DefaultHttpClient();
        get = new HttpGet(url + "announcement.php");
        if (Connect.isinternet(getActivity())) {
            nointernet.setVisibility(View.GONE);
            ht = new httpfetch();
            // The task takes no arguments because the request is already held in the get field.
            ht.execute(null, null, null);
        } else {
            nointernet.setVisibility(View.VISIBLE);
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
            // json is still null when doInBackground caught an exception before reading the body.
            // The no-internet text is reused for this message.
            if (json == null) {
                nointernet.setText("Error in Connection");
                nointernet.setVisibility(View.VISIBLE);
                return;
            }
            Log.d("sss", json);
            try {
                // The body must be a top-level JSON array. Each object's id, title, description
                // and date fall back to an empty string when missing.
                JSONArray jsonarray = new JSONArray(json);
                for (int i = 0; i < jsonarray.length(); i++) {
                    ar.add(new AnnouncementItem(jsonarray.getJSONObject(i).optString("id", ""), jsonarray.getJSONObject(i).optString("title", ""), jsonarray.getJSONObject(i).optString("description", ""), jsonarray.getJSONObject(i).optString("date", "")));
                }
                if (ar.isEmpty()) {
                    nointernet.setText("No Announcements");
                    nointernet.setVisibility(View.VISIBLE);
                }
                adapter = new AnnounceAdapter(getActivity(), ar);
                list.setAdapter(adapter);
            } catch (JSONException e) {
                // A body that is not a JSON array is only logged. The list then gets no adapter
                // and no message is shown.
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Any HTTP status yields a body. Only a protocol or I/O exception leaves json
                // null.
                resp = http.execute(get);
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
