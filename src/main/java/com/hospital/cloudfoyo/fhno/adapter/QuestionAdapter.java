/*
 * Fills question rows with each item's question, message, doctor and department, plus a
 * posting-time label. The label compares the item's time string with the current clock. Entries up
 * to three days old show a short relative age such as "5h ago"; older entries show their date and
 * clock time.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.ImageLoaderLazy;
import com.hospital.cloudfoyo.fhno.item.Questionitem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class QuestionAdapter extends ArrayAdapter<Questionitem> {

    private final Context context;
    private final ArrayList<Questionitem> itemsArrayList;
    public static int selectedRow =-1;
    public ImageLoaderLazy imageLoaderLazy;
    FragmentManager fm;

    public QuestionAdapter(Context context, ArrayList<Questionitem> itemsArrayList, FragmentManager fm) {

        super(context, R.layout.questionitem, itemsArrayList);
        this.context = context;
        this.fm = fm;
        this.itemsArrayList = itemsArrayList;


    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Questionitem item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflator = LayoutInflater.from(getContext());
            // Inflated with a null parent, so the root layout parameters from the XML are not
            // resolved against the list.
            convertView = layoutInflator.inflate(R.layout.questionitem, null);
            holder = new ViewHolder();
            holder.question = (TextView) convertView.findViewById(R.id.question);
            holder.descr = (TextView) convertView.findViewById(R.id.descr);
            holder.doctor = (TextView) convertView.findViewById(R.id.doctor);
            holder.depart = (TextView) convertView.findViewById(R.id.depart);
            holder.time = (TextView) convertView.findViewById(R.id.textView8);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Text is set on every call because recycled rows still hold the previous item's values.
        holder.question.setText(itemsArrayList.get(position).getQuestion());
        holder.descr.setText(itemsArrayList.get(position).getMessage());
        holder.doctor.setText(itemsArrayList.get(position).getDoctor_name());
        holder.depart.setText(itemsArrayList.get(position).getDepartment_name());
        Log.d("sss",position+"");
        try {
            // The time string must match this pattern, and it is read in the device's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = sdf.parse(itemsArrayList.get(position).getTime());
            Date endDate = new Date();

            // Milliseconds from posting to now; the value is negative when the stored time is
            // ahead of the clock.
            long different = endDate.getTime() - startDate.getTime();
            SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat sdfss = new SimpleDateFormat("dd-MMM-yy");
            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;

            // Split into days, hours, minutes and seconds by repeated division and remainder; for
            // 2 days 5 hours 10 minutes the parts are 2, 5, 10 and 0.
            long elapsedDays = different / daysInMilli;
            different = different % daysInMilli;

            long elapsedHours = different / hoursInMilli;
            different = different % hoursInMilli;

            long elapsedMinutes = different / minutesInMilli;
            different = different % minutesInMilli;

            long elapsedSeconds = different / secondsInMilli;


            // Only the largest non-zero part is shown: 2 days 5 hours gives "2d\nago", and 5 hours
            // 40 minutes gives "5h\n ago".
            if (elapsedDays > 0) {
                if (elapsedDays <= 3) {
                    holder.time.setText(elapsedDays + "d" + "\nago");
                }
                else{
                    // Older than three days: a dd-MMM-yy date line over a 12-hour hh:mm a time
                    // line.
                    holder.time.setText(sdfss.format(startDate) + "\n" + sdfs.format(startDate));
                }
            } else if (elapsedHours > 0) {
                holder.time.setText("" + elapsedHours + "h" + "\n " + "ago");
            } else if (elapsedMinutes > 0) {
                holder.time.setText("" + elapsedMinutes + "m" + "\n " + "ago");

            } else if (elapsedSeconds < 0) {
                // Long division truncates toward zero, so a time up to a minute ahead gives zero
                // days, hours and minutes with negative seconds, and the label shows "0s".
                holder.time.setText("0s");

            } else {
                holder.time.setText("" + elapsedSeconds + "s" + "\n " + "ago");

            }

        }catch(ParseException e) {
            // When the time string cannot be parsed, the label keeps whatever text the row last
            // had.
            e.printStackTrace();
        }

        return convertView;


    }
    /**
     * Views of one row, stored as the row view's tag.
     */
    public static class ViewHolder {

        TextView question,descr,doctor,depart,time;


    }
}
