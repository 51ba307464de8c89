/*
 * Carries one comment record as seven strings, filled by the constructor and exposed through
 * read-only getters.
 */
package com.hospital.cloudfoyo.fhno.item;

public class CommentItem {
	String id;
	String comment;
	String pageNo;
	String type;
	String section;
	String filename;
	String name;

	/**
	 * The page number comes as the last argument even though its field is listed third, so callers
	 * must pass it after name or the values end up swapped.
	 */
	public CommentItem(String id, String comment, String type, String section,
			String filename, String name, String pageno) {
		this.id = id;
		this.comment = comment;
		this.pageNo = pageno;
		this.type = type;
		this.section = section;
		this.filename = filename;
		this.name = name;
	}

	public String getPageNo() {
		return pageNo;
	}

	public String getId() {
		return id;
	}

	public String getComment() {
		return comment;
	}

	public String getType() {
		return type;
	}

	public String getSection() {
		return section;
	}

	public String getFilename() {
		return filename;
	}

	public String getName() {
		return name;
	}
}
