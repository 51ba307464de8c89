package com.hospital.cloudfoyo.fhno.item;

public class CommentItem {
	String id;
	String name;
	String heading;
	String type;
	String message;
	String filename;
	String createdat;

	public CommentItem(String id, String comment, String type, String section,
			String filename, String name, String pageno) {
		this.id = id;
		this.name = comment;
		this.heading = pageno;
		this.type = type;
		this.message = section;
		this.filename = filename;
		this.createdat = name;
	}

	public String getPageNo() {
		return heading;
	}

	public String getId() {
		return id;
	}

	public String getComment() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getSection() {
		return message;
	}

	public String getFilename() {
		return filename;
	}

	public String getName() {
		return createdat;
	}
}
