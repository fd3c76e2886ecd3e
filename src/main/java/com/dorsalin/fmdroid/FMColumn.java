/*
 * Holds the definition of one field: flags and strings set by the constructor, plus a style, a
 * value list name and a value list that are set only through setters. EditListAdapter reads the
 * type, result, style, name, repetition count, value list name and numericOnly flag to build the
 * edit widgets. The style and value list name stay null until their setters are called, and the
 * adapter calls equalsIgnoreCase on the style.
 */
package com.dorsalin.fmdroid;

public class FMColumn {
	
	boolean autoEnter;
	boolean fourDigitYear;
	boolean global;
	/**
	 * Read through getRepetitions; the adapter builds one widget per repetition and unboxes this
	 * value.
	 */
	Integer maxRepeat;
	String name;
	boolean notEmpty;
	boolean numericOnly;
	/**
	 * The adapter compares this to "container", "number", "date", "time", "timestamp" and "text".
	 */
	String result;
	boolean timeOfDay;
	/**
	 * The adapter checks this for "calculation", which makes the field read-only.
	 */
	String type;
	FMValueList valueList;
	String style; //for example popupmenu, popuplist, calendar, radiobuttons, checkbox, etc.
	/**
	 * The key the adapter uses to look up the value list in the layout's value list map.
	 */
	String valueListName;
	
	public FMValueList getValueList() {
		return valueList;
	}
	public void setValueList(FMValueList valueList) {
		this.valueList = valueList;
	}
	
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getValueListName() {
		return valueListName;
	}
	public void setValueListName(String valueListName) {
		this.valueListName = valueListName;
	}
	public FMColumn(boolean autoEnter, boolean fourDigitYear, boolean global, Integer maxRepeat, String name, boolean notEmpty, boolean numericOnly, String result, boolean timeOfDay, String type) {
		this.autoEnter = autoEnter;
		this.fourDigitYear = fourDigitYear;
		this.global = global;
		this.maxRepeat = maxRepeat;
		this.name = name;
		this.notEmpty = notEmpty;
		this.numericOnly = numericOnly;
		this.result = result;
		this.timeOfDay = timeOfDay;
		this.type = type;
	}
	public  boolean isAutoEnter() {
		return autoEnter;
	}
	public  void setAutoEnter(boolean autoEnter) {
		this.autoEnter = autoEnter;
	}
	public  boolean isFourDigitYear() {
		return fourDigitYear;
	}
	public  void setFourDigitYear(boolean fourDigitYear) {
		this.fourDigitYear = fourDigitYear;
	}
	public  boolean isGlobal() {
		return global;
	}
	public  void setGlobal(boolean global) {
		this.global = global;
	}
	/**
	 * The accessor for maxRepeat, under a different name.
	 */
	public Integer getRepetitions() {
		return maxRepeat;
	}
	public void setRepetitions(Integer maxRepeat) {
		this.maxRepeat = maxRepeat;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isNotEmpty() {
		return notEmpty;
	}
	public void setNotEmpty(boolean notEmpty) {
		this.notEmpty = notEmpty;
	}
	public boolean isNumericOnly() {
		return numericOnly;
	}
	public void setNumericOnly(boolean numericOnly) {
		this.numericOnly = numericOnly;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public boolean isTimeOfDay() {
		return timeOfDay;
	}
	public void setTimeOfDay(boolean timeOfDay) {
		this.timeOfDay = timeOfDay;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
}
