/*
 * Shows contact details fetched from a server. onViewCreated binds four TextViews, reads the base
 * URL from a string resource and calls fetch. fetch starts a Fetch task only when
 * Connect.isinternet reports a connection, and shows a toast otherwise. The task shows a progress
 * dialog that can't be dismissed, then reads about.php with the registration key on a background
 * thread. Back on the UI thread it puts the JSON fields address, email, url and phone into the
 * views, turning the last three into tappable links. onStop cancels the task, and onCancelled
 * closes the dialog.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.cache.Connect;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutApp extends Fragment{
    String baseurl;
    TextView  email,website,phone,address;
    /**
     * Holds the latest task so onStop can cancel it. It is set on each fetch call, even when no
     * task is started.
     */
    Fetch fetchTask;
    /**
     * Created in onPreExecute and closed in onPostExecute or onCancelled. It is kept as a field so
     * both callbacks can reach it.
     */
    ProgressDialog progressDialog;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aboutapp,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        email=(TextView)view.findViewById(R.id.textView12);
        website=(TextView) view.findViewById(R.id.textView13);
        phone=(TextView) view.findViewById(R.id.textView11);
        address=(TextView) view.findViewById(R.id.textView10);
        baseurl = getResources().getString(R.string.url);

        fetch();

    }

    void fetch()
    {
        // An AsyncTask can execute only once, so each call makes a new one. When offline, the task
        // stays PENDING, and onStop then skips it.
        fetchTask=new Fetch();
        if(Connect.isinternet(getContext())) {
            fetchTask.execute();
        }
        else
        {
            Toast.makeText(getContext(),"No Internet Connection",Toast.LENGTH_LONG).show();
        }


    }
    /**
     * Neither params nor progress values are used. The result is the raw response body, or null if
     * the download failed.
     */
    class Fetch extends AsyncTask<String,Object,String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=new ProgressDialog(getContext());
            progressDialog.setMessage("Loading");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            super.onPostExecute(s);
            JSONObject jsonObject;
            // s is null whenever doInBackground caught an exception, so the same toast covers
            // every network failure.
            if(s!=null)
            {
                try {
                     jsonObject=new JSONObject(s);
                    address.setText(jsonObject.optString("address"));
                    // mailto: and tel: anchors make taps open email or the dialer, and
                    // LinkMovementMethod is needed before anchors react to taps. A missing field
                    // gives "" from optString, so the link shows empty.
                    email.setText(Html.fromHtml("<a href=\"mailto:"+jsonObject.optString("email")+"\">"+jsonObject.optString("email")+"</a>"));
                    email.setMovementMethod(LinkMovementMethod.getInstance());
                    website.setText(Html.fromHtml("<a href=\""+jsonObject.optString("url")+"\">"+jsonObject.optString("url")+"</a>"));
                    website.setMovementMethod(LinkMovementMethod.getInstance());
                    phone.setText(Html.fromHtml("<a href=\"tel:"+jsonObject.optString("phone")+"\">"+jsonObject.optString("phone")+"</a>"));
                    phone.setMovementMethod(LinkMovementMethod.getInstance());

                } catch (JSONException e) {
                    // A body that is not a JSON object lands here and leaves all four views
                    // unchanged.
                    e.printStackTrace();
                    Toast.makeText(getContext(),"Error in Connection",Toast.LENGTH_LONG).show();
                }

            }else{
                Toast.makeText(getContext(),"Error in Connection",Toast.LENGTH_LONG).show();
            }

        }

        // A task that onStop cancels skips onPostExecute, so the dialog is closed here.
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            String result = null;
            HttpURLConnection conn = null;
            try {
                url = new URL(baseurl+"/about.php?key="+ Token.getRegistrationId(getActivity()));
                conn = (HttpURLConnection)url.openConnection();
                InputStream inputstream = conn.getInputStream();
                BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(inputstream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined directly. JSON parsing does
                // not depend on whitespace between tokens.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                result = stringBuilder.toString();
                bufferedReader.close();


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Running this in finally releases the connection on success and on failure alike.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return result;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel on a FINISHED task returns false and changes nothing, so only a RUNNING task is
        // really stopped. Its thread is interrupted because of true.
        if(fetchTask!=null && (fetchTask.getStatus()== AsyncTask.Status.RUNNING||fetchTask.getStatus()== AsyncTask.Status.FINISHED))
        {
            fetchTask.cancel(true);
        }
    }
}
