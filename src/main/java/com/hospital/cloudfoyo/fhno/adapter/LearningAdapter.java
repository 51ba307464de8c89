/*
 * Lists subscribed programs in reusable rows and passes every user action back to the host through
 * Afterclick. The adapter takes no action itself: it reports the tapped row's position, and the
 * host resolves it against the same list it supplied.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.item.LearnItem;

import java.util.ArrayList;

/*
 * The subscribed learning programs: a tap on a program's name opens it (openclick), its
 * unsubscribe button asks the host to confirm and unsubscribe (afterclicked).
 */
public class LearningAdapter extends ArrayAdapter<LearnItem> {
    /**
     * Callbacks the host implements. Both take a position in the list given to the constructor.
     */
    public interface Afterclick {
        void afterclicked(int position);

        void openclick(int position);
    }

    private Afterclick afterclick;
    private int resource;
    private ArrayList<LearnItem> item;

    /**
     * afterclick is held for the adapter's life and used on every tap, so it must not be null.
     */
    public LearningAdapter(Afterclick afterclick, Context context, int resource, ArrayList<LearnItem> item) {
        super(context, resource, item);
        this.afterclick = afterclick;
        this.resource = resource;
        this.item = item;
    }

    private static class ViewHolder {
        TextView name;
        Button unsubscribe;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // A null convertView means the row is new; otherwise its holder is taken from the tag.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.learn_name);
            viewHolder.unsubscribe = (Button) view.findViewById(R.id.learn_unsubscribe);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.name.setText(item.get(position).getName());
        // Both listeners are set again on every bind, so a recycled row reports its current
        // position rather than the one it was built for.
        viewHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                afterclick.openclick(position);
            }
        });
        viewHolder.unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                afterclick.afterclicked(position);
            }
        });
        return view;
    }
}
