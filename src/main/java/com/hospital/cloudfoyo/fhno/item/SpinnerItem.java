/*
 * Pairs an id with a name, both set by the constructor and read back through getters.
 */
package com.hospital.cloudfoyo.fhno.item;

public class SpinnerItem {
	String id;
	String name;

	public SpinnerItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
