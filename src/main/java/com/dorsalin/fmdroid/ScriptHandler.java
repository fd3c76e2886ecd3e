package com.dorsalin.fmdroid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the script list xml.
 * 
 * The text of each data element is collected on its own line into the script list.
 *
 */
public class ScriptHandler extends DefaultHandler {

	String scriptList;
	 int errorCode;
	 
	StringBuffer buff = null;
	Boolean buffering;
	
	public void startDocument() throws SAXException {
		buff = new StringBuffer("");
		buffering = false;
		errorCode = 0;
	}
	
	public void endDocument() throws SAXException {
		scriptList = buff.toString();

	}
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		//Get error codes if any starts with error
		if(localName.equals("error")){
			this.errorCode = Integer.parseInt(atts.getValue("code"));
		}
		if(localName.equals("data")) {
			
			buffering=true;
		 }
	}
	
	public void characters(char ch[], int start, int length) {
		
		
		if (buffering  ) {
			// One script name can come in several pieces; its newline is added in endElement.
			String value = String.valueOf(ch, start, length);
			buff.append(value);
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if(localName.equals("data")){
			buff.append('\n');
			buffering = false;
		}
		

	}	

	
	public String getScriptList(){
		return scriptList;
	}
	
	public int getErrorCode(){
		return this.errorCode;
	}

}
