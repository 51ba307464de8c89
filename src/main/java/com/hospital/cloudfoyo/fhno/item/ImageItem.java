/*
 * Serializable holder for one image's title, full-size url, thumbnail url and description, all set
 * by the constructor; only the title can change afterwards, through setTitle.
 */
package com.hospital.cloudfoyo.fhno.item;

import java.io.Serializable;

// Getters and Setters :-
public class ImageItem implements Serializable {
	/**
	 * Fixed serial version used when instances are serialized.
	 */
	private static final long serialVersionUID = 1L;
	private String title;
	private String description;
	private String imageurl;
	private String thumburl;

	public ImageItem(String id, String conp, String img, String thum, String desc) {
		this.imageurl = img;
		this.title = conp;
		this.thumburl=thum;
		this.description=desc;
	}

	public String getImageurl() {
		return imageurl;
	}
	public String getThumburl() {
		return thumburl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
