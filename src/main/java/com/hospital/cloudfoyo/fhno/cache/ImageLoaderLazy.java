package com.hospital.cloudfoyo.fhno.cache;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageLoaderLazy {
	private Context context;

	public ImageLoaderLazy(Context context) {
		this.context = context;
	}

	/*************************************************************************************
	 * Loads url into imageView through Picasso; the bar is hidden once the load ends,
	 * whether it succeeded or failed.
	 *****************************************************************************************/
	public void DisplayImage(String url, ImageView imageView, final ProgressBar bar) {
		if (url == null || url.trim().isEmpty()) {
			// Picasso rejects an empty path; a null one only clears the view.
			Picasso.with(context).load((String) null).into(imageView);
			hide(bar);
			return;
		}
		Picasso.with(context).load(url).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				hide(bar);
			}

			@Override
			public void onError() {
				hide(bar);
			}
		});
	}

	private static void hide(ProgressBar bar) {
		if (bar != null) {
			bar.setVisibility(View.GONE);
		}
	}
}
