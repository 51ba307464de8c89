/*
 * Holds a notification's id, title and link; only title and link have getters.
 */
package com.hospital.cloudfoyo.fhno.item;

public class NotifItem {
	String id;
	String title;
	String link;

	public NotifItem(String id, String title, String link) {
		this.id = id;
		this.title = title;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}
}
