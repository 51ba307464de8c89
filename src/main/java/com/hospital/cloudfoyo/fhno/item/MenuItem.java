/*
 * Represents one menu entry with an id, a name and three Boolean flags; only visibility can change
 * after construction, through setVisible.
 */
package com.hospital.cloudfoyo.fhno.item;

public class MenuItem {
	String name;
	Boolean visible;
	Boolean maincat;
	Boolean cat;
	String id;

	/**
	 * Takes cat before maincat; any flag may be null because the flags are boxed.
	 */
	public MenuItem(String id, String name, Boolean visible, Boolean cat,
			Boolean maincat) {
		this.name = name;
		this.visible = visible;
		this.cat = cat;
		this.id = id;
		this.maincat = maincat;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Boolean getVisible() {
		return visible;
	}

	public Boolean getCat() {
		return cat;
	}

	public Boolean getMaincat() {
		return maincat;
	}

	public void setVisible(Boolean vis) {
		visible = vis;
	}
}
