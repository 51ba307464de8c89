/*
 * Binds news items into a RecyclerView. Each card shows a date, a title and a body in an asset
 * font. The card background depends on the offer flag, and at most one of the audio, video or file
 * icons is shown, chosen by type. When the file URL names a .jpg or .png, the card shows an image
 * loaded through ImageLoaderLazy with its progress bar; otherwise both are hidden. Tapping a card
 * starts the OpenWeb activity with the item's link under the key "url".
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.OpenWeb;
import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.ImageLoaderLazy;
import com.hospital.cloudfoyo.fhno.item.Item;

import java.util.ArrayList;

public class NewsfeedAdapter extends RecyclerView.Adapter<NewsfeedAdapter.ListItemViewHolder> {
    private ArrayList<Item> items;
    private SparseBooleanArray selectedItems;
    Context c;
    ImageLoaderLazy imageloader;
    public NewsfeedAdapter(Context c,ArrayList<Item> modelData) {
        // The list is rejected here if null, so later reads of items need no check.
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.c=c;
        imageloader=new ImageLoaderLazy(c);
        items = modelData;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Looks up all card views once per holder; onBindViewHolder then sets their content and
     * visibility for each item.
     */
    public static final class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView text,title, date;
        ImageView im,audio,file,video;
        LinearLayout lin;
        ProgressBar bar;
        public ListItemViewHolder(View itemView) {
            super(itemView);
            date = (TextView)itemView.findViewById(R.id.name);
            text = (TextView)itemView.findViewById(R.id.text);
            title=(TextView)itemView.findViewById(R.id.title);
            im = (ImageView)itemView.findViewById(R.id.image);
            file = (ImageView)itemView.findViewById(R.id.file);
            audio = (ImageView)itemView.findViewById(R.id.music);
            video = (ImageView)itemView.findViewById(R.id.video);
            bar=(ProgressBar)itemView.findViewById(R.id.progressBar1);
            lin=(LinearLayout)itemView.findViewById(R.id.linearview);
        }
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.newsfeeditem, viewGroup, false);
        ListItemViewHolder lvi= new ListItemViewHolder(v);
        return lvi;
    }

    @Override
    public void onBindViewHolder( ListItemViewHolder viewHolder,int p) {
        final Item model = items.get(p);
        viewHolder.date.setText(model.getDate());
            // The font is loaded from assets on every bind.
            Typeface typeFace = Typeface.createFromAsset(c.getAssets(), "AnjaliOldLipi.ttf");
            viewHolder.text.setTypeface(typeFace);
            viewHolder.text.setText(model.getBody());
            // All three type icons are hidden first, and the type check below shows at most one
            // again; without this reset, a reused card would keep the icons of an earlier item.
            viewHolder.audio.setVisibility(View.GONE);
            viewHolder.video.setVisibility(View.GONE);
            viewHolder.file.setVisibility(View.GONE);
            viewHolder.title.setText(model.getTitle());
        // Only the exact string "1" gets the offer background; any other value, such as "true",
        // gets the fixed colour.
        if(model.getOffer().equals("1"))
        {viewHolder. lin.setBackgroundResource(R.drawable.offer);}
        else
        {viewHolder. lin.setBackgroundColor(0x50ededed);}

            viewHolder.lin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(c, OpenWeb.class);
                    // startActivity from a Context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK, and c may be such a context.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    browserIntent.putExtra("url", model.getLink());
                    c.startActivity(browserIntent);
                }
            });
            // An unknown type leaves all three icons hidden.
            if (model.getType().equals("audio"))
                viewHolder.audio.setVisibility(View.VISIBLE);
            else if (model.getType().equals("video"))
                viewHolder.video.setVisibility(View.VISIBLE);
            else if (model.getType().equals("file"))
                viewHolder.file.setVisibility(View.VISIBLE);
        // contains() matches anywhere in the URL, so "x.png?v=1" shows an image, while ".jpeg" or
        // ".PNG" hides it.
        if(model.getFile().contains(".jpg")||model.getFile().contains(".png")) {
            viewHolder.im.setVisibility(View.VISIBLE);
            viewHolder.bar.setVisibility(View.VISIBLE);
            Log.d("sss","sda"+model.getheight());
            imageloader.DisplayImage(model.getFile(), viewHolder.im, viewHolder.bar);
        }
        else
        {
            Log.d("sss","empty");
            // Both are hidden explicitly because a reused card may still show the image of an
            // earlier item.
            viewHolder.im.setVisibility(View.GONE);
            viewHolder.bar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Draws the drawable stretched to fill a new ARGB_8888 bitmap of the given size, 4 bytes per
     * pixel: 100×50 takes 20,000 bytes. A size of zero or less makes createBitmap throw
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
