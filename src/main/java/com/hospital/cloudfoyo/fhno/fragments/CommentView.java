/*
 * Shows a full-width dialog without a title bar that fetches a journal's comments once its view
 * exists, then fills a list from the JSON answer. onViewCreated reads the id argument and binds
 * the views. It starts a loadcomments task only when Connect reports a connection, and onStop
 * cancels a task still running. The task's onPostExecute writes to the fragment's views and its ar
 * list, so it returns at once when getActivity() is null.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.Token;
import com.hospital.cloudfoyo.fhno.adapter.CommentAdapter;
import com.hospital.cloudfoyo.fhno.cache.Connect;
import com.hospital.cloudfoyo.fhno.item.CommentItem;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Lists the approved comments of the journal given by the argument "id" (journal_comments.php),
 * each through CommentAdapter: the comment, its section and page, and an image or a playable
 * recording when it has one.
 */
public class CommentView extends DialogFragment {
    ListView list;
    ProgressBar bar;
    TextView status, title;
    Button close;
    String id;
    ArrayList<CommentItem> ar;
    /**
     * Kept so onStop can cancel the fetch. It stays null when no connection was found.
     */
    loadcomments ht;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.commentview, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the dialog's content is set, so it is called here, right
        // after the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Stretches the dialog to the full screen width. The height is left as the window
            // already sets it.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is null when the fragment was created without arguments, so callers must
        // always supply an "id" string.
        id = getArguments().getString("id");
        list = (ListView) view.findViewById(R.id.comment_list);
        bar = (ProgressBar) view.findViewById(R.id.comment_progress);
        status = (TextView) view.findViewById(R.id.comment_status);
        title = (TextView) view.findViewById(R.id.comment_title);
        close = (Button) view.findViewById(R.id.comment_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ar = new ArrayList<>();
        if (Connect.isinternet(getActivity())) {
            ht = new loadcomments();
            // Builds a URL such as <url resource>journal_comments.php?key=<registration
            // id>&journal_id=7 from the string resource, the stored registration id and the id
            // argument.
            ht.execute(getResources().getString(R.string.url) + "journal_comments.php?key=" + Token.getRegistrationId(getActivity()) + "&journal_id=" + id);
        } else {
            bar.setVisibility(View.GONE);
            status.setText("No Internet Connection");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a running task is cancelled. After cancel(true) the task's onPostExecute no longer
        // runs, so the views keep their current state.
        if (ht != null && ht.getStatus() == AsyncTask.Status.RUNNING) {
            ht.cancel(true);
        }
    }

    public class loadcomments extends AsyncTask<String, Object, String> {
        OkHttpClient client = new OkHttpClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bar.setVisibility(View.VISIBLE);
            status.setText("");
        }

        @Override
        protected String doInBackground(String... strings) {
            // Stays null only on IOException. An HTTP error status still returns its body, which
            // then fails at the JSON step.
            String body = null;
            try {
                Request request = new Request.Builder().url(strings[0]).build();
                body = client.newCall(request).execute().body().string();
            } catch (IOException e) {
            }
            return body;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog may already be gone when the answer arrives, and touching its views or
            // getActivity() would then fail.
            if (getActivity() == null) {
                return;
            }
            bar.setVisibility(View.GONE);
            if (s == null) {
                status.setText("Error in Connection");
                return;
            }
            Log.d("sss", s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                // Any status other than "ok" is shown as a connection error.
                if (jsonObject.optString("status").equals("ok")) {
                    JSONArray jsonArray = jsonObject.optJSONArray("comments");
                    // The null check on each pass treats a missing comments array as an empty one.
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);
                        // optString gives an empty string for a missing key, so a comment without,
                        // for example, a filename still gets a row.
                        ar.add(new CommentItem(c.optString("id"), c.optString("comment"), c.optString("type"),
                                c.optString("section"), c.optString("filename"), c.optString("name"), c.optString("page_no")));
                    }
                    if (ar.isEmpty()) {
                        status.setText("No comments yet");
                    }
                    // Set even when ar is empty, so the empty list and the "No comments yet" text
                    // show together.
                    list.setAdapter(new CommentAdapter(getActivity(), ar));
                } else {
                    status.setText("Error in Connection");
                }
            } catch (JSONException e) {
                // Malformed JSON, such as an HTML error page, gets the same message as a network
                // failure.
                e.printStackTrace();
                status.setText("Error in Connection");
            }
        }
    }
}
