/*
 * Shows a doctor's list of questions, fetched from the server each time the fragment resumes, and
 * opens a question in a new fragment when it is tapped. onViewCreated finds the views, reads the
 * base URL and creates the empty list. onResume then starts a questionfetch task: its background
 * step downloads the response, and its post step parses the "messages" array into arr and binds
 * arr to the list through a QuestionAdapter. The click handler reads arr by position, so it relies
 * on arr holding the same items the adapter shows.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.adapter.QuestionAdapter;
import com.hospital.cloudfoyo.fhno.item.Questionitem;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyDoctor extends Fragment {
    Button ask;
    ListView list;
    questionfetch ht;
    ArrayList<Questionitem> arr;
    QuestionAdapter adap;
    ProgressBar bar;
    TextView noitems;

    String baseurl;
    /**
     * Cancels the current task when it is running or finished; a cancelled AsyncTask calls
     * onCancelled instead of onPostExecute, so no list update arrives after the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(ht!=null && (ht.getStatus() == AsyncTask.Status.RUNNING || ht.getStatus() == AsyncTask.Status.FINISHED)) {
            ht.cancel(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.replydoctor,container,false);
    }

    /**
     * A fresh task is made on each resume because an AsyncTask instance can be executed only once.
     * onViewCreated runs before onResume, so baseurl, arr and the views are already set when the
     * task starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("sss","Resume");
        ht = new questionfetch();
        ht.execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("sss","On view created");

        super.onViewCreated(view, savedInstanceState);
        baseurl = getResources().getString(R.string.url);
        ask= (Button)view.findViewById(R.id.button2);
        list=(ListView)view.findViewById(R.id.listView2);
        // Opens the tapped question. The item's id from arr goes into the arguments under "id",
        // and the new fragment is added over R.id.content_sub and pushed on the back stack, so
        // Back returns to this list.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction ft= getFragmentManager().beginTransaction();
               OpenQuestionDoctor frag=new OpenQuestionDoctor();
                Bundle b = new Bundle();
                b.putString("id", arr.get(position).getId());
                frag.setArguments(b);


                ft.add(R.id.content_sub,frag,"ss").addToBackStack("ss");

                ft.commit();
            }
        });
        noitems = (TextView)view.findViewById(R.id.textView9);
        noitems.setVisibility(View.GONE);

        // arr is shared with the task and the adapter; onPostExecute clears and refills this same
        // list.
        arr= new ArrayList<>();

        bar =(ProgressBar)view.findViewById(R.id.progressBar3);
    }

    /**
     * doInBackground returns the raw response text, or null on any failure. onPostExecute runs on
     * the main thread and turns that text into list items.
     */
    public class questionfetch extends AsyncTask<String,Object,String>{
        String line;
        HttpURLConnection httpURLConnection;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null result means the download failed; then only a toast is shown, and the list
            // keeps its previous adapter.
            if(s!=null){
                Log.d("sss",s);
                bar.setVisibility(View.GONE);
                try {
                    JSONObject json=new JSONObject(s);

                    noitems.setVisibility(View.GONE);


                    // arr is cleared before refilling so that a repeat resume does not duplicate
                    // items. Missing item fields become empty strings through optString, but a
                    // missing "messages" key throws and lands in the catch.
                    arr.clear();
                    JSONArray array=json.getJSONArray("messages");
                    // An empty array makes the "no items" text visible; the adapter is still
                    // rebuilt below with the empty list.
                    if(array.length()>0) {
                        for (int i = 0; i < array.length(); i++) {

                            arr.add(new Questionitem(array.getJSONObject(i).optString("id"),
                                    array.getJSONObject(i).optString("question"),
                                    array.getJSONObject(i).optString("message"),
                                    array.getJSONObject(i).optString("username"),
                                    array.getJSONObject(i).optString("name"),
                                    array.getJSONObject(i).optString("created_at"),
                                    array.getJSONObject(i).optString("status")));
                        }
                    }
                    else {
                        noitems.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"Error in Connection", Toast.LENGTH_LONG).show();
                }
                // This runs after a successful parse and also after a caught error, so the list
                // shows whatever arr holds at that point, which can be a partial list if an
                // element failed part way through.
                adap=new QuestionAdapter(getActivity(),arr,getFragmentManager());
                list.setAdapter(adap);

            }
            else {
                Toast.makeText(getActivity(),"Error in Connection", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // The doctor id and the key both come from Token, with the activity as context,
                // and are appended as query parameters.
                URL url = new URL(baseurl+"/messages.php?doctor_id="+ Token.getDoctor(getActivity())+"&key="+Token.getRegistrationId(getActivity()));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream in = httpURLConnection.getInputStream();

                BufferedInputStream buf = new BufferedInputStream(in);
                // Reads the body one byte at a time into a growable buffer that starts at 50
                // bytes; the bytes are decoded at the end with the platform default charset.
                ByteArrayBuffer arr = new ByteArrayBuffer(50);
                while (true) {
                    int c = buf.read();
                    if (c == -1) {
                        break;
                    }
                    arr.append((byte) c);

                }
                line = new String(arr.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // disconnect runs whether or not the read succeeded. If an exception came before
                // line was assigned, line is still null, and that null is what gets returned.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            return line;
        }
    }
}
