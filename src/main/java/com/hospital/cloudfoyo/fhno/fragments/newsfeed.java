/*
 * Shows a paged news feed in a RecyclerView, fetched as JSON from a server and copied into a local
 * SQLite table. On a fresh start with a connection, the list is cleared and the first page is
 * requested. When the fragment has arguments, or the device is offline, the list is rebuilt from
 * stored rows instead. Scrolling to the last row starts a fetch of the next page, and the loading
 * flag blocks further scroll-triggered fetches until a result is handled. Each result appends to
 * the shared list ar, writes the rows to the feeds table and sets id one past the last row's id,
 * which becomes the next page parameter.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class newsfeed extends Fragment{
    /**
     * The request is built on the UI thread, the body is read into json on a worker thread, and
     * parsing, storage and the adapter update happen back on the UI thread; all three steps work
     * through the fragment's fields.
     */
    public class httpfetchasync extends AsyncTask< Object,Object,Object>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

                // id starts at 0 and after each page is one past the last row's id, so a page
                // ending at row 40 makes the next request send p=41; the stored key is URL-encoded
                // into the query.
                get = new HttpGet(url+"/cms_feed.php"+"?key="+ Uri.encode(skey)+"&p="+id.toString());

                load.setVisibility(View.VISIBLE);

        }
        @Override
        protected void onPostExecute(Object result) {
try {
    load.setVisibility(View.GONE);
    // json is null when the request failed, because doInBackground clears it before trying.
    if(json!=null) {
        db = mDbHelper.getWritableDatabase();
        Log.d("sss", json);
        // Scroll-triggered fetching is enabled again whether or not the reply parses.
        loading = true;
        super.onPostExecute(result);
        try {
            // Each element is read as an object; missing fields fall back to empty strings, or to
            // 0 for type, image height and offer.
            JSONArray jsonarray = new JSONArray(json);
            for (int i = 0; i < jsonarray.length(); i++) {
                ar.add(new Item(jsonarray.getJSONObject(i).optString("id", ""), jsonarray.getJSONObject(i).optString("category", ""), jsonarray.getJSONObject(i).optString("title", ""), jsonarray.getJSONObject(i).optString("body", ""), jsonarray.getJSONObject(i).optString("link", ""), jsonarray.getJSONObject(i).optString("date", ""), jsonarray.getJSONObject(i).optString("image", ""), jsonarray.getJSONObject(i).optString("type", "0"), jsonarray.getJSONObject(i).optString("image_height", "0"), jsonarray.getJSONObject(i).optString("is_offer", "0")));
                // After the loop, id holds the last element's id.
                id = jsonarray.getJSONObject(i).optString("id", "");
                Log.d("sss", "added");
                ContentValues values = new ContentValues();
                values.put("cat", jsonarray.getJSONObject(i).optString("category", ""));
                values.put("title", jsonarray.getJSONObject(i).optString("title", ""));
                values.put("n_id", jsonarray.getJSONObject(i).optString("id", ""));
                values.put("body", jsonarray.getJSONObject(i).optString("body", ""));
                values.put("link", jsonarray.getJSONObject(i).optString("link", ""));
                values.put("date", jsonarray.getJSONObject(i).optString("date", ""));
                values.put("offer", jsonarray.getJSONObject(i).optString("is_offer", "0"));
                values.put("image", jsonarray.getJSONObject(i).optString("image", ""));
                values.put("type", jsonarray.getJSONObject(i).optString("type", "0"));
                values.put("image_height", jsonarray.getJSONObject(i).optString("image_height", "0"));
                // Each row is also stored so it can be shown offline or when the view is restored.
                db.insert("feeds", null, values);
            }
            // Advances the page cursor by one, so a last id of 57 becomes 58; a non-numeric id
            // throws here, and the outer handler then shows the connection error.
            Integer ii = Integer.parseInt(id);
            ii = ii + 1;
            id = ii.toString();
            // The first handled page attaches a new adapter; later pages only notify the existing
            // one, which shares ar.
            if (list.getAdapter() == null) {
                adap = new NewsfeedAdapter(getActivity(), ar);
                list.setAdapter(adap);
            }else
                adap.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();

        } finally {
            // The database is closed even when parsing fails.
            db.close();
        }
    }else {
        loading = true;
        // Reached whenever the request produced no body, not only when the device is offline.
        Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();
    }}catch(Exception e){
        e.printStackTrace();
        Toast.makeText(getActivity(), "Error in Connection", Toast.LENGTH_LONG).show();
    }
}


        @Override
        protected Object doInBackground(Object... params) {
            // A failed request must not leave the previous page's reply to be parsed again.
            json = null;
            try {


                HttpParams httpParameters = new BasicHttpParams();
                // Ten-second limits for connecting and for waiting on data; a timeout is an
                // IOException and leaves json null.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient http = new DefaultHttpClient(httpParameters);
                resp = http.execute(get);


                // Reads the whole body as text, whatever the status code.
                json = EntityUtils.toString(resp.getEntity());

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is not used; onPostExecute works from json.
            return null;
        }
    }
    feeddb mDbHelper;
    SQLiteDatabase db;
    HttpGet get;
    HttpResponse resp;
    /**
     * id is the page number sent with the next request; the other strings are filled while stored
     * rows are read.
     */
    String json,id,feedId, category,title,body,link,date,image,skey;
    private String url;
    /**
     * Shared by the adapter, the fetch task and the database restore, and cleared before each full
     * reload.
     */
    ArrayList<Item> ar = new ArrayList<>();
    RecyclerView list;
    TextView nointernet,load;
    NewsfeedAdapter adap;
    LinearLayoutManager llm;
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Turned off when a scroll fetch starts and turned back on when a result is handled, so
     * scrolling starts no new fetch in between.
     */
    private boolean loading = true;
    private int preLast;
    httpfetchasync ht;
    int flag;// 0  for restoring and 1 for reloading


    @Override
    public void onPause() {
        super.onPause();
        // Cancelling a finished task has no effect; a running one is interrupted, and its
        // onPostExecute does not run.
        if(ht!=null) {
            if (ht.getStatus() == AsyncTask.Status.RUNNING || ht.getStatus() == AsyncTask.Status.FINISHED)
                ht.cancel(true);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
         // flag records only whether any arguments are present, not what they contain.
         flag = 0;
        Bundle extras = getArguments();
        if(extras !=null) {
        flag = 0;// 0 when adapter is to be loaded again
		 
		 }else
		 flag = 1;//1 when new list is to loaded	
        return inflater.inflate(R.layout.newsfeedfrag, container, false);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read from default shared preferences; when nothing is saved, an empty key is still sent
        // with the request.
        skey = getKey(getActivity());
        url = getResources().getString(R.string.url);
        // Paging restarts from 0 each time the view is created.
        id = "0";
        list = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        load = (TextView) view.findViewById(R.id.textView123);
        nointernet = (TextView) view.findViewById(R.id.nointernet);
        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);
        adap = new NewsfeedAdapter(getActivity(), ar);
        mDbHelper = new feeddb(getActivity());

        // When online with flag 1, the list is emptied and the first page is fetched; when
        // offline, only the no-connection notice is shown.
        if (Connect.isinternet(getActivity())) {
            if(flag ==1){
            Log.d("sss","Size: "+ar.size());
            ar.clear();
            Log.d("sss","Sizeaft: "+ar.size());
            ht = new httpfetchasync();
            ht.execute(null, null, null);}
            nointernet.setVisibility(View.GONE);
        }else
            nointernet.setVisibility(View.VISIBLE);

        Log.d("sss", "Newsfeed");
        // Offline, the stored rows are shown even on a fresh start.
        if(flag ==0 || !Connect.isinternet(getActivity())) {
            try {
                // The fragment keeps its list when only its view is made again.
                ar.clear();
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                Cursor c =
                        db.query("feeds", new String[]{"cat", "body", "n_id", "title", "date", "link", "type", "image", "image_height", "offer"}, null, null, null, null, "_id ASC");

                while (c.moveToNext()) {
                    // n_id is read with getInt and turned back into a string for the item.
                    feedId = "" + c.getInt(c.getColumnIndex("n_id"));
                    category = c.getString(c.getColumnIndex("cat"));
                    title = c.getString(c.getColumnIndex("title"));
                    body = c.getString(c.getColumnIndex("body"));
                    link = c.getString(c.getColumnIndex("link"));
                    date = c.getString(c.getColumnIndex("date"));
                    image = c.getString(c.getColumnIndex("image"));
                    String offer = c.getString(c.getColumnIndex("offer"));
                    String type = c.getString(c.getColumnIndex("type"));
                    String imageHeight = c.getString(c.getColumnIndex("image_height"));
                    Log.d("sss", "id" + feedId);
                    ar.add(new Item(feedId, category, title, body, link, date, image, type, imageHeight, offer));
                    Log.d("sss", feedId);
                }
                c.close();
                db.close();
                // A new adapter replaces the one made earlier so the restored rows are shown.
                adap = new NewsfeedAdapter(getActivity(), ar);
                list.setAdapter(adap);
            } catch (Exception s) {
                s.printStackTrace();
            }
        }
	            list.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override

                public void onScrolled(RecyclerView recyclerView, int dx, int dy){

                    visibleItemCount = llm.getChildCount();
                    totalItemCount = llm.getItemCount();
                    pastVisiblesItems = llm.findFirstVisibleItemPosition();

                    if (loading) {
                        // True once the last row is on screen: 5 visible rows starting at position
                        // 15 with 20 items gives 20 >= 20.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            {loading = false;
                                // Offline, no task starts and loading stays false, so further
                                // scrolling requests nothing.
                                if (Connect.isinternet(getActivity())) {
                                    ht = new httpfetchasync();
                                    ht.execute(null, null, null);
                                }
                                Log.v("sss", "Last Item Wow !");
                            }
                        }
                    }
                }
            });

    }
    /**
     * Returns the value saved under key in default preferences, or an empty string when none is
     * saved.
     */
    private String getKey(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("key", "");
        if (registrationId.isEmpty()) {
            Log.i("sss", registrationId + "Registration not found.");
            return "";
        }
        return registrationId;
    }
}
