/*
 * Holds one setting as an id, a name and a Boolean flag that setSet can replace after
 * construction.
 */
package com.hospital.cloudfoyo.fhno.item;

public class SettingItem {
	String name;
	Boolean set;
	String id;

	public SettingItem(String id, String name, Boolean set) {
		this.name = name;
		this.set = set;
		this.id = id;
	}

	public void setSet(Boolean set) {
		this.set = set;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public Boolean getSet() {
		return set;
	}

}
