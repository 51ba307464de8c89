/*
 * Opens a journal's comment view from an intent carrying a "journal" extra, a JSON string. The
 * string is parsed into a JornalItem from its id, type, title, cover_pic, category, target, pdf
 * and comment_count fields. The id and the JSON are then handed to a CommentViewOpen shown as a
 * dialog over this activity. Missing keys become empty strings through optString; without the
 * extra nothing is shown, and a malformed string is only logged.
 */
package com.hospital.cloudfoyo.fhno.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.fragments.CommentViewOpen;
import com.hospital.cloudfoyo.fhno.item.JornalItem;

import org.json.JSONObject;

public class JournalNotifOpen extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opencomment);
        getSupportActionBar().setTitle("Journals");
        // After a configuration change the fragment manager restores the dialog itself.
        if (getIntent().hasExtra("journal") && savedInstanceState == null) {

            try {
                JSONObject jsonObject1 = new JSONObject(getIntent().getStringExtra("journal"));
                JornalItem jornalItem = new JornalItem(jsonObject1.optString("id"),
                        jsonObject1.optString("type"), jsonObject1.optString("title"),
                        jsonObject1.optString("cover_pic"),
                        jsonObject1.optString("category"),
                        jsonObject1.optString("target"),
                        jsonObject1.optString("pdf"),
                        jsonObject1.optString("comment_count"));
                CommentViewOpen commentViewOpen = new CommentViewOpen();
                Bundle args = new Bundle();
                args.putString("id", jornalItem.getId());
                // The fragment gets the JSON re-serialized from the parsed object, not the raw
                // extra string.
                args.putString("journal", jsonObject1.toString());
                commentViewOpen.setArguments(args);
                commentViewOpen.show(getSupportFragmentManager(), "comment");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
