/*
 * Shows menu entries in a list, where each row has an optional icon and a name. Main-category rows
 * show the icon, and category rows are indented and drawn in normal weight. Other rows are drawn
 * in bold. A row whose visible flag is off hides its text. Views are cached in a ViewHolder stored
 * in the row's tag.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.item.MenuItem;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MenuItem> {
    private LayoutInflater inflater;

    private ArrayList<MenuItem> item;
    public MenuAdapter(Context context,  ArrayList<MenuItem> item) {
        super(context, R.layout.list_blacktext, item);
        inflater = LayoutInflater.from(context);
        this.item=item;
    }

    private static class ViewHolder {
        TextView text;
        ImageView im;
    }

    /**
     * Draws the drawable stretched to fill a new ARGB_8888 bitmap of the given size, 4 bytes per
     * pixel; a size of zero or less makes createBitmap throw.
     */
    public Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder viewHolder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_blacktext, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.text=(TextView)view.findViewById(R.id.list_content);
            viewHolder.im=(ImageView)view.findViewById(R.id.imageView11);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        // Each flag sets visibility in both branches, because a reused row keeps the state of the
        // entry it showed before.
        if(item.get(position).getMaincat())
        {viewHolder.im.setVisibility(View.VISIBLE);}
        else
        {viewHolder.im.setVisibility(View.GONE);}
        if(item.get(position).getCat())
        {
            // Category rows are indented with five leading spaces instead of a layout margin, so
            // the indent depends on the text's font width.
            viewHolder.text.setText("     "+item.get(position).getName());
            viewHolder.text.setTypeface(null, Typeface.NORMAL);
        }
        else
        {
            viewHolder.text.setText(item.get(position).getName() );
            viewHolder.text.setTypeface(null, Typeface.BOLD);
        }
        // Only the text view is hidden; the row itself is still returned, and its icon still
        // follows the main-category flag.
        if(!item.get(position).getVisible())
        { viewHolder.text.setVisibility(View.GONE);}
        else
        { viewHolder.text.setVisibility(View.VISIBLE);}

        return view;
    }
}
