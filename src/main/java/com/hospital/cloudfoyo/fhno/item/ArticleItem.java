/*
 * Holds one article's fields as strings, set once through the constructor and read back through
 * getters; no method of the class changes them afterwards.
 */
package com.hospital.cloudfoyo.fhno.item;

public class ArticleItem {
	String id;
	String journalid;
	String title;
	String photo;
	String body;
	String page;

	/**
	 * Arguments are stored in the order given, so callers must pass the journal id second and the
	 * page last.
	 */
	public ArticleItem(String id, String journalid, String title,
			String photo, String body, String page) {
		this.id = id;
		this.journalid = journalid;
		this.title = title;
		this.photo = photo;
		this.body = body;
		this.page = page;
	}

	public String getPage() {
		return page;
	}

	public String getId() {
		return id;
	}

	public String getJournalid() {
		return journalid;
	}

	public String getTitle() {
		return title;
	}

	public String getPhoto() {
		return photo;
	}

	public String getBody() {
		return body;
	}
}
