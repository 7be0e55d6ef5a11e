/*
 * Holds a read-only id and name that Jackson maps through the fields, ignoring unknown keys, plus
 * one mutable flag.
 */
package com.cylatra.android.basenotifierapp.data;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A place category; itemSelected is the local selection in the category dialogs.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown=true)
public class Category {
	private int id;
	private String name;
	/**
	 * Kept out of JSON in both directions, so it is false after every parse.
	 */
	@JsonIgnore
	private boolean itemSelected;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isItemSelected() {
		return itemSelected;
	}

	public void setItemSelected(boolean itemSelected) {
		this.itemSelected = itemSelected;
	}
}
