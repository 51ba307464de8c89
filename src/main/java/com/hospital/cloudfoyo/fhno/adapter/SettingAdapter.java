/*
 * Lists setting items as a name with a toggle and writes each toggle change to the visible column
 * of the matching category row in the SubCatDB database. Turning a toggle on updates the row at
 * once. Turning it off first asks in a full-width dialog: OK stores 0, while Cancel or Back puts
 * the toggle back on. Each click opens a new helper and writable database into the shared db and
 * sql fields, and the chosen branch closes them.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.db.SubCatDB;
import com.hospital.cloudfoyo.fhno.item.SettingItem;

import java.util.ArrayList;

public class SettingAdapter extends ArrayAdapter<SettingItem>  {
    private LayoutInflater inflater;
    private ArrayList<SettingItem> item;
    SubCatDB db;
    SQLiteDatabase sql;


    public SettingAdapter(Context context, ArrayList<SettingItem> item) {
        super(context, R.layout.settingitem, item);
        this.inflater = LayoutInflater.from(context);
        this.item = item;
    }
    /**
     * Draws the drawable stretched to the given size onto a new ARGB_8888 bitmap at 4 bytes per
     * pixel, so 100 by 100 takes 40,000 bytes. The bounds set on the drawable stay changed after
     * return.
     */
    public Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.settingitem, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.textView22);
            holder.toggle = (ToggleButton) view.findViewById(R.id.toggleButton);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.text.setText(item.get(position).getName());
        // The checked state comes from the item on each bind, since recycled rows keep their last
        // state.
        holder.toggle.setChecked(item.get(position).getSet());
        final ViewHolder finalHolder = holder;
        // A new listener replaces the old one on each bind, so a recycled toggle acts on the item
        // at its current position.
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("sss",finalHolder.toggle.isChecked()+"");
                Log.d("sss","Toggel");
                db = new SubCatDB(getContext());
                sql = db.getWritableDatabase();
                final ContentValues val = new ContentValues();
                // By the time onClick runs, the toggle has already flipped, so isChecked gives the
                // new state the user chose.
                if (finalHolder.toggle.isChecked()) {
                    val.put("visible", 1);
                    // Matches the category row whose n_id equals the item's id, which is placed
                    // directly in the where clause.
                    sql.update("category", val, "n_id=" + item.get(position).getId(), null);
                    Log.d("sss",item.get(position).getName()+finalHolder.toggle.isChecked());
                    sql.close();
                    db.close();
                }else{
                    // Nothing is written for the off state until OK is pressed, and the database
                    // stays open while the dialog waits.
                    final Dialog dialog = new Dialog(getContext());
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.confirmnotoff);
                    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    dialog.show();
                    // The window width is set to MATCH_PARENT through its attributes so the dialog
                    // spans the screen.
                    dialog.getWindow().setAttributes(layoutParams);

                    Button ok = (Button) dialog.findViewById(R.id.button6);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // val was created in the outer click and is filled here with 0 only
                            // when OK is pressed.
                            val.put("visible", 0);
                            sql.update("category", val, "n_id=" + item.get(position).getId(), null);
                            Log.d("sss",item.get(position).getName()+finalHolder.toggle.isChecked());
                            sql.close();
                            db.close();
                            dialog.dismiss();
                        }
                    });
                    final Button cancel = (Button) dialog.findViewById(R.id.button13);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel writes nothing and turns the toggle back on; setChecked does
                            // not fire the click listener, so no update runs.
                            finalHolder.toggle.setChecked(true);
                            sql.close();
                            db.close();
                            dialog.dismiss();


                        }
                    });
                    // Back closes the dialog as Cancel does
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            cancel.performClick();
                        }
                    });


                }

            }
        });

        return view;
    }

    /**
     * Views of one row, stored as the row view's tag.
     */
    private static class ViewHolder {
        ToggleButton toggle;
        TextView text;

    }
}
