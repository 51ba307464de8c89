package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;

import java.util.ArrayList;

public class SpinnerSignUpadapter extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> list;

    // constructor
    public SpinnerSignUpadapter(Context context, ArrayList<String> list) {
        super(context, R.layout.signupitem, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.signupitem, parent, false);
        TextView your_first_text_view = (TextView) rowView.findViewById(R.id.t1);
        your_first_text_view.setText(list.get(position));
        return rowView;
    }

    // It gets a View that displays the data at the specified position
    // in the data set. You can view a layout defined in a XML file
    // and programmatically populate the TextView object and return it to the Spinner.
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.signupitem, parent, false);
        TextView your_first_text_view = (TextView) rowView.findViewById(R.id.t1);

        if (position == 0) {
            your_first_text_view.setVisibility(View.GONE);
            rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }
        your_first_text_view.setText(list.get(position));

        return rowView;
    }
}
