/*
 * Binds a list of articles to reusable page views for a flipping journal. getView inflates a page
 * once, caches its views in a ViewHolder tag, and refills them for each position. Photo loading
 * goes through ImageLoaderLazy, which hides the page's progress bar when the load ends.
 */
package com.hospital.cloudfoyo.fhno.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hospital.cloudfoyo.fhno.R;
import com.hospital.cloudfoyo.fhno.cache.ImageLoaderLazy;
import com.hospital.cloudfoyo.fhno.item.ArticleItem;

import java.util.ArrayList;

/*
 * The pages of a journal for the FlipView in JournalOpenArticle: one page per article with its
 * title, photo, body and page number.
 */
public class FlipAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<ArticleItem> items;
    /**
     * One loader per adapter, built from the same context as the inflater.
     */
    ImageLoaderLazy imageloader;

    public FlipAdapter(Context context, ArrayList<ArticleItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        imageloader = new ImageLoaderLazy(context);
    }

    /**
     * Caches the page's views on its tag so a recycled page skips findViewById.
     */
    private static class ViewHolder {
        TextView title, body, page;
        ImageView photo;
        ProgressBar bar;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it only stays meaningful while items is not reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // A null convertView means a new page is needed; otherwise the recycled page's tag holds
        // its views.
        if (view == null) {
            view = inflater.inflate(R.layout.flippage, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.flip_title);
            holder.photo = (ImageView) view.findViewById(R.id.flip_photo);
            holder.bar = (ProgressBar) view.findViewById(R.id.flip_progress);
            holder.body = (TextView) view.findViewById(R.id.flip_body);
            holder.page = (TextView) view.findViewById(R.id.flip_page);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ArticleItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // The body is parsed as HTML, so markup in the article text is rendered rather than shown
        // as tags.
        holder.body.setText(Html.fromHtml(item.getBody()));
        holder.page.setText("Page No : " + item.getPage());
        // Both branches set visibility, because a recycled page may come from an article with the
        // opposite case. A blank or whitespace-only photo hides the image and its bar.
        if (item.getPhoto() != null && !item.getPhoto().trim().isEmpty()) {
            holder.photo.setVisibility(View.VISIBLE);
            holder.bar.setVisibility(View.VISIBLE);
            imageloader.DisplayImage(item.getPhoto(), holder.photo, holder.bar);
        } else {
            holder.photo.setVisibility(View.GONE);
            holder.bar.setVisibility(View.GONE);
        }
        return view;
    }
}
