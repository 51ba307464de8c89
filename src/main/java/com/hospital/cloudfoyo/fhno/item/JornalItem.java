/*
 * Holds one journal entry's id, type, title, cover picture, category, target, pdf and comment
 * count as strings, set once in the constructor and read through getters.
 */
package com.hospital.cloudfoyo.fhno.item;

public class JornalItem {
	String id;
	String type;
	String title;
	String cover_pic;
	String category;
	String target;
	String pdf;
	/**
	 * The comment count is kept as a string, so callers must parse it before doing arithmetic; no
	 * check happens here.
	 */
	String comment_count;

	public JornalItem(String id, String type, String title, String cover_pic,
			String category, String target, String pdf, String comment_count) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.cover_pic = cover_pic;
		this.category = category;
		this.target = target;
		this.pdf = pdf;
		this.comment_count = comment_count;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getCover_pic() {
		return cover_pic;
	}

	public String getCategory() {
		return category;
	}

	public String getTarget() {
		return target;
	}

	public String getPdf() {
		return pdf;
	}

	public String getComment_count() {
		return comment_count;
	}
}
