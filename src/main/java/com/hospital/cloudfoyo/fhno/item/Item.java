/*
 * Holds one general content entry of ten string fields, filled once by the constructor and read
 * through getters. Every field except file is private; file is package-visible, so code in the
 * same package can read it directly as well as through getFile.
 */
package com.hospital.cloudfoyo.fhno.item;

public class Item {
	// Private Variables
	private String id;
	private String date;
	private String title;
	private String body;
	private String offer;
	private String type;
	private String height;
	private String category;
	String file;
	private String link;

	/*************************************************************************************
	 * Constructor of Item
	 *****************************************************************************************/
	public Item(String id, String category, String title, String body,
			String link, String date, String file, String type, String height, String offer) {

		// Parameters arrive as id, category, title, body, link, date, file, type, height, offer,
		// which differs from the assignment order here; callers must follow the parameter order,
		// since every argument is a String and a swap would still compile.
		this.id = id;
		this.date = date;
		this.offer = offer;
		this.type = type;
		this.height = height;
		this.category = category;
		this.title=title;
		this.body=body;
		this.file=file;
		this.link=link;

	}

	public String getOffer() {
		return offer;
	}

	public String getType() {
		return type;
	}

	public String getheight() {
		return height;
	}
	public String getTitle() {
		return title;
	}
	public String getFile() {
		return file;
	}
	/*************************************************************************************
	 * Getting Values
	 *****************************************************************************************/
	public String getCategory() {
		return this.category;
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

	public String getBody() {
		return this.body;
	}

}
