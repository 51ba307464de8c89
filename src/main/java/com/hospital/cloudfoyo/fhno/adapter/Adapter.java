/*
 * Shows journal entries in a list, one row per item with its title, comment count and cover
 * picture. The picture is loaded through Picasso. Each row has two tap targets that act on the
 * item at that row's position. The comment button opens a CommentView dialog for the item's id.
 * The picture opens a PDF screen or an article screen, depending on the item's type. Row views are
 * kept in a Holder stored in the row's tag, so a reused row skips the view lookups.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.activity.JournalOpenArticle;
import com.hospital.cloudfoyo.fhno.activity.JournalOpenPdf1;
import com.hospital.cloudfoyo.fhno.fragments.CommentView;
import com.hospital.cloudfoyo.fhno.item.JornalItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Adapter extends ArrayAdapter<JornalItem> {
    /**
     * The same list passed to the superclass; getView reads every row's data from it by position.
     */
    ArrayList<JornalItem>ar;
    /**
     * Used only to show the comment dialog fragment from a row's button.
     */
    FragmentManager fragmentManager;

    public Adapter(Context context, ArrayList<JornalItem> ar,FragmentManager fragmentManager) {
        super(context, R.layout.journalitem, ar);
        this.ar=ar;
        this.fragmentManager=fragmentManager;
    }

    /**
     * Caches a row's child views so a reused row can be rebound without calling findViewById
     * again.
     */
    public static class Holder
    {
        TextView title,comment_count;
        ImageButton imageButton;
        ImageView imageView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // views are looked up once; otherwise the cached Holder comes from the tag.
        if(convertView==null)
        { convertView= LayoutInflater.from(getContext()).inflate(R.layout.journalitem,parent,false);
            holder=new Holder();
            holder.title=(TextView)convertView.findViewById(R.id.textView33);
            holder.imageView=(ImageView)convertView.findViewById(R.id.imageView19);
            holder.imageButton=(ImageButton)convertView.findViewById(R.id.imageButton4);
            holder.comment_count=(TextView)convertView.findViewById(R.id.textView53);
            convertView.setTag(holder);
        }
        else
            holder=(Holder)convertView.getTag();

        holder.title.setText(ar.get(position).getTitle());
        holder.comment_count.setText(ar.get(position).getComment_count());
        // Listeners are set again on every bind so that a reused row acts on its current position,
        // not on the one it was first built for.
        holder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentView f = new CommentView();
                Bundle b = new Bundle();
                // The dialog reads the item id from its arguments under the key "id".
                b.putString("id", ar.get(position).getId());
                f.setArguments(b);
                f.show(fragmentManager, "comment");
            }
        });
        // fit() waits for the view's measured size and scales to it; centerCrop() then fills that
        // size and crops the overflow, so covers of any aspect ratio give rows of equal size.
        Picasso.with(getContext()).load(ar.get(position).getCover_pic()).fit().centerCrop().into(holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The match is exact and case-sensitive: only "pdf" opens the PDF screen with id,
                // url and title, and any other value, such as "PDF", opens the article screen with
                // only id and title.
                if(ar.get(position).getType().equals("pdf"))
                {Intent sd = new Intent(getContext(), JournalOpenPdf1.class);
                    sd.putExtra("id", ar.get(position).getId());
                    sd.putExtra("url", ar.get(position).getPdf());
                    sd.putExtra("title", ar.get(position).getTitle());
                    getContext().startActivity(sd);}
                else {
                    Intent sd = new Intent(getContext(), JournalOpenArticle.class);
                    sd.putExtra("id", ar.get(position).getId());
                    sd.putExtra("title", ar.get(position).getTitle());
                    getContext().startActivity(sd);
                }
            }
        });
        return convertView;
    }
}
