/*
 * Shows journals in a grid, loaded page by page from the server with OkHttp. The first LoadJournal
 * request asks journals.php for ten entries. Each reply holds a status, a journals array and a
 * next_page URL; the URL is kept in next and requested when the grid is scrolled to its end. The
 * scroll flag lets one page load at a time and stays false after an empty page, which ends paging.
 * onStop cancels a running task, and onCancelled re-enables paging.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.adapter.Adapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.item.JornalItem;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class journalfragment extends Fragment
{
    GridView gridView;
    Adapter adapter;
    ProgressBar progressBar;
    /**
     * URL of the next page from the last reply; a "&" is added before doInBackground appends the
     * key.
     */
    String next;
    /**
     * True only after a non-empty page has arrived and while no request is running.
     */
    boolean scroll=false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.journalfragment,container,false);
    }

    ArrayList<JornalItem>ar;
    LoadJournal ht;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        gridView=(GridView)view.findViewById(R.id.gridView);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This needs the last item on screen, more items than fit on screen, and no
                // request in flight. Example: 20 items with 8 visible from position 12 gives 12 +
                // 8 = 20, which is >= 20, and 20 > 8, so next is loaded.
                if(firstVisibleItem+visibleItemCount>=totalItemCount && totalItemCount>visibleItemCount && scroll){
                    //call api for new journals
                    scroll=false;
                    Log.d("sss","End");
                    ht=new LoadJournal();
                    if(Connect.isinternet(getActivity()))
                    ht.execute(next+"&");
                    else Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();
                }
            }
        });

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar8);
        ar= new ArrayList<>();
       ht=new LoadJournal();

        // Each request URL ends in "&" so doInBackground can append key= directly.
        if(Connect.isinternet(getActivity()))
        ht.execute(getResources().getString(R.string.url) +"journals.php?limit=10&");

        else  Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();
    }

    public class LoadJournal extends AsyncTask<String,Object,String>
    {
        /**
         * Each task builds its own client.
         */
        OkHttpClient client = new OkHttpClient();

        // Cancelled in onStop: the next scroll to the end loads the page again.
        @Override
        protected void onCancelled()
        {
            progressBar.setVisibility(View.GONE);
            scroll=true;
        }
        @Override
        protected String doInBackground(String... strings)
        {
            String body=null;
            try
            {
                // The registration key is added as the last query parameter.
                Request request = new Request.Builder()
                        .url(strings[0]+"key="+Token.getRegistrationId(getContext()))
                        .build();
                // Any I/O failure leaves body null, which onPostExecute reports as a connection
                // error.
                body = client.newCall(request).execute().body().string();
            } catch (IOException e)
            {
            }

            return body;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
           progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);
            if(s!=null)
            {
                Log.d("sss",s);
                try
                {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only a status of "ok" is accepted; any other status shows an error and
                    // leaves scroll false.
                    if(jsonObject.optString("status").equals("ok"))
                    {

                        JSONArray jsonArray = jsonObject.optJSONArray("journals");
                        // An empty page leaves scroll false, so no further page is requested for
                        // this view.
                        if(jsonArray.length()==0)
                        {
                            Toast.makeText(getActivity(), "No more Journals !", Toast.LENGTH_LONG).show();
                        }else{
                            scroll=true;
                        }

                        for(int i=0;i<jsonArray.length();++i)
                        {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            JornalItem jornalItem = new JornalItem(jsonObject1.optString("id"),jsonObject1.optString("type"),jsonObject1.optString("title"),jsonObject1.optString("cover_pic"),jsonObject1.optString("category"),jsonObject1.optString("target"),jsonObject1.optString("pdf"),jsonObject1.optString("comment_count"));
                            ar.add(jornalItem);
                        }
                        // A view made again has a grid without an adapter, over the new list.
                        if(gridView.getAdapter()==null) {
                            adapter = new Adapter(getActivity(), ar, getFragmentManager());
                            gridView.setAdapter(adapter);
                        }
                        else{adapter.notifyDataSetChanged();}
                        // Set after the items are added, so the next scroll uses the URL from this
                        // reply.
                        next = jsonObject.optString("next_page");
                        Log.d("sssNext",next);
                    }else
                        {
                            Toast.makeText(getActivity(), "Error in Internet Connection", Toast.LENGTH_LONG).show();
                        }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }else
            {
                Toast.makeText(getActivity(), "Error in Internet Connection", Toast.LENGTH_LONG).show();
            }

        }
    }
    @Override
    public void onStop()
    {
        super.onStop();
        // Cancelling a running task sends it to onCancelled, which hides the progress bar and sets
        // scroll so loading can resume.
        if(ht!=null&&(ht.getStatus()== AsyncTask.Status.RUNNING||ht.getStatus()== AsyncTask.Status.FINISHED)){
            ht.cancel(true);
        }
    }
}
