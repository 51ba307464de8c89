/*
 * Lists stored notifications, newest first, by reading the feeds table of the notification
 * database into a ListView. The no-notifications label stays visible unless at least one row is
 * read. Any error while reading is only logged, and the list is then left without an adapter.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.adapter.NotificationAdapter;
import com.hospital.cloudfoyo.fhno.db.notificationdb;
import com.hospital.cloudfoyo.fhno.item.NotifItem;

import java.util.ArrayList;

public class notificationfragment extends Fragment {
	
	ListView list;
	String notifId,title,link;
	notificationdb mDbHelper;
	TextView nonot;
	NotificationAdapter adap;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){


        return inflater.inflate(R.layout.notification, container, false);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        

        nonot = (TextView) view.findViewById(R.id.textView3);
        
        try{
	    	list = (ListView) view.findViewById(R.id.listView);
	    	mDbHelper = new notificationdb(getActivity());
	    	SQLiteDatabase db = mDbHelper.getReadableDatabase();
	    	Cursor c = 
	    	db.query("feeds", new String[] {"n_id","title","link"}, null, null, null, null, "_id DESC");
	    	ArrayList<NotifItem> ar2 = new ArrayList<>();
	    	while(c.moveToNext()){
                // The label is hidden as soon as a row is read; with no rows it stays visible.
                nonot.setVisibility(View.GONE);
	    	notifId =""+c.getInt(c.getColumnIndex("n_id")) ;
	    	title =c.getString(c.getColumnIndex("title"));
	    	link =c.getString(c.getColumnIndex("link"));
	    	
	    	Log.d("sss", "id"+notifId);
	    	ar2.add(new NotifItem(notifId,title,link));
	    	Log.d("sss",notifId);
	    	}
	    	c.close();
	    	db.close();
	    	// A fresh list is built and given to a new adapter each time the view is created.
	    	adap = new NotificationAdapter(getActivity(),ar2);
	    	list.setAdapter(adap);
	    }catch(Exception s){s.printStackTrace();
	    }
        
    }
}
