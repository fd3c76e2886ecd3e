/*
 * Part of the FileMaker Server stand-in in stubs/ (the real server can't be had here); not part of
 * the app. The stand-in's data: databases with accounts, value lists, one table each, layouts and
 * scripts, loaded from a seed file (stubs/seed.xml), and the find, sort and edit rules the server
 * applies to them.
 */
package fmserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SeedData {

	/** A query the data can't answer; code is the FileMaker error number sent back. */
	public static class FmError extends Exception {
		final int code;

		FmError(int code) {
			super("FileMaker error " + code);
			this.code = code;
		}
	}

	public static class Field {
		String name, type, result, style, valueList;
		int repeat;
		boolean numericOnly;
		String[] concat;
	}

	public static class Record {
		int id;
		final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		/** Repetition n (1-based) of a stored field, "" when unset. */
		String get(String field, int n) {
			List<String> reps = values.get(field);
			return reps == null || reps.size() < n ? "" : reps.get(n - 1);
		}

		void set(String field, int n, String value) {
			List<String> reps = values.get(field);
			if (reps == null) {
				values.put(field, reps = new ArrayList<String>());
			}
			while (reps.size() < n) {
				reps.add("");
			}
			reps.set(n - 1, value.replace("\r\n", "\n").replace('\r', '\n'));
		}
	}

	public static class Table {
		String name;
		final Map<String, Field> fields = new LinkedHashMap<String, Field>();
		final List<Record> records = new ArrayList<Record>();
		int lastId;

		Record find(String recid) throws FmError {
			for (Record r : records) {
				if (String.valueOf(r.id).equals(recid)) {
					return r;
				}
			}
			throw new FmError(101);
		}

		Field field(String name) throws FmError {
			Field f = fields.get(name);
			if (f == null) {
				throw new FmError(102);
			}
			return f;
		}

		/** The value shown for repetition n; a calculation joins the first values of its fields. */
		String value(Record r, Field f, int n) {
			if (f.concat == null) {
				return r.get(f.name, n);
			}
			if (n > 1) {
				return "";
			}
			StringBuilder b = new StringBuilder();
			for (String part : f.concat) {
				String v = r.get(part, 1);
				if (v.length() > 0) {
					b.append(b.length() > 0 ? " " : "").append(v);
				}
			}
			return b.toString();
		}

		Record create() {
			Record r = new Record();
			r.id = ++lastId;
			records.add(r);
			return r;
		}

		/** Sets "field" or "field(n)" to value, refusing calculations and unknown fields. */
		void assign(Record r, String key, String value) throws FmError {
			int n = repetition(key);
			Field f = field(baseName(key));
			if (f.concat != null || n > f.repeat) {
				throw new FmError(201);
			}
			r.set(f.name, n, "date".equals(f.result) ? date(value) : value);
		}

		/**
		 * Records matching every criterion. A criterion on "field" matches any repetition, on
		 * "field(n)" only that one; a value matches when it equals the criterion or one of its
		 * words starts with it, ignoring case.
		 */
		List<Record> find(Map<String, String> criteria) throws FmError {
			if (criteria.isEmpty()) {
				throw new FmError(400);
			}
			List<Record> found = new ArrayList<Record>();
			for (Record r : records) {
				boolean all = true;
				for (Map.Entry<String, String> c : criteria.entrySet()) {
					Field f = field(baseName(c.getKey()));
					boolean any = false;
					int from = c.getKey().endsWith(")") ? repetition(c.getKey()) : 1;
					int to = c.getKey().endsWith(")") ? from : f.repeat;
					String criterion = "date".equals(f.result) ? date(c.getValue()) : c.getValue();
					for (int n = from; n <= to && !any; n++) {
						any = matches(value(r, f, n), criterion);
					}
					all &= any;
				}
				if (all) {
					found.add(r);
				}
			}
			if (found.isEmpty()) {
				throw new FmError(401);
			}
			return found;
		}

		void sort(List<Record> found, String fieldName, boolean descending) throws FmError {
			final Field f = field(fieldName);
			Comparator<Record> order = new Comparator<Record>() {
				public int compare(Record a, Record b) {
					return sortKey(value(a, f, 1), f.result).compareTo(sortKey(value(b, f, 1), f.result));
				}
			};
			found.sort(descending ? order.reversed() : order);
		}
	}

	public static class Layout {
		String name;
		Table table;
		final List<Field> fields = new ArrayList<Field>();
	}

	public static class Database {
		String name;
		final Map<String, String> accounts = new LinkedHashMap<String, String>();
		final Map<String, String[][]> valueLists = new LinkedHashMap<String, String[][]>();
		final Map<String, Table> tables = new LinkedHashMap<String, Table>();
		final Map<String, Layout> layouts = new LinkedHashMap<String, Layout>();
		final Map<String, String[]> scripts = new LinkedHashMap<String, String[]>();

		Layout layout(String name) throws FmError {
			Layout l = layouts.get(name);
			if (l == null) {
				throw new FmError(105);
			}
			return l;
		}

		/** Runs a script, which sets one field of the record whose id is its parameter. */
		void runScript(String script, Table table, String recid) throws FmError {
			String[] step = scripts.get(script);
			if (step == null) {
				throw new FmError(104);
			}
			// Unlike a FileMaker script, which runs whatever steps it holds and reads its
			// parameter only when a step asks for it, this one always takes the parameter as a
			// record id of the layout's table (error 101 when none matches) and always sets the
			// single field step[0] to step[1].
			table.assign(table.find(recid), step[0], step[1]);
		}
	}

	boolean listRequiresAuth;
	final Map<String, Database> databases = new LinkedHashMap<String, Database>();

	static int repetition(String key) {
		int open = key.indexOf('(');
		return open < 0 ? 1 : Integer.parseInt(key.substring(open + 1, key.length() - 1));
	}

	static String baseName(String key) {
		int open = key.indexOf('(');
		return open < 0 ? key : key.substring(0, open);
	}

	static boolean matches(String value, String criterion) {
		String v = value.toLowerCase(Locale.ROOT), c = criterion.toLowerCase(Locale.ROOT);
		if (v.equals(c)) {
			return true;
		}
		for (String word : v.split("[\\s,;.:!?]+")) {
			if (word.startsWith(c)) {
				return true;
			}
		}
		return false;
	}

	/** M/d/yy or M/d/yyyy as MM/dd/yyyy, two-digit years below 30 in this century; other text as it is. */
	static String date(String value) {
		Matcher m = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{2}|\\d{4})").matcher(value.trim());
		if (!m.matches()) {
			return value;
		}
		int year = Integer.parseInt(m.group(3));
		if (m.group(3).length() == 2) {
			year += year < 30 ? 2000 : 1900;
		}
		return String.format(Locale.ROOT, "%02d/%02d/%04d", Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), year);
	}

	/** Numbers sort by value and MM/dd/yyyy dates by day; the rest as text, ignoring case. */
	static String sortKey(String value, String result) {
		try {
			if ("number".equals(result) && value.length() > 0) {
				return String.format(Locale.ROOT, "%030.6f", Double.parseDouble(value) + 1e15);
			}
			if ("date".equals(result) && value.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
				String[] p = value.split("/");
				return p[2] + String.format("%02d%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]));
			}
		} catch (NumberFormatException e) {
			// not a number after all: sorts as text
		}
		return value.toLowerCase(Locale.ROOT);
	}

	static SeedData load(File file) throws Exception {
		Element server = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		SeedData data = new SeedData();
		data.listRequiresAuth = "yes".equals(server.getAttribute("listRequiresAuth"));
		for (Element e : children(server, "database")) {
			Database db = new Database();
			db.name = e.getAttribute("name");
			data.databases.put(db.name, db);
			for (Element a : children(e, "account")) {
				db.accounts.put(a.getAttribute("name"), a.getAttribute("password"));
			}
			for (Element vl : children(e, "valuelist")) {
				List<Element> values = children(vl, "value");
				String[][] pairs = new String[values.size()][];
				for (int i = 0; i < pairs.length; i++) {
					String stored = values.get(i).getTextContent();
					String display = values.get(i).getAttribute("display");
					pairs[i] = new String[] { display.length() > 0 ? display : stored, stored };
				}
				db.valueLists.put(vl.getAttribute("name"), pairs);
			}
			for (Element t : children(e, "table")) {
				db.tables.put(t.getAttribute("name"), table(t));
			}
			for (Element l : children(e, "layout")) {
				Layout layout = new Layout();
				layout.name = l.getAttribute("name");
				layout.table = db.tables.get(l.getAttribute("table"));
				if (l.hasAttribute("fields")) {
					for (String f : l.getAttribute("fields").split(" ")) {
						layout.fields.add(layout.table.fields.get(f));
					}
				} else {
					layout.fields.addAll(layout.table.fields.values());
				}
				db.layouts.put(layout.name, layout);
			}
			for (Element s : children(e, "script")) {
				db.scripts.put(s.getAttribute("name"), new String[] { s.getAttribute("set"), s.getAttribute("value") });
			}
		}
		return data;
	}

	private static Table table(Element t) throws FmError {
		Table table = new Table();
		table.name = t.getAttribute("name");
		for (Element e : children(t, "field")) {
			Field f = new Field();
			f.name = e.getAttribute("name");
			f.type = e.hasAttribute("concat") ? "calculation" : "normal";
			f.concat = e.hasAttribute("concat") ? e.getAttribute("concat").split(" ") : null;
			f.result = e.hasAttribute("result") ? e.getAttribute("result") : "text";
			f.style = e.hasAttribute("style") ? e.getAttribute("style") : "EDITTEXT";
			f.valueList = e.getAttribute("valuelist");
			f.repeat = e.hasAttribute("repeat") ? Integer.parseInt(e.getAttribute("repeat")) : 1;
			f.numericOnly = "yes".equals(e.getAttribute("numericOnly"));
			table.fields.put(f.name, f);
		}
		for (Element e : children(t, "record")) {
			Record r = table.create();
			for (Element v : children(e, "v")) {
				String field = v.getAttribute("f");
				int n = r.values.containsKey(field) ? r.values.get(field).size() + 1 : 1;
				if (v.hasAttribute("file")) {
					r.files.put(field, v.getTextContent().getBytes(StandardCharsets.UTF_8));
					r.set(field, n, v.getAttribute("file"));
				} else {
					r.set(field, n, v.getTextContent());
				}
			}
		}
		return table;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}
}
