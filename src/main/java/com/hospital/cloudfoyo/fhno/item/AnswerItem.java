/*
 * Holds one answer's id, name, type, message, filename, creation time and heading as given to the
 * constructor. There are no setters, and id has no getter, so it is read only from inside the
 * package.
 */
package com.hospital.cloudfoyo.fhno.item;

public class AnswerItem {
	String id;
	String name;
	String type;
	String message;
	String filename;
	String createdat;
	String heading;

	public AnswerItem(String id, String name, String type, String message,
			String filename, String createdat, String heading) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.message = message;
		this.filename = filename;
		this.createdat = createdat;
		this.heading = heading;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getFilename() {
		return filename;
	}

	public String getCreatedat() {
		return createdat;
	}

	public String getHeading() {
		return heading;
	}
}
