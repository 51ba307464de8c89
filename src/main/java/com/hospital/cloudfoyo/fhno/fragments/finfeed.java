/*
 * Shows a paged news feed for one category in a RecyclerView, or rows cached in the local feeds
 * table when there is no connection. Online, onViewCreated starts an httpfetchasync task that
 * downloads one page as a JSON array. Its onPostExecute appends each entry to ar, the list the
 * adapter shows, and inserts the same entry into the feeds table. The scroll listener asks for the
 * next page once the end of the list is on screen, and the loading flag allows only one request at
 * a time. The json field carries each reply from the background thread to the UI thread, and id
 * holds the value sent as the p parameter.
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

public class finfeed extends Fragment {
RecyclerView list;
LinearLayoutManager llm;
HttpResponse resp;
feeddb mDbHelper;
SQLiteDatabase db;
HttpGet get;
    String skey;
String feedId,category,title,body,link,date,image;
/**
 * Backing list shared with every NewsfeedAdapter made here; pages are appended to it, never
 * replaced, so after the first page the adapter only needs notifyDataSetChanged.
 */
ArrayList<Item>ar=new ArrayList<Item>();
/**
 * id is the paging value sent as p: it starts at "0" and is reset after each page from the last
 * entry's id; cat is both the category sent to the server and the filter for the offline cache.
 */
String json,id,cat;
NewsfeedAdapter adap;
TextView load,nointernet;
/**
 * Refilled by the scroll listener on every scroll event; only the latest counts matter.
 */
int pastVisiblesItems, visibleItemCount, totalItemCount;
private String url;

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling keeps onPostExecute from running, so a reply that arrives after the pause
        // does not touch the views or the database.
        if(ht!=null&&(ht.getStatus()==AsyncTask.Status.RUNNING||ht.getStatus()==AsyncTask.Status.FINISHED)){
            ht.cancel(true);
        }
    }

    private int preLast;
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle extras = getArguments();
    // Without arguments the feed is Home's, which holds every category.
    cat = extras != null ? extras.getString("cat") : "Home";
    // flag is 0 when arguments were given and 1 when they were not; here it is only logged.
    if(extras!=null)
    flag = 0;
    else
        flag=1;
    Log.d("sss","Flag:"+flag);

    return inflater.inflate(R.layout.newsfeedfrag, container, false);
}

int flag=0;
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The stored key is read once per view and URI-encoded into every feed request.
    skey=getKey(getActivity());
    url=getResources().getString(R.string.url);
    id="0";
    list=(RecyclerView)view.findViewById(R.id.my_recycler_view);
    load=(TextView)view.findViewById(R.id.textView123);
    nointernet=(TextView)view.findViewById(R.id.nointernet);
    llm = new LinearLayoutManager(getActivity());
    llm.setOrientation(LinearLayoutManager.VERTICAL);


    list.setLayoutManager(llm);
    adap=new NewsfeedAdapter(getActivity(),ar);
    mDbHelper=new feeddb(getActivity());

    // Online, no adapter is set yet; the first reply's onPostExecute creates it once ar holds
    // items.
    if(Connect.isinternet(getActivity())) {
        id = "0";
        ht = new httpfetchasync();
        ht.execute(cat, null, null);
        nointernet.setVisibility(View.GONE);
    }
    else {
        nointernet.setVisibility(View.VISIBLE);

        Log.d("sss","Newsfeed");
        try{
            SQLiteDatabase db=mDbHelper.getReadableDatabase();
            Cursor c;
            // Home reads the whole cache, and any other category filters on the cat column;
            // ordering by _id gives rows back in the order they were inserted.
            if(cat.equals("Home"))
            c=db.query("feeds",new String[]{"cat","body","n_id","title","date","offer","link","type","image","image_height"},null,null,null,null,"_id ASC");
            else
             c=db.query("feeds",new String[]{"cat","body","n_id","title","date","link","offer","type","image","image_height"},"cat=?",new String[]{cat},null,null,"_id ASC");

            ArrayList<Item>alr=new ArrayList<Item>();
            while (c.moveToNext()){
             // n_id is read as an int and turned back into a String for Item.
             feedId= ""+c.getInt(c.getColumnIndex("n_id"));
             category=c.getString(c.getColumnIndex("cat"));
             title= c.getString(c.getColumnIndex("title"));
             body= c.getString(c.getColumnIndex("body"));
             link= c.getString(c.getColumnIndex("link"));
             date= c.getString(c.getColumnIndex("date"));
             image= c.getString(c.getColumnIndex("image"));
             String offer= c.getString(c.getColumnIndex("offer"));
             String type= c.getString(c.getColumnIndex("type"));
             String imageHeight= c.getString(c.getColumnIndex("image_height"));

             Log.d("sss","id"+feedId);
             // Rows go into the shared ar, so a later online page is appended after them.
             ar.add(new Item(feedId,category,title,body,link,date,image,type,imageHeight,offer));
            Log.d("sss",feedId);
         }
        c.close();
        db.close();
        adap=new NewsfeedAdapter(getActivity(),ar);
        list.setAdapter(adap);
    }catch (Exception s){
        s.printStackTrace();
    }
    }
    // This listener is the only place that requests pages after the first.
    list.setOnScrollListener(new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            visibleItemCount = llm.getChildCount();
            totalItemCount = llm.getItemCount();
           pastVisiblesItems = llm.findFirstVisibleItemPosition();

            if (loading)
            {
                // Example: 10 items with 4 on screen starting at position 6 gives 6 + 4 = 10,
                // which is >= 10, so the next page is requested.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                {
                    // Cleared before the request, so further scroll events do nothing until
                    // onPostExecute sets it back to true.
                    loading = false;
                    if(Connect.isinternet(getActivity())) {
                        ht = new httpfetchasync();
                        ht.execute(cat, null, null);
                    }
                    Log.v("sss", "Last Item Wow !");
                }
            }
        }
    });
}
private boolean loading = true;
httpfetchasync ht;
    public class httpfetchasync extends AsyncTask<Object,Object,Object>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            load.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                // When there is no reply, paging is enabled again, so the next scroll to the end
                // retries the same p value.
                if (json == null) {
                    load.setVisibility(View.GONE);
                    loading = true;
                    Toast.makeText(getActivity(), "Error in Connection", Toast.LENGTH_LONG).show();
                }
                if (json != null ) {
                    Log.d("sss",json);
                    load.setVisibility(View.GONE);
                        if (json != null) {
                            // The writable handle is kept in the db field and closed by the
                            // finally block after all inserts.
                            db = mDbHelper.getWritableDatabase();
                            Log.d("sss", json);
                            loading = true;
                            super.onPostExecute(o);
                            try {
                                JSONArray jsonarray = new JSONArray(json);

                                for (int i = 0; i < jsonarray.length(); i++) {
                                    // Missing fields become empty strings, except type,
                                    // image_height and is_offer, which default to "0" for the
                                    // Item.
                                    ar.add(new Item(jsonarray.getJSONObject(i).optString("id", ""), jsonarray.getJSONObject(i).optString("category", ""), jsonarray.getJSONObject(i).optString("title", ""), jsonarray.getJSONObject(i).optString("body", ""), jsonarray.getJSONObject(i).optString("link", ""), jsonarray.getJSONObject(i).optString("date", ""), jsonarray.getJSONObject(i).optString("image", ""), jsonarray.getJSONObject(i).optString("type", "0"), jsonarray.getJSONObject(i).optString("image_height", "0"), jsonarray.getJSONObject(i).optString("is_offer", "0")));
                                    id = jsonarray.getJSONObject(i).optString("id", "");
                                    Log.d("sss", "added");
                                    ContentValues values = new ContentValues();
                                    values.put("cat", jsonarray.getJSONObject(i).optString("category", ""));
                                    values.put("title", jsonarray.getJSONObject(i).optString("title", ""));
                                    values.put("n_id", jsonarray.getJSONObject(i).optString("id", ""));
                                    // No default is given here, so a missing is_offer is stored as
                                    // an empty string rather than the "0" the Item gets.
                                    values.put("offer", jsonarray.getJSONObject(i).optString("is_offer"));
                                    values.put("body", jsonarray.getJSONObject(i).optString("body", ""));
                                    values.put("link", jsonarray.getJSONObject(i).optString("link", ""));
                                    values.put("date", jsonarray.getJSONObject(i).optString("date", ""));
                                    values.put("image", jsonarray.getJSONObject(i).optString("image", ""));
                                    values.put("type", jsonarray.getJSONObject(i).optString("type", "0"));
                                    values.put("image_height", jsonarray.getJSONObject(i).optString("image_height", "0"));
                                    // Each entry is cached as well, so the offline path in
                                    // onViewCreated can show it later.
                                    db.insert("feeds", null, values);
                                }
                                // The next p is the last entry's id plus one: a page that ends
                                // with id "57" sets id to "58". If the array is empty, the
                                // previous id is increased by one.
                                id= (Integer.parseInt(id)+1)+"";

                                Log.d("sss","Size:"+ar.size());
                                // The first page creates the adapter over ar; later pages only
                                // notify it, because the list instance stays the same.
                                if(list.getAdapter()==null) {
                                    adap = new NewsfeedAdapter(getActivity(), ar);
                                    list.setAdapter(adap);
                                }
                                else {
                                    adap.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                db.close();
                            }
                        }
                }

                }catch (Exception e){
                // Any other failure, such as a non-numeric id reaching parseInt, is reported with
                // the same connection toast.
                e.printStackTrace();
                Toast.makeText(getActivity(), "Error in Connection", Toast.LENGTH_LONG).show();
            }


        }

        @Override
        protected Object doInBackground(Object... strings) {
            // A failed request must not leave the previous page's reply to be parsed again.
            json = null;
            try {
                // Whitespace is stripped from the category, so "Health Tips" is sent as
                // HealthTips; the key is URI-encoded and p carries the current id.
                get=new HttpGet(url+"/cms_feed.php?cat="+strings[0].toString().replaceAll("\\s","")+"&key="+ Uri.encode(skey)+"&p="+id.toString());
                HttpParams httpParameters = new BasicHttpParams();
                // Both the connect and the read timeout are 10 000 ms; a timeout lands in the
                // IOException handler and leaves json null.
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient http=new DefaultHttpClient(httpParameters);
                resp=http.execute(get);
                // The body is read whatever the HTTP status, so an error page reaches
                // onPostExecute as text and is handled there.
                json= EntityUtils.toString(resp.getEntity());
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return null;
        }

    }
    /**
     * Returns the "key" preference, or an empty string when it is missing or empty; the empty case
     * is also logged.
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
