/*
 * Pairs an id with a name; both are set once by the constructor.
 */
package com.hospital.cloudfoyo.fhno.item;

public class LearnItem {
	String id;
	String name;

	public LearnItem(String id, String name) {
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
