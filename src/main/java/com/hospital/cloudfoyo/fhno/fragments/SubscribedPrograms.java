/*
 * Shows the learning programs the user is subscribed to, lets the user open one in LearningOpen,
 * and lets the user unsubscribe after confirming in a dialog. onViewCreated finds the views and
 * calls getData, which starts an HttpFetch task only when Connect.isinternet reports a connection.
 * HttpFetch downloads the list and fills the shared ar list that the LearningAdapter shows; the
 * adapter calls back into afterclicked and openclick with a row position that indexes ar. HttpSend
 * posts the unsubscribe request and, after a non-null reply, clears ar and calls getData again, so
 * the list is reloaded from the server.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.activity.LearningOpen;
import com.hospital.cloudfoyo.fhno.adapter.LearningAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.item.LearnItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LearningAdapter.Afterclick so that the adapter created in HttpFetch can report row
 * clicks back here, with this fragment passed in as the listener.
 */
public class SubscribedPrograms extends Fragment implements LearningAdapter.Afterclick {
    ListView listView;
    /**
     * Created with the fragment rather than with its view, so it outlives view recreation;
     * HttpFetch clears it before refilling.
     */
    ArrayList<LearnItem> ar=new ArrayList<>();
    ProgressBar bar;
    TextView status;
    String baseurl;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscribedprograms,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        baseurl = getResources().getString(R.string.url);
        listView=(ListView)view.findViewById(R.id.listView5);
        bar = (ProgressBar)view.findViewById(R.id.progressBar5);
        status = (TextView)view.findViewById(R.id.textView28);
        // The bar stays hidden until HttpFetch.onPreExecute shows it.
        bar.setVisibility(View.GONE);
        getData();
    }

    /**
     * Each call needs a new HttpFetch, because an AsyncTask runs only once. Without a connection,
     * only the status text changes and no request is made.
     */
    void getData(){
        HttpFetch fetch = new HttpFetch();
        if(Connect.isinternet(getContext())){
        fetch.execute();}
        else {
            status.setText("No Internet Connection");
        }

    }

    @Override
    public void afterclicked(final int position) {

            final Dialog dialog = new Dialog(getContext());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.confirmunsub);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
            Button ok = (Button)dialog.findViewById(R.id.button6);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    HttpSend httpSend = new HttpSend();
                    httpSend.execute(ar.get(position).getId());

                }
            });
            Button cancel = (Button)dialog.findViewById(R.id.button13);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


    }

    @Override
    public void openclick(int position) {
        Intent i = new Intent(getActivity(), LearningOpen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("id",ar.get(position).getId());
        i.putExtra("name",ar.get(position).getName());
        startActivity(i);
    }

    /**
     * Loads the subscribed programs; the bar is shown before the request and hidden after it, both
     * on the main thread.
     */
    public class HttpFetch extends AsyncTask<String,Object,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            bar.setVisibility(View.GONE);
            // A null result from a failed request leaves the list as it was, with the bar hidden.
            // Only a "status" of "ok" updates the list; any other status is ignored without a
            // message.
            if (s!=null){
                Log.d("sss",s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if(jsonObject.optString("status").equals("ok")){
                        JSONArray jsonArray= jsonObject.optJSONArray("programs");
                        // The fragment keeps its list when only its view is made again.
                        ar.clear();
                        // Each entry needs an "id" and a "title". getString throws on a missing
                        // one, and the catch then leaves ar partly filled while the old adapter
                        // stays in place.
                        for(int i= 0 ;i<jsonArray.length();i++){
                            ar.add(new LearnItem(jsonArray.getJSONObject(i).getString("id"),
                                    jsonArray.getJSONObject(i).getString("title")));
                        }
                        // A new adapter is made on each load, with this fragment as the click
                        // listener, so row taps call back afterclicked and openclick.
                        LearningAdapter adapter = new LearningAdapter( SubscribedPrograms.this,getContext(),R.layout.sublearnitem,ar);
                        listView.setAdapter(adapter);


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection httpURLConnection = null;
            try {
                // A GET request with filter=subscribed; the key comes from
                // Token.getRegistrationId.
                URL url = new URL(baseurl+"/learning_programs.php?filter=subscribed&key="+ Token.getRegistrationId(getContext()));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined without them, which does not
                // change the meaning of a JSON body.
                while ((line=bufferedReader.readLine())!=null){
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                return stringBuilder.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            // Reached only after a caught exception, so null tells onPostExecute that the request
            // failed.
            return null;
        }
    }

    /**
     * Posts the unsubscribe request for one program id, passed as the first execute argument,
     * while a modal progress dialog blocks input.
     */
    public class HttpSend extends AsyncTask<String,Object,String>{
        StringBuilder stringBuilder ;
        ProgressDialog dial ;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dial= ProgressDialog.show(getContext(),"Unsubscribing","Please wait...",true);
            // Touching outside the dialog and pressing Back both leave it open, so it closes only
            // in onPostExecute.
            dial.setCanceledOnTouchOutside(false);
            dial.setCancelable(false);
            dial.show();
            stringBuilder = new StringBuilder();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dial.dismiss();
            if (s!=null) {
                Log.d("sss", s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Any status other than "ok" gets the same connection error toast as a failed
                    // request; a parse error shows no toast at all.
                    if (jsonObject.optString("status").equals("ok")) {
                        Toast.makeText(getActivity(),"Unsubscribed",Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getContext(),"Error in Connection", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Whatever the status, a non-null reply empties ar and reloads from the server, so
                // the list shows the server's state after the attempt.
                if (ar!=null) {
                    ar.clear();
                }
                getData();
            }
            else {
                Toast.makeText(getContext(),"Error in Connection", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground( String... params) {

            HttpURLConnection urlConnection =null;
            try {
                // The body is the form-encoded pair "program_id=<id>". setDoOutput makes the
                // connection send it as a POST, while the key stays in the query string.
                stringBuilder.append("program_id="+params[0]);
                URL url = new URL(baseurl+"/unsubscribe_program.php?key="+Token.getRegistrationId(getContext()));
                urlConnection =(HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(stringBuilder.toString().getBytes("UTF-8"));
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder1 = new StringBuilder();
                String line;
                while ((line=bufferedReader.readLine())!=null){
                    stringBuilder1.append(line);
                }
                // Returns the joined reply lines. On an IOException, including one thrown by
                // getInputStream for an HTTP error status, null is returned below instead.
                return stringBuilder1.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                urlConnection.disconnect();
            }
            return null;
        }
    }
}
