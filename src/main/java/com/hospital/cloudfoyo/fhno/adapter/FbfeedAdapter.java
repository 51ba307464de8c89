/*
 * Binds feed posts into a RecyclerView. Each card shows the post text, parsed from HTML in an
 * asset font, and its date. Tapping a card opens the post's link with an ACTION_VIEW intent. When
 * the image URL names a .jpg or .png file, the card first shows a placeholder sized from the
 * item's width and height, then passes the URL to ImageLoaderLazy along with the card's progress
 * bar. Cards without such a URL hide both the image and the progress bar.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.ImageLoaderLazy;
import com.hospital.cloudfoyo.fhno.item.FbItem;

import java.util.ArrayList;

public class FbfeedAdapter extends RecyclerView.Adapter<FbfeedAdapter.ListItemViewHolder> {
    private ArrayList<FbItem> items;
    private SparseBooleanArray selectedItems;
    Context c;
    ImageLoaderLazy imageloader;
    public FbfeedAdapter(Context c,ArrayList<FbItem> modelData) {
        // The list is checked once here, so getItemCount and onBindViewHolder can read it without
        // a null check.
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.c=c;
        imageloader=new ImageLoaderLazy(c);
        items = modelData;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Looks up the card's child views once, when RecyclerView creates the holder.
     */
    public static final class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView text,date;
        ImageView image;
        ProgressBar bar;
        LinearLayout lin;
        public ListItemViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            image = (ImageView) view.findViewById(R.id.image);
            lin=(LinearLayout) view.findViewById(R.id.linearview);
            date=(TextView)view.findViewById(R.id.name);
            bar=(ProgressBar)view.findViewById(R.id.progressBar1);
        }
    }

    @Override
    public FbfeedAdapter.ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fbfeeditem, viewGroup, false);
        ListItemViewHolder lvi= new ListItemViewHolder(v);
        return lvi;
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, final int position) {
        final FbItem item = items.get(position);
        // The font is loaded from assets on every bind.
        Typeface typeFace = Typeface.createFromAsset(c.getAssets(), "AnjaliOldLipi.ttf");
        holder.text.setTypeface(typeFace);
        holder.text.setText(Html.fromHtml(item.getDetails()));
        holder. date.setText(item.getDate());
        holder.lin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with the parsed link lets the system pick an app for it, for example
                // a browser for an http link.
                i.setData(Uri.parse(item.getLink()));
                v.getContext().startActivity(i);
            }
        });
        // contains() matches anywhere in the URL, so "a.jpg?w=2" shows an image, while ".jpeg" or
        // ".JPG" does not.
        if(item.getimageurl().contains(".jpg")||item.getimageurl().contains(".png")) {
            holder.image.setVisibility(View.VISIBLE);
            holder.bar.setVisibility(View.VISIBLE);
            Log.d("sss","sda"+item.getheight());
            try {
               // The placeholder is the boxx drawable stretched to the item's size; width "640"
               // and height "480" give a 640×480 bitmap. A non-numeric value throws
               // NumberFormatException inside the try, so the placeholder is skipped but the image
               // is still requested.
               Bitmap icon=convertToBitmap(c.getResources().getDrawable(R.drawable.boxx), Integer.parseInt(item.getwidth()), Integer.parseInt(item.getheight()));
                Log.d("sss","icon"+icon.getWidth()+icon.getHeight());
                holder.image.setImageBitmap(icon);
            }
            catch (Exception e)
            {}
            imageloader.DisplayImage(item.getimageurl(), holder.image, holder.bar);
        }
        else
        {
            Log.d("sss","empty");
            // Both are hidden explicitly because a reused holder may still show the image and bar
            // of an earlier post.
            holder.image.setVisibility(View.GONE);
            holder.bar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Draws the drawable stretched to fill a new ARGB_8888 bitmap, which takes 4 bytes per pixel:
     * 640×480 needs 1,228,800 bytes. A width or height of zero or less makes createBitmap throw
     * IllegalArgumentException.
     */
    public Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }
}
