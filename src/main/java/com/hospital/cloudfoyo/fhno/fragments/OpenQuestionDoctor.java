package com.hospital.cloudfoyo.fhno.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.activity.AnswerDoctor;
import com.hospital.cloudfoyo.fhno.adapter.OpenQuestionAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.cache.ImageLoaderLazy;
import com.hospital.cloudfoyo.fhno.item.AnswerItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenQuestionDoctor extends Fragment {
    MediaPlayer player;
    /**
     * id holds the "id" argument used by every fetch, download name and the answer screen;
     * downlpdf holds the print link, null until a fetch succeeds.
     */
    String id,downlpdf=null;
    Button answer;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.openquestiondoctor, container, false);

        return v;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the host's support action bar so the layout's own Toolbar is the header; the cast
        // requires the host to be an ActionBarActivity.
        if(((ActionBarActivity)getActivity()).getSupportActionBar()!=null){
            ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This fetch runs on every resume, including the first one right after onViewCreated, so
        // replies posted from the answer screen appear on return; id must already be set by
        // onViewCreated.
        if(Connect.isinternet(getActivity())){
            ht=new questionfetch();
            ht.execute(id);
        }
        else {
            Toast.makeText(getActivity(),"No Internet Connection",Toast.LENGTH_LONG).show();
        }
    }

    Button downloadall,downloadpdf;
    /**
     * Attachment link from the last successful fetch; while it is null the attachments button
     * ignores clicks.
     */
    String downloadlink=null;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment must be created with an "id" string argument; without any arguments this
        // line throws.
        id=getArguments().getString("id");
        baseurl=getResources().getString(R.string.url);

        // Looked up once and shared by both download click listeners.
        final DownloadManager mgr = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadall=(Button)view.findViewById(R.id.button11);
        downloadall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(downloadlink!=null) {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadlink));
                    // Queues a system download allowed on Wi-Fi or mobile but not while roaming;
                    // for id 42 the file is saved to the public Downloads folder as
                    // attachment42.zip, with a notification left after it completes.
                    req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setTitle("Attachments")
                            .setVisibleInDownloadsUi(true)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "attachment" + id + ".zip");
                    mgr.enqueue(req);
                }
            }
        });
        downloadpdf=(Button)view.findViewById(R.id.button12);
        downloadpdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(downlpdf!=null) {
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downlpdf));
                    // Mirrors the attachments request for the print link; for id 42 the saved name
                    // is Toprint42.html.
                    req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle("PDF")
                            .setVisibleInDownloadsUi(true).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Toprint" + id + ".html");
                    mgr.enqueue(req);
                }
            }
        });
        imageLoaderLazy=new ImageLoaderLazy(getActivity());
        tool=(Toolbar)view.findViewById(R.id.tool_bar1);
        answer=(Button)view.findViewById(R.id.button3);
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AnswerDoctor for this message id; FLAG_ACTIVITY_NEW_TASK lets the start go
                // through the fragment's context.
                Intent intent=new Intent(getContext(), AnswerDoctor.class);
                intent.putExtra("id",id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        tool.setNavigationIcon(R.drawable.ic_back);
        tool.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the activity's own back handling and then also pops this fragment's back
                // stack entry.
                Log.d("sss","Exit pressed");
                ActionBarActivity act=(ActionBarActivity)getActivity();
                act.onBackPressed();
                getFragmentManager().popBackStack();
            }
        });
        bar=(ProgressBar)view.findViewById(R.id.bar);
        list=(ListView)view.findViewById(R.id.listView4);
        // Without a connection only a toast is shown and the progress bar stays on screen.
        if(Connect.isinternet(getActivity())){
            ht=new questionfetch();
            ht.execute(id);
        }
        else {
            Toast.makeText(getActivity(),"No Internet Connection",Toast.LENGTH_LONG).show();
        }
    }
    ProgressBar bar;
    Toolbar tool;
    ImageLoaderLazy imageLoaderLazy;
    @Override
    public void onStop() {
        super.onStop();
        // Interrupts a running fetch when the fragment stops, so its result is not delivered to a
        // stopped view; cancelling a finished task has no effect.
        if (ht!= null && (ht.getStatus() == AsyncTask.Status.RUNNING || ht.getStatus() == AsyncTask.Status.FINISHED)) {
            ht.cancel(true);
        }
    }

    ListView list;
    String baseurl;
    questionfetch ht;

    public class questionfetch extends AsyncTask<String,Object,String>{
        /**
         * Stays null when the request throws, and that null reaches onPostExecute as the failure
         * signal.
         */
        String line;
        HttpURLConnection httpURLConnection;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s!=null){
                ArrayList<AnswerItem> ar=new ArrayList<>();
                Log.d("sss",s);
                // The progress bar is hidden only for a non-null response; on failure it stays
                // next to the error toast.
                bar.setVisibility(View.GONE);
                try {
                    JSONObject json=new JSONObject(s);
                    // Any status other than "ok" leaves ar empty, so an empty list replaces the
                    // progress bar.
                    if(json.optString("status").equals("ok")){
                        downloadlink=json.optString("download_link");
                        downlpdf=json.optString("print_link");
                        JSONObject array=json.getJSONObject("message");
                        // The question row is added first; its text joins question and message
                        // with a newline, so "Fever" and "Since Monday" show as two lines, and the
                        // last argument tags it as the question.
                        ar.add(new AnswerItem(array.optString("message_id"),array.optString("name"),array.optString("type"),array.optString("question")+"\n"+array.optString("message"),array.optString("filename"),array.optString("posted_at"),"Question"));
                        tool.setTitle(array.optString("doctor_name"));
                        // getJSONArray throws when "reply" is missing; the catch below then leaves
                        // just the question row.
                        JSONArray replys=json.getJSONArray("reply");
                        if(replys.length()!=0){
                            for(int i=0;i<replys.length();i++){
                                JSONObject reply=replys.getJSONObject(i);
                                // "id" is read with getString, so a reply without it throws and
                                // the replies after it are not added.
                                ar.add(new AnswerItem(reply.getString("id"), reply.optString("reply_doctor_name"), reply.optString("type"), reply.optString("message"), reply.optString("filename"), reply.optString("time"), "Answer"));
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    // Only JSONException is caught here, so the adapter below is still set with
                    // the rows added before the failure.
                    e.printStackTrace();
                }
                OpenQuestionAdapter adapter=new OpenQuestionAdapter(getContext(),ar);
                list.setAdapter(adapter);
            }
            else {
                Toast.makeText(getActivity(),"Error in Connection",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The URL combines the base URL resource, the message id given to execute, and
                // Token's registration id as the key parameter.
                URL url = new URL(baseurl+"/ask_messages.php?message_id="+params[0]+"&key="+Token.getRegistrationId(getActivity()));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream is = httpURLConnection.getInputStream();
                BufferedInputStream bs = new BufferedInputStream(is);
                // Reads the body one byte at a time into a buffer that starts at 50 bytes and
                // grows, stopping when read returns -1 at end of stream.
                ByteArrayBuffer ar = new ByteArrayBuffer(50);
                int current = 0;
                while ((current = bs.read()) != -1) {
                    ar.append((byte) current);
                }
                // Bytes are decoded with the platform default charset.
                line = new String(ar.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure; the connection is null only if building the URL
                // or opening it threw first.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return line;
        }
    }

    public class downloadaudio extends AsyncTask<String,Object,File>{

        @Override
        protected void onPostExecute(File o) {
            super.onPostExecute(o);
            if(o!=null){
                try {
                    FileInputStream fis=new FileInputStream(o);
                    player.setDataSource(fis.getFD());
                    player.prepareAsync();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected File doInBackground(String... params) {
            File mediaFile=null;
            try {
                // Copies the response in 16384-byte chunks into a file named mediafile in the app
                // cache directory, replacing any earlier copy; the loop stops when read returns
                // zero or -1.
                URLConnection cn=new URL(params[0]).openConnection();
                InputStream is=cn.getInputStream();
                mediaFile=new File(getActivity().getCacheDir(),"mediafile");
                FileOutputStream fos=new FileOutputStream(mediaFile);
                byte data[]=new byte[16384];
                int numread=0;
                Log.i("FileOutputStream","Download");
                while((numread=is.read(data))>0){
                    fos.write(data,0,numread);
                }
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mediaFile;
        }
    }
}
