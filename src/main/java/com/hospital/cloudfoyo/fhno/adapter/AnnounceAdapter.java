/*
 * Shows announcements in a list, one row per item with its title, date and description. Each of
 * the three values is parsed as HTML before display. Row views are cached in a ViewHolder stored
 * in the row's tag.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.item.AnnouncementItem;

import java.util.ArrayList;

public class AnnounceAdapter extends ArrayAdapter<AnnouncementItem> {
    private LayoutInflater inflater;
    private ArrayList<AnnouncementItem> item;
    public AnnounceAdapter(Context context, ArrayList<AnnouncementItem> item) {
        super(context, R.layout.announceitem, item);
        inflater = LayoutInflater.from(context);
        this.item=item;
    }

    private static class ViewHolder {
        TextView title;
        TextView dat;
        TextView desc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // A null convertView means a new row must be inflated and its three text views looked up;
        // a reused row supplies them from its tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.announceitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.dat=(TextView)view.findViewById(R.id.textView48);
            viewHolder.title=(TextView)view.findViewById(R.id.textView46);
            viewHolder.desc=(TextView)view.findViewById(R.id.textView47);
            view.setTag(viewHolder);

        } else
            viewHolder = (ViewHolder) view.getTag();

        // Html.fromHtml turns markup into styled text, so tags such as <b> show as formatting and
        // entities show as their characters; all three fields pass through it.
        viewHolder.title.setText( Html.fromHtml(item.get(position).getTitle()));
        viewHolder.dat.setText(Html.fromHtml(item.get(position).getDate()));
        viewHolder.desc.setText(Html.fromHtml(item.get(position).getDesc()));
        return view;
    }
}
