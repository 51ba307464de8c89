/*
 * Holds one question record, with the doctor and department names, time and status, as public
 * string fields that the getters also return.
 */
package com.hospital.cloudfoyo.fhno.item;

public class Questionitem {
	/**
	 * Fields are public and non-final, so any code can change them directly and the getters then
	 * return the changed values.
	 */
	public String id;
	public String question;
	public String message;
	public String doctor_name;
	public String department_name;
	public String time;
	public String status;

	public Questionitem(String id, String question, String message,
			String doctor_name, String department_name, String time,
			String status) {
		this.id = id;
		this.time = time;
		this.question = question;
		this.message = message;
		this.doctor_name = doctor_name;
		this.department_name = department_name;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getTime() {
		return time;
	}

	public String getQuestion() {
		return question;
	}

	public String getMessage() {
		return message;
	}

	public String getDoctor_name() {
		return doctor_name;
	}

	public String getDepartment_name() {
		return department_name;
	}

	public String getStatus() {
		return status;
	}
}
