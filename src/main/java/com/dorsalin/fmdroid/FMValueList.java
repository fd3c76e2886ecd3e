/*
 * Names a value list that pairs shown values with stored values. The arrays are kept as passed,
 * and the one-argument constructor leaves both null until they are set.
 */
package com.dorsalin.fmdroid;

public class FMValueList {
	String name;
	String[] displayValues;
	String[] storeValues;

	public FMValueList(String newName) {
		name = newName;
	}

	public FMValueList(String newName, String[] newDisplayValues,
			String[] newStoreValues) {
		displayValues = newDisplayValues;
		storeValues = newStoreValues;
		name = newName;
	}

	public String[] getStoreValues() {
		return storeValues;
	}

	public void setStoreValues(String[] storeValues) {
		this.storeValues = storeValues;
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}

	/**
	 * Returns the display values, not the stored values.
	 */
	public String[] getValues() {
		// return values of the valuelist
		return displayValues;
	}

	public void setValues(String[] values) {
		// values are used as the values shown
		displayValues = values;
	}
}
