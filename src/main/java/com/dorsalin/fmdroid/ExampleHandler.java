/*
 * A SAX handler that collects the text of every element whose local name is "data", one element
 * per line, into a single string that getContent returns once the document ends. Text outside
 * "data" elements is dropped. For example, two elements holding "a" and "b" give "a\nb\n".
 */
package com.dorsalin.fmdroid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExampleHandler extends DefaultHandler {

       // ===========================================================
        // Fields
        // ===========================================================

        String content;
        StringBuffer buff = null;
        boolean buffering = false;
        String errorMessage = null;
       
        @Override
        public void startDocument() throws SAXException {
                // A new buffer for each document, so text from an earlier parse is not carried
                // over.
                this.buff = new StringBuffer("");
        }

        @Override
        public void endDocument() throws SAXException { 
                // content stays null until the parse reaches the end of the document.
                this.content = this.buff.toString();
        }
       
        @Override
        public void startElement(String namespaceURI, String localName,
                        String qName, Attributes atts) throws SAXException {
                if (localName.equals("data")) {
                       this.buffering = true;
                } 
       
       
        }

        @Override
        public void characters(char[] ch, int start, int length) {

                if(this.buffering){
                        // SAX can deliver one text node in several characters calls; the newline
                        // follows the whole element, in endElement.
                        this.buff.append(ch, start, length);
                }

               
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName)
                        throws SAXException {

                if (localName.equals("data")) {
                       // The newline ends each element, so an empty element still adds one line.
                       this.buff.append("\n");
                       this.buffering = false;
                }
               
               
        }

       

        /**
         * null when called before any document has finished parsing.
         */
        public String getContent() {
                return this.content;
        }
       
       
       
}
