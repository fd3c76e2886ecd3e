package com.dorsalin.fmdroid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Walks field elements against the given columns in order, setting each column's style and value
 * list name. Value lists are collected by name.
 */
public class LayoutFeaturesHandler extends DefaultHandler {
	LinkedList<FMColumn> columns;
	Iterator<FMColumn> columnIterator;
	
	String elementName;
	
	FMColumn currentColumn;
	FMValueList currentValueList;
	String[] currentStoreValues;
	String[] currentDisplayValues;
	
	LinkedList<FMColumn> updatedColumns;
    StringBuffer buff = null;
    boolean recordStyle = true;
    String content;
    String error;
    
    LinkedList<String> storeValuesList;
    StringBuffer valueBuffer;
    LinkedList<String> displayValuesList;
    
    HashMap<String,FMValueList> valueListMap = new HashMap<String,FMValueList>();
		
	public LinkedList<FMColumn> getColumns() {
		return columns;
	}

	/**
	 * Must be called before parsing. startDocument takes the first column, so an empty list throws
	 * NoSuchElementException there.
	 */
	public void setColumns(LinkedList<FMColumn> columns) {
		this.columns = columns;
		columnIterator = columns.iterator();
	}

	@Override
        public void startDocument() throws SAXException {
			buff = new StringBuffer("");
        	currentColumn = columnIterator.next();
        }
        
        @Override
        public void endDocument() throws SAXException {
			// Document is over, put it all back together

			content = buff.toString();
        } 

        /** Gets be called on opening tags like:
         * <tag> 
         * Can provide attribute(s), when xml was like:
         * <tag attribute="attributeValue">*/
        @Override
        public void startElement(String namespaceURI, String localName, 
                                 String qName, Attributes atts) throws SAXException {
        		elementName = localName;
        		// The current column advances at the closing tag of the field that matched it, so
        		// fields that no column stands for (such as a portal's) are skipped.
        		if (elementName.equalsIgnoreCase("field")) {     
	        		// If this matches the field we're inspecting, start checking for style.  Otherwise skip
	        		if (currentColumn.getName().equalsIgnoreCase(atts.getValue("NAME"))) {
	        			recordStyle = true;
	        		} else {
	        			recordStyle = false;
	        		} 
        		} else if (elementName.equalsIgnoreCase("style") && recordStyle) {
        				currentColumn.setStyle(atts.getValue("TYPE"));
        				currentColumn.setValueListName(atts.getValue("VALUELIST"));
        		} else if (elementName.equalsIgnoreCase("valuelist")) {
        				currentValueList = new FMValueList(atts.getValue("NAME"));
        				displayValuesList = new LinkedList<String>();
        				storeValuesList = new LinkedList<String>();
        		} else if (elementName.equalsIgnoreCase("value")) {
        				// DISPLAY comes from the start tag and the store value from the element
        				// text, added at its closing tag, so the two lists stay in step.
        				displayValuesList.add(atts.getValue("DISPLAY"));
        				valueBuffer = new StringBuffer();
        		}
        }
        
        @Override
        // This catches errors and the actual values in the doc
        public void characters(char ch[], int start, int length) {
        	if (elementName.equalsIgnoreCase("error")) {
        		// Record the error text
        		error = new String(ch, start, length);
        	} else if (elementName.equalsIgnoreCase("value")) {
        			valueBuffer.append(ch, start, length);
        	}
	
        }
        
        @Override
        /** Gets be called on closing tags like:
         * </tag> */
        public void endElement(String namespaceURI, String localName, String qName) 
        throws SAXException {
        	if (localName.equalsIgnoreCase("valuelist")) {
        			// Store and display arrays are built from lists filled in step, so index i in
        			// both refers to one value.
        			currentValueList.setStoreValues(storeValuesList.toArray(new String[0]));
        			currentValueList.setValues(displayValuesList.toArray(new String[0]));
        			// A later value list with the same name replaces the earlier one in the map.
        			valueListMap.put(currentValueList.getName(), currentValueList);
        	} else if (localName.equalsIgnoreCase("value")) {
        			storeValuesList.add(valueBuffer.toString());
        	} else if (localName.equalsIgnoreCase("field")) {
        			// Move to new column once its field is done
        			if (recordStyle && columnIterator.hasNext()) {
        				currentColumn = columnIterator.next();
        			}
        	}
        } 
          	    
	    public String getContent() {
	    	return content;
	    }

	    public HashMap<String,FMValueList> getValueListMap() {
	    	return valueListMap;
		}
}
