/*
 * Collects the text of every "data" element from a SAX parse into one newline-separated string,
 * which getContent returns after the document ends. startElement and endElement turn buffering on
 * and off around "data", and characters appends while it is on. startDocument must run first
 * because it creates the buffer.
 */
package com.dorsalin.fmdroid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LayoutHandler extends DefaultHandler {
        //===========================================================
        // Fields
        //===========================================================

        String content;
        StringBuffer buff = null;
        /**
         * True only between a "data" start tag and its end tag; tags nested inside leave it on, so
         * their text is kept too.
         */
        boolean buffering = false;
        
        //===========================================================
        // Methods
        //===========================================================
        
        @Override
        public void startDocument() throws SAXException {
			buff = new StringBuffer("");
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
        	if (localName.equals("data")) {
        		buffering = true;
        	}
        }
        
        @Override
        public void characters(char ch[], int start, int length) {	
        	if (buffering) {
        		buff.append(ch, start, length);
        		// A newline follows each chunk, not each element, so one element's text that the
        		// parser splits across calls spans several lines.
        		buff.append("\n");
        	}
        }
        
        @Override
        /** Gets be called on closing tags like:
         * </tag> */
        public void endElement(String namespaceURI, String localName, String qName) 
        throws SAXException {
        	
        	if (localName.equals("data")) {
        		buffering = false;
        	}
        } 
          	    
	    /**
	     * Null until endDocument runs; for example, "<data>a</data><data>b</data>" gives "a\nb\n".
	     */
	    public String getContent() {
	    	return content;
	    }
}
