/*
 * Lists the user's questions to doctors: each time the fragment resumes it downloads the question
 * list in a background task and shows it in a ListView. Tapping a row opens OpenQuestion for that
 * question's id on the back stack, and the Ask button starts AskActivity. The list arr is shared:
 * onViewCreated creates it, the task refills it, and the click handler reads ids from it by
 * position.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.content.Intent;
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
import com.hospital.cloudfoyo.fhno.activity.AskActivity;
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

public class AskADoctor extends Fragment {

    QuestionAdapter adap;
    Button ask;
    ArrayList<Questionitem>arr;
    ProgressBar bar;
    questionfetch ht;
    String baseurl;

    ListView list;
    TextView noitems;

    @Override
    public void onPause() {
        super.onPause();


        // Cancelling the task keeps onPostExecute from touching views after the pause, since a
        // cancelled AsyncTask runs onCancelled instead.
        if(ht!=null)
        {
            if( ht.getStatus() == AsyncTask.Status.RUNNING || ht.getStatus()== AsyncTask.Status.FINISHED)
            {

                ht.cancel(true);
            }
        }


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.askadoctor,container,false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("sss","Resume");
        // Refetches on every resume, so returning from AskActivity or a detail screen reloads the
        // list.
        ht=new questionfetch();
        ht.execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("sss","On view created");
        super.onViewCreated(view, savedInstanceState);
        baseurl=getResources().getString(R.string.url);
        ask=(Button)view.findViewById(R.id.button2);

        list=(ListView)view.findViewById(R.id.listView2);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Adds the detail fragment over this one in content_sub rather than replacing it,
                // and pushes it on the back stack so Back returns to the list.
                FragmentTransaction ft=getFragmentManager().beginTransaction();
                OpenQuestion frag=new OpenQuestion();
                Bundle b=new Bundle();
                // Positions line up with arr because arr backs the adapter set in onPostExecute.
                b.putString("id",arr.get(position).getId());
                frag.setArguments(b);
                ft.add(R.id.content_sub,frag,"ss").addToBackStack("ss");
                ft.commit();


            }
        });

        noitems=(TextView) view.findViewById(R.id.textView9);
        // Hidden until a response with a non-ok status arrives.
        noitems.setVisibility(View.GONE);
        arr=new ArrayList<Questionitem>();
        bar=(ProgressBar)view.findViewById(R.id.progressBar3);
        ask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getActivity(),AskActivity.class));
            }
        });
    }




    public class questionfetch extends AsyncTask<String,Object,String>
    {
        HttpURLConnection httpURLConnection;
        String line;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null result means the download threw; the progress bar then stays visible and only
            // a toast is shown.
            if(s!=null)
            {
                Log.d("sss",s);
                bar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject=new JSONObject(s);
                    // On "ok" the list is cleared and rebuilt from the messages array, with
                    // optString turning missing keys into empty strings; any other status shows
                    // the empty label but leaves earlier entries in arr.
                    if(jsonObject.optString("status").equals("ok"))
                    {
                        noitems.setVisibility(View.GONE);
                        arr.clear();

                        JSONArray jsonArray=jsonObject.getJSONArray("messages");
                        for(int i=0;i<jsonArray.length();i++)
                        {
                            arr.add(new Questionitem(jsonArray.getJSONObject(i).optString("message_id"),
                                    jsonArray.getJSONObject(i).optString("question"),
                                    jsonArray.getJSONObject(i).optString("message"),
                                    jsonArray.getJSONObject(i).optString("doctor_name"),
                                    jsonArray.getJSONObject(i).optString("department_name"),
                                    jsonArray.getJSONObject(i).optString("posted_at"),
                                    jsonArray.getJSONObject(i).optString("status")));
                        }
                    }
                    else
                    {
                        noitems.setVisibility(View.VISIBLE);
                    }


                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The adapter is recreated on every non-null result, even after a parse error, so
                // the list shows whatever arr holds.
                adap=new QuestionAdapter(getActivity(),arr,getFragmentManager());
                list.setAdapter(adap);

            }
            else
            {
                Toast.makeText(getActivity(),"Error in Connection",Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The registration key is the only query parameter appended to the base URL
                // resource.
                URL url=new URL(baseurl+"/ask_messages.php?key="+ Token.getRegistrationId(getActivity()));


                httpURLConnection= (HttpURLConnection) url.openConnection();
                // getInputStream throws for HTTP error statuses, which the catch below turns into
                // a null result.
                InputStream in=httpURLConnection.getInputStream();

                BufferedInputStream buf=new BufferedInputStream(in);
                // Reads the body one byte at a time into a growable buffer starting at 50 bytes,
                // stopping when read returns -1 at end of stream.
                ByteArrayBuffer arr=new ByteArrayBuffer(50);
                int c;
                while (true)
                {
                    c=buf.read();
                    if(c==-1)
                    {
                        break;
                    }
                    arr.append((byte)c);
                }
                // Decoded with the platform's default charset.
                line=new String(arr.toByteArray());


            }
            catch (Exception e)
            {
                e.printStackTrace();


            }
            finally
            {
                if(httpURLConnection!=null)
                    httpURLConnection.disconnect();
            }

            // line stays null if any step threw, and onPostExecute treats that as a connection
            // error.
            return line;


        }
    }

}
