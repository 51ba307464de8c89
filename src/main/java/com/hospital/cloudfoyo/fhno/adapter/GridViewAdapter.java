/*
 * Shows gallery items in a recycled grid, reusing cell views through a ViewHolder tag. Each cell
 * starts its thumbnail load through ImageLoaderLazy, which hides the cell's bar when the load
 * ends. A tap builds a new full-width dialog for the item's full image.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.ImageLoaderLazy;
import com.hospital.cloudfoyo.fhno.item.ImageItem;

import java.util.ArrayList;

/*
 * The gallery grid: each cell shows an image's thumbnail and title; a tap shows the full image
 * (the item's image url) in a dialog, which a tap on the image closes.
 */
public class GridViewAdapter extends ArrayAdapter<ImageItem> {
    private int layoutResourceId;
    /**
     * The same list that ArrayAdapter holds; positions index into it directly.
     */
    private ArrayList<ImageItem> data;
    ImageLoaderLazy imageloader;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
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
            holder.title = (TextView) row.findViewById(R.id.gallery_title);
            holder.image = (ImageView) row.findViewById(R.id.gallery_image);
            holder.bar = (ProgressBar) row.findViewById(R.id.gallery_progress);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final ImageItem item = data.get(position);
        holder.title.setText(item.getTitle());
        // The bar is reset to visible on every bind, because a recycled cell may have had it
        // hidden by an earlier load.
        holder.bar.setVisibility(View.VISIBLE);
        imageloader.DisplayImage(item.getThumburl(), holder.image, holder.bar);
        // The listener is replaced on every bind, so a recycled cell opens its current item, not
        // the one it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFull(item);
            }
        });
        return row;
    }

    /**
     * A new dialog is built on each tap. Tapping the image dismisses it; the title does not.
     */
    void showFull(ImageItem item) {
        final Dialog dialog = new Dialog(getContext());
        // Window features must be requested before setContentView, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.galleryfull);
        TextView title = (TextView) dialog.findViewById(R.id.galleryfull_title);
        ImageView image = (ImageView) dialog.findViewById(R.id.galleryfull_image);
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.galleryfull_progress);
        title.setText(item.getTitle());
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The width is applied after show(), once the dialog window is up, so it takes the full
        // screen width.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
        // The full image loads after the dialog is visible, with the dialog's own bar as its
        // progress indicator.
        imageloader.DisplayImage(item.getImageurl(), image, bar);
    }
}
