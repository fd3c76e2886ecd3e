/*
 * Holds a table for on-screen display: a column list, a title and a grid of strings. Each is set
 * and returned as the same reference, with no copy or size check between columns and grid.
 */
package com.dorsalin.fmdroid;

import java.util.LinkedList;

public class FMTable {
	// Table is internal representation of table being shown on screen
	private LinkedList<FMColumn> columns;
	private String[][] data;
	private String title;
	
	public void setTitle(String newtitle)	{
		title = newtitle;
	}
	public String getTitle()	{
		return title;
	}
	public void setColumns(LinkedList<FMColumn> newColumns)	{
		columns = newColumns;
	}
	public LinkedList<FMColumn> getColumns()	{
		return columns;
	}
	public void setTable(String[][] newData)	{
		data = newData;
	}
	public String[][] getTable()	{
		return data;
	}
}
