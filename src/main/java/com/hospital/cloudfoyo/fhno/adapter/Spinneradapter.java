package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.item.SpinnerItem;

import java.util.ArrayList;

public class Spinneradapter extends ArrayAdapter<SpinnerItem> {
    private Context context;
    private ArrayList<SpinnerItem> list;


    // constructor
    public Spinneradapter(Context context, ArrayList<SpinnerItem> list) {
        super(context, R.layout.listview_row, list);
        this.context = context;
        this.list = new ArrayList<>();
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.listview_row, parent, false);
        TextView your_first_text_view = (TextView) rowView.findViewById(R.id.textView3);
        your_first_text_view.setText(list.get(position).getName());
        return rowView;
    }

    // It gets a View that displays the data at the specified position
    // in the data set. You can view a layout defined in a XML file
    // and programmatically populate the TextView object and return it to the Spinner.
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.listview_row, parent, false);
        TextView your_first_text_view = (TextView) rowView.findViewById(R.id.textView3);

        if (position == 0) {
            your_first_text_view.setVisibility(View.GONE);
        }
        your_first_text_view.setText(list.get(position).getName());

        return rowView;
    }
}
