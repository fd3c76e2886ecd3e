/*
 * Plain JUnit tests, with no Android runner, for QueryExtra's query string and for the SAX
 * handlers that read the server's XML. The handlers are run on hand-written documents through the
 * JDK parser, which splits text at entity references. That split checks that names and values are
 * joined back whole.
 */
package com.dorsalin.fmdroid;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The query strings the record screen sends and the reading of the server's records. */
public class QueryRulesTest {

	@Test
	public void extrasCarrySkipSortScriptAndRepetitionCriteria() {
		QueryExtra extras = new QueryExtra();
		// The default asks for one record from the start of all records.
		assertEquals("&-skip=0&-max=1&-findall", extras.getExtras());

		// A sort field alone adds nothing. It is sent only once a direction is set, as the next
		// query shows.
		extras.setSortField("First Name");
		assertEquals("&-skip=0&-max=1&-findall", extras.getExtras());
		extras.setSortDirection(QueryExtra.DESCENDING);
		extras.setSkip(2);
		extras.setRecordID("7");
		extras.setScriptName("People_-_Close");
		// The empty first repetition is skipped and the second is sent as Phone(2), with the space
		// encoded as "+". The record id goes out as the script parameter, and any criterion turns
		// -findall into -find.
		extras.addSearchField("Phone", new LinkedList<String>(List.of("", "555 01")));
		assertEquals("&-skip=2&-sortfield.1=First+Name&-sortorder.1=descend&-script=People_-_Close&-script.param=7"
				+ "&-max=1&Phone(2)=555+01&-find", extras.getExtras());

		// Empty sort and script names drop those parts. Phone given again with only empty
		// repetitions sends no Phone criterion, yet the query stays a -find.
		extras.setSortField("");
		extras.setScriptName("");
		extras.addSearchField("Phone", new LinkedList<String>(List.of("", "")));
		assertEquals("&-skip=2&-max=1&-find", extras.getExtras());
	}

	/** Parsed by the JDK's own parser, which, like a phone's, hands text over in pieces at entity references. */
	private static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
		// Namespace-aware, so names are matched the same way whether or not the document declares
		// the result namespace; both forms are used below.
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		return handler;
	}

	/**
	 * Filled by String.format with a repetition count and a field name.
	 */
	private static final String FIELD = "<field-definition auto-enter=\"no\" four-digit-year=\"no\" global=\"no\" "
			+ "max-repeat=\"%d\" name=\"%s\" not-empty=\"no\" numeric-only=\"no\" result=\"text\" time-of-day=\"no\" type=\"normal\"/>";

	@Test
	public void recordHandlerKeepsTheMainRecordApartFromPortals() throws Exception {
		// One record holds a portal with its own field definition and record, id 99. The portal's
		// column, values and id must not leak into the main record's results.
		RecordHandler handler = parse(new RecordHandler(), "<fmresultset xmlns=\"http://www.filemaker.com/xml/fmresultset\">"
				+ "<error code=\"0\"/><datasource database=\"Contacts\" layout=\"People\" table=\"P\" total-count=\"9\"/>"
				+ "<metadata>" + String.format(FIELD, 2, "Phone") + "<relatedset-definition table=\"Notes\">"
				+ String.format(FIELD, 1, "Notes::Text") + "</relatedset-definition></metadata>"
				+ "<resultset count=\"4\"><record record-id=\"12\"><field name=\"Phone\"><data>1</data><data>2</data></field>"
				+ "<relatedset count=\"1\"><record record-id=\"99\"><field name=\"Notes::Text\"><data>x</data></field></record>"
				+ "</relatedset></record></resultset></fmresultset>");
		// Only Phone counts as a column, with its two values as one repetition list. The id is the
		// outer 12, the result count comes from the resultset, and the total count and layout come
		// from the datasource.
		assertEquals(1, handler.getColumns().size());
		assertEquals(2, handler.getColumns().get(0).getRepetitions().intValue());
		assertEquals(List.of(List.of("1", "2")), handler.getValues());
		assertEquals("12", handler.getRecordID());
		assertEquals(4, handler.getResultCount());
		assertEquals(9, handler.getTotalRecords().intValue());
		assertEquals("People", handler.getLayout());

		// The error code is read even from a document with no datasource or records.
		assertEquals(401, parse(new RecordHandler(), "<fmresultset><error code=\"401\"/></fmresultset>").getErrorCode());
	}

	@Test
	public void namesComeWholeAndLayoutStylesGoToTheFieldsTheyName() throws Exception {
		// "&amp;" splits "Tom & Jerry" into pieces at the parser. Both handlers give one whole
		// name per line, each ending in a newline.
		String names = "<fmresultset><resultset><record><field><data>Tom &amp; Jerry</data></field></record>"
				+ "<record><field><data>Sales</data></field></record></resultset></fmresultset>";
		assertEquals("Tom & Jerry\nSales\n", parse(new ExampleHandler(), names).getContent());
		assertEquals("Tom & Jerry\nSales\n", parse(new ScriptHandler(), names).getScriptList());

		// The columns are set before parsing; the handler writes each field's style and value-list
		// name into the column it names. Notes::Kind names no column and changes nothing.
		LinkedList<FMColumn> columns = new LinkedList<FMColumn>();
		for (String name : new String[] { "Name", "Status", "City" }) {
			columns.add(new FMColumn(false, false, false, 1, name, false, false, "text", false, "normal"));
		}
		LayoutFeaturesHandler layout = new LayoutFeaturesHandler();
		layout.setColumns(columns);
		parse(layout, "<FMPXMLLAYOUT><LAYOUT>\n <FIELD NAME=\"Name\"><STYLE TYPE=\"EDITTEXT\" VALUELIST=\"\"/></FIELD>\n"
				+ " <FIELD NAME=\"Notes::Kind\"><STYLE TYPE=\"POPUPMENU\" VALUELIST=\"Kinds\"/></FIELD>\n"
				+ " <FIELD NAME=\"Status\"><STYLE TYPE=\"RADIOBUTTONS\" VALUELIST=\"Statuses\"/></FIELD>\n"
				+ " <FIELD NAME=\"City\"><STYLE TYPE=\"POPUPLIST\" VALUELIST=\"\"/></FIELD>\n</LAYOUT><VALUELISTS>\n"
				+ " <VALUELIST NAME=\"Statuses\">\n  <VALUE DISPLAY=\"1 Open\">Open</VALUE>\n  <VALUE DISPLAY=\"2 R&amp;D\">R&amp;D</VALUE>\n"
				+ " </VALUELIST>\n</VALUELISTS></FMPXMLLAYOUT>");
		assertEquals("EDITTEXT", columns.get(0).getStyle());
		assertEquals("RADIOBUTTONS", columns.get(1).getStyle());
		assertEquals("Statuses", columns.get(1).getValueListName());
		assertEquals("POPUPLIST", columns.get(2).getStyle());
		// Store values come from the VALUE text and display values from the DISPLAY attribute,
		// each with its entity decoded.
		assertEquals(List.of("Open", "R&D"), List.of(layout.getValueListMap().get("Statuses").getStoreValues()));
		assertEquals(List.of("1 Open", "2 R&D"), List.of(layout.getValueListMap().get("Statuses").getValues()));
	}
}
