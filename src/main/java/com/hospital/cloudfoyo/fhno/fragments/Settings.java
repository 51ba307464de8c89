/*
 * Lists the non-default categories stored in the local "category" table, each with its visible
 * flag, through a SettingAdapter. All of it runs once in onViewCreated: the method queries rows
 * where def is 0 in _id order, turns each row into a SettingItem, and then closes the cursor and
 * the database.
 */
package com.hospital.cloudfoyo.fhno.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.adapter.SettingAdapter;
import com.hospital.cloudfoyo.fhno.db.SubCatDB;
import com.hospital.cloudfoyo.fhno.item.SettingItem;

import java.util.ArrayList;

public class Settings extends Fragment{
    ListView list;
    SettingAdapter adapter;
    ArrayList<SettingItem> ar;
    SQLiteDatabase sql;
    SubCatDB db;
    @Nullable @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.settings,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list=(ListView)view.findViewById(R.id.listView3);
        ar=new ArrayList<>();
        db=new SubCatDB(getActivity());
        sql=db.getReadableDatabase();
        // Selects only rows whose def column is 0, in ascending _id order, reading title, n_id,
        // visible and def.
        Cursor c=sql.query("category",new String[] {"title", "n_id", "visible", "def"},"def =0",null,null,null,"_id ASC");

       String title,categoryId;
        while (c.moveToNext()){
            title=c.getString(c.getColumnIndex("title"));
            categoryId=c.getString(c.getColumnIndex("n_id"));
            Integer in=c.getInt(c.getColumnIndex("visible"));
            Log.d("sss",title+categoryId+in+"Is_def"+c.getInt(c.getColumnIndex("def")));
            // A visible value of 0 maps to false; any other value, such as 1, maps to true.
            if(in==0) {
                ar.add(new SettingItem(categoryId, title,false));
            }
            else {
                ar.add(new SettingItem(categoryId,title,true));
            }
            // The adapter is rebuilt and set on every row, so after the last row the list shows
            // all of ar; when there are no rows, no adapter is set.
            adapter = new SettingAdapter(getActivity(), ar);
            list.setAdapter(adapter);
        }
        // Both the cursor and the database are closed after the loop, because every needed value
        // has already been copied into SettingItem objects.
        c.close();
        sql.close();

    }
}
