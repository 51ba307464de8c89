/*
 * Holds one announcement's id, title, description and date as the strings parsed from the server,
 * with getters only.
 */
package com.hospital.cloudfoyo.fhno.item;

public class AnnouncementItem {
	String id;
	String title;
	String desc;
	String date;

	public AnnouncementItem(String id, String title, String desc, String date) {
		this.id = id;
		this.title = title;
		this.desc = desc;
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getDate() {
		return date;
	}
}
