/*
 * Lists notification titles in reusable rows. A tap on a row opens that notification's link in
 * OpenWeb as a new task.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.OpenWeb;
import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.item.NotifItem;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<NotifItem> {
    private LayoutInflater inflater;
    private ArrayList<NotifItem> item;

    /**
     * The row layout is fixed to notifitem, both for ArrayAdapter and for the inflation in
     * getView.
     */
    public NotificationAdapter(Context context, ArrayList<NotifItem> item) {
        super(context, R.layout.notifitem, item);
        inflater = LayoutInflater.from(context);
        this.item = item;
    }

    private static class ViewHolder {
        TextView title;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.notifitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.notif_title);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.title.setText(item.get(position).getTitle());
        // The listener is replaced on every bind so the click reads the link at the row's current
        // position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NotificationAct hands in the application context, hence a new task.
                Intent browserIntent = new Intent(getContext(), OpenWeb.class);
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A null or empty link still opens OpenWeb, which then loads nothing and hides its
                // bar.
                browserIntent.putExtra("url", item.get(position).getLink());
                getContext().startActivity(browserIntent);
            }
        });
        return view;
    }
}
