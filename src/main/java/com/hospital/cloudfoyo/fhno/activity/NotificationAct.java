/*
 * Lists the stored notifications, newest first. onCreate reads the feeds table of the
 * notificationdb database once and hands NotifItem objects to a NotificationAdapter. The nonot
 * view stays visible unless at least one row is read.
 */
package com.hospital.cloudfoyo.fhno.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.adapter.NotificationAdapter;
import com.hospital.cloudfoyo.fhno.db.notificationdb;
import com.hospital.cloudfoyo.fhno.item.NotifItem;

import java.util.ArrayList;

public class NotificationAct extends ActionBarActivity {
    ListView list;
    NotificationAdapter adap;
    String notifId,notifTitle,notifLink;
    TextView nonot;
    notificationdb mDbHelper;
    Toolbar tool;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes back; other items fall through to the default handling.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificationact);
        tool= (Toolbar) findViewById(R.id.tool);
        setSupportActionBar(tool);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Notifications");
        nonot=(TextView)findViewById(R.id.textView3);

        try{
            list=(ListView)findViewById(R.id.listView);
            mDbHelper=new notificationdb(getApplicationContext());
            // The database is read only here, and it is closed after the cursor and before the
            // adapter is built.
            SQLiteDatabase db=mDbHelper.getReadableDatabase();
            String[] columns={"n_id","title","link"};
            // Ordering by _id DESC puts the most recently inserted rows first.
            Cursor c=db.query("feeds", columns, null, null, null, null, "_id DESC");
            ArrayList<NotifItem> ar=new ArrayList<>();
            while(c.moveToNext()){
                // Hidden on the first row, so an empty table leaves nonot showing over an empty
                // list.
                nonot.setVisibility(View.GONE);
                // n_id is read as an int and turned into a string, e.g. 12 becomes "12".
                notifId=""+c.getInt(c.getColumnIndex("n_id"));
                notifTitle=c.getString(c.getColumnIndex("title"));
                notifLink=c.getString(c.getColumnIndex("link"));
                Log.d("sss","id"+notifId);
                ar.add(new NotifItem(notifId,notifTitle,notifLink));
                Log.d("sss",notifId);
            }
            c.close();
            db.close();
            adap=new NotificationAdapter(getApplicationContext(),ar);
            list.setAdapter(adap);
        }catch(Exception e){
            // Any database failure is only printed, and the list is then left without an adapter.
            e.printStackTrace();
        }


    }
}
