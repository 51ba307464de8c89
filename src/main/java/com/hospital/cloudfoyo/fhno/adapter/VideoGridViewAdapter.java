/*
 * Shows video items in a recycled grid with lazily loaded thumbnails. A tap hands the item's url
 * to whatever app handles ACTION_VIEW for it, and shows a message instead when none does.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.ImageLoaderLazy;
import com.hospital.cloudfoyo.fhno.item.ImageItems;

import java.util.ArrayList;

/*
 * The videos grid: each cell shows a thumbnail and a title; a tap plays the video, whose url
 * videofragment keeps in the item's description.
 */
public class VideoGridViewAdapter extends ArrayAdapter<ImageItems> {
    private int layoutResourceId;
    private ArrayList<ImageItems> data;
    ImageLoaderLazy imageloader;

    public VideoGridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItems> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        imageloader = new ImageLoaderLazy(context);
    }

    static class ViewHolder {
        TextView title;
        ImageView image;
        ProgressBar bar;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            // Uses the gallery cell ids, so the layout passed in must contain them.
            holder.title = (TextView) row.findViewById(R.id.gallery_title);
            holder.image = (ImageView) row.findViewById(R.id.gallery_image);
            holder.bar = (ProgressBar) row.findViewById(R.id.gallery_progress);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final ImageItems item = data.get(position);
        holder.title.setText(item.getTitle());
        // Reset on every bind, because a recycled cell may have had its bar hidden by an earlier
        // load.
        holder.bar.setVisibility(View.VISIBLE);
        imageloader.DisplayImage(item.getThumburl(), holder.image, holder.bar);
        // Replaced on every bind so a recycled cell plays its current item.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The description is parsed as a URI. The system picks the app from its scheme
                    // and form, and may show a chooser.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getDesc()));
                    getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "No app to play this video", Toast.LENGTH_LONG).show();
                }
            }
        });
        return row;
    }
}
