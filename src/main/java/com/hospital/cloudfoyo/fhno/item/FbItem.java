/*
 * Holds one feed entry's id, text, link, image url, date and size as strings, all set once in the
 * constructor and then only read through getters.
 */
package com.hospital.cloudfoyo.fhno.item;

public class FbItem {
	// Private Variables
	private String id;
	private String imageurl;
	private String date;
	/**
	 * Filled from the constructor's descr argument and returned by getDetails.
	 */
	private String details;
	private String link;
	private String price;
	private String width;
	private String height;

	/*************************************************************************************
	 * Constructor of FbItem
	 *****************************************************************************************/
	public FbItem(String id, String descr, String link, String imageurl, String date,
			String width, String height) {

		// The constructor takes descr second and link third but assigns fields in another order;
		// each assignment goes by name, so reordering these lines changes nothing.
		this.id = id;
		this.imageurl = imageurl;
		this.date = date;
		// Width and height stay strings here; no parsing or range check happens in this class.
		this.width = width;
		this.height = height;
		this.details = descr;
		this.link = link;
	}

	public String getwidth() {
		return width;
	}

	public String getheight() {
		return height;
	}

	/*************************************************************************************
	 * Getting Values
	 *****************************************************************************************/
	public String getDetails() {
		return this.details;
	}

	public String getimageurl() {
		return this.imageurl;
	}

	public String getPrice() {
		return this.price;
	}

	public String getId() {
		return this.id;
	}

	public String getLink() {
		return this.link;
	}

	public String getDate() {
		return this.date;
	}

}
