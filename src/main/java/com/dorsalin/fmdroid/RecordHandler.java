package com.dorsalin.fmdroid;

import java.util.ArrayList;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the record xml coming from the web and populates the column .
 *
 */
public class RecordHandler extends DefaultHandler {

	StringBuffer valueBuffer;
	private Integer totalRecords;
	private String database;
	private String retrievedLayout;
	private String layout;
	private String table;
	// parsing flags
	private boolean recordFieldDataValue = false;
	private boolean isPortal = false;
	@SuppressWarnings("unused")
	private boolean firstRecord = true;
	private  String recordID;
	private LinkedList<FMColumn> mainColumns = new LinkedList<FMColumn>();
	private LinkedList<String> listOfDataValues;
	private ArrayList<LinkedList<String>> mainValues = new ArrayList<LinkedList<String>>();
	private int resultCount = 0;
	private int errorCode=0;


	public String getDatabase() {

	return database;
	}
	
	/**
	 * Returns the layout currently in the XML document requested by Filemaker.
	 * @return layout name
	 */
	public String getLayout() {

		return layout;
	}

	/**
	 * Returns base table name for this record
	 * @return table name
	 */
	public String getTable() {

		return table;
	}

	/**
	 * Returns the total-count reported by the datasource
	 * @return integer with number of records
	 */
	public Integer getTotalRecords() {

		return totalRecords;

	}

	@Override
	public void startDocument() throws SAXException {}
	@Override
	public void endDocument() throws SAXException {}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		//Get error codes if any starts with error
		if(localName.equals("error")){
			this.errorCode = Integer.parseInt(atts.getValue("code"));
		}
		else if(localName.equals("datasource")){
			retrievedLayout = atts.getValue("layout");
			totalRecords = Integer.parseInt(atts.getValue("total-count"));
			database = atts.getValue("database");
			layout = atts.getValue("layout");
			table = atts.getValue("table");
		}
		if(localName.equals("metadata")){
			isPortal = false;
            mainColumns = new LinkedList<FMColumn>();
		}
		if(localName.equals("relatedset-definition")){
			isPortal = true;
		}
		if(localName.equals("relatedset")){
			isPortal = true;
		}
		//parsing main base table columns
		if(localName.equals("field-definition") &&(!isPortal) ){
			FMColumn field = new FMColumn(
					yesNoToBool(atts.getValue("auto-enter")),
					yesNoToBool(atts.getValue("four-digit-year")),
					yesNoToBool(atts.getValue("global")),
					Integer.parseInt(atts.getValue("max-repeat")),
					atts.getValue("name"),
					yesNoToBool(atts.getValue("not-empty")),
					yesNoToBool(atts.getValue("numeric-only")),
					atts.getValue("result"),
					yesNoToBool(atts.getValue("time-of-day")),
					atts.getValue("type")
			);
			mainColumns.add(field);
		}
		
		if(localName.equals("resultset")){
			
			isPortal = false;
			
			this.resultCount=Integer.valueOf(atts.getValue("count"));
		}
		if(localName.equals("record")&&(!isPortal)){
			this.recordID = atts.getValue("record-id");
		}
		
		if(localName.equals("field")){
			 listOfDataValues = new LinkedList<String>();
		}
		
		 if(localName.equals("data")) {
			 valueBuffer = new StringBuffer();
			 if(!isPortal)
				 recordFieldDataValue=true;
		 }
	}

	/**
	 * getCharacters
	 * 
	 * @param ch
	 *              The character returned
	 * @param start
	 *              The start position in the character array
	 * @param length
	 *              The number of characters to use from the character array
	 * 
	 */

	public void characters(char ch[], int start, int length) {
		
		
		if (recordFieldDataValue) {
			String value = String.valueOf(ch, start, length);
			valueBuffer.append(value);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if(localName.equals("field") && (!isPortal)){
			mainValues.add(listOfDataValues);
		}
		if (localName.equals("data")) {
			
			String value = valueBuffer.toString();
			listOfDataValues.add(value);
			recordFieldDataValue = false;
			
		}
		if(localName.equals("relatedset-definition")){
			isPortal=false;
		}
		if(localName.equals("relatedset")){
			isPortal=false;
		}
	}
	
	
	/**
	 * Returns a LinkedList of columns for this database.
	 * 
	 * @return LinkedList of columns
	 */
	public LinkedList<FMColumn> getColumns(){
		return mainColumns;
	}
	/**
	 * Returns a ArrayList of LinkedLists of values from the databse.
	 * Each LinkedList contains as many Strings as there are separate responses (for fields that have multiple responses for instance).
	 * The ArrayList contains as many LinkedLists as there are fields in the database
	 * 
	 * @return  ArrayList<LinkedList<String>)
	 */
	public ArrayList<LinkedList<String>> getValues(){
		return mainValues;
	}

	/**
	 * Number of records in the result set
	 * 
	 * @return int of total search results.
	 */
	public int getResultCount(){
		return resultCount;
	}
	
	/**
	 * FileMaker unique number for this record.
	 * 
	 * @return FileMaker unique record ID number of the current record on the screen
	 */
	public String getRecordID(){
			return recordID;
	}

	
	/**
	 * 	Get error code from the FileMaker XML
	 * 
	 * @return int error code.  0 means no errors
	 */
	public int getErrorCode(){
		return errorCode;
	}
	/**
	 * Tells which layout was retrieved
	 * 
	 * @return String of layout name of the currently retrieved XML document.
	 */
	public String getRetrievedLayout(){
		return retrievedLayout;
	}
	
	/**
	 * Returns a boolean if passed in String was a FileMaker yes for the column property.
	 * 
	 * @param s String to convert
	 * @return  Boolean
	 */
	private boolean yesNoToBool(String s){
		if(s!=null)
			return s.equalsIgnoreCase("yes");
		else
		return false;
	}

}
