/*
 * Stand-in for FileMaker Server's XML web publishing interface, written here from the app's own
 * requests and parsers because the real server can't be had; not part of the app. It serves
 * fmresultset.xml (-dbnames, -layoutnames, -scriptnames, -findall, -find, -new, -edit, -delete,
 * -skip/-max, -sortfield.1/-sortorder.1, -script/-script.param), FMPXMLLAYOUT.xml (-view) and
 * container files under /fmi/xml/cnt/, with HTTP Basic accounts per database, answering from the
 * seed data of SeedData.
 *
 * Start: java -cp target/test-classes fmserver.StandInServer [port, default 80] [seed file,
 * default stubs/seed.xml]. It listens on loopback only.
 */
package fmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fmserver.SeedData.Database;
import fmserver.SeedData.Field;
import fmserver.SeedData.FmError;
import fmserver.SeedData.Layout;
import fmserver.SeedData.Record;
import fmserver.SeedData.Table;

public class StandInServer {

	private final SeedData data;
	private final HttpServer http;

	public StandInServer(int port, File seed) throws Exception {
		data = SeedData.load(seed);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/fmi/xml/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File seed = new File(args.length > 1 ? args[1] : "stubs/seed.xml");
		new StandInServer(port, seed).start();
		System.out.println("FileMaker Server stand-in listening on 127.0.0.1:" + port + " with " + seed);
	}

	public StandInServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** Lets -dbnames ask for an account, as the seed's listRequiresAuth does. */
	public void setListRequiresAuth(boolean required) {
		data.listRequiresAuth = required;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			String user = credentials(exchange);
			synchronized (data) {
				if (path.equals("/fmi/xml/fmresultset.xml") && params.containsKey("-dbnames")) {
					dbnames(exchange, user);
					return;
				}
				Database db = data.databases.get(params.get("-db"));
				if (db != null && !(user != null && user.equals(account(db, user)))) {
					challenge(exchange);
				} else if (path.equals("/fmi/xml/fmresultset.xml")) {
					send(exchange, "text/xml", resultSet(db, params).getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("/fmi/xml/FMPXMLLAYOUT.xml") && db != null) {
					send(exchange, "text/xml", layoutInfo(db, params).getBytes(StandardCharsets.UTF_8));
				} else if (path.startsWith("/fmi/xml/cnt/") && db != null) {
					container(exchange, db, params);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			}
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	/** "user:password" when it names an account of db, for comparing with the sent one. */
	private static String account(Database db, String sent) {
		String name = sent.substring(0, sent.indexOf(':'));
		return db.accounts.containsKey(name) ? name + ":" + db.accounts.get(name) : null;
	}

	private static String credentials(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return decoded.contains(":") ? decoded : null;
	}

	private static void challenge(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"FileMaker\"");
		send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
	}

	private void dbnames(HttpExchange exchange, String user) throws IOException {
		List<String> names = new ArrayList<String>();
		for (Database db : data.databases.values()) {
			if (!data.listRequiresAuth || (user != null && user.equals(account(db, user)))) {
				names.add(db.name);
			}
		}
		if (data.listRequiresAuth && names.isEmpty()) {
			challenge(exchange);
		} else {
			send(exchange, "text/xml", nameList("DBNAMES", "DATABASE_NAME", names).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String resultSet(Database db, Map<String, String> params) {
		try {
			if (db == null) {
				throw new FmError(802);
			}
			if (params.containsKey("-layoutnames")) {
				return nameList(db.name, "LAYOUT_NAME", new ArrayList<String>(db.layouts.keySet()));
			}
			if (params.containsKey("-scriptnames")) {
				return nameList(db.name, "SCRIPT_NAME", new ArrayList<String>(db.scripts.keySet()));
			}
			Layout layout = db.layout(params.get("-lay"));
			Table table = layout.table;
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (!p.getKey().startsWith("-")) {
					fields.put(p.getKey(), p.getValue());
				}
			}
			List<Record> found;
			if (params.containsKey("-new")) {
				Record r = table.create();
				for (Map.Entry<String, String> f : fields.entrySet()) {
					table.assign(r, f.getKey(), f.getValue());
				}
				found = Collections.singletonList(r);
			} else if (params.containsKey("-edit")) {
				Record r = table.find(params.get("-recid"));
				for (Map.Entry<String, String> f : fields.entrySet()) {
					table.assign(r, f.getKey(), f.getValue());
				}
				found = Collections.singletonList(r);
			} else if (params.containsKey("-delete")) {
				table.records.remove(table.find(params.get("-recid")));
				found = Collections.emptyList();
			} else if (params.containsKey("-find")) {
				found = null;
			} else if (params.containsKey("-findall")) {
				found = table.records;
			} else {
				throw new FmError(3);
			}
			if (params.containsKey("-script")) {
				db.runScript(params.get("-script"), table, params.get("-script.param"));
			}
			found = new ArrayList<Record>(found == null ? table.find(fields) : found);
			String sortField = params.get("-sortfield.1");
			if (sortField != null && sortField.length() > 0) {
				table.sort(found, sortField, "descend".equals(params.get("-sortorder.1")));
			}
			int skip = params.containsKey("-skip") ? Integer.parseInt(params.get("-skip")) : 0;
			int max = params.containsKey("-max") ? Integer.parseInt(params.get("-max")) : found.size();
			List<Record> page = found.subList(Math.min(skip, found.size()), Math.min(skip + max, found.size()));
			return records(0, db, layout, found.size(), page);
		} catch (FmError e) {
			// Only a find that matches nothing still describes the layout.
			Layout layout = db == null || e.code != 401 ? null : db.layouts.get(params.get("-lay"));
			return records(e.code, db, layout, 0, Collections.<Record>emptyList());
		}
	}

	private static String records(int error, Database db, Layout layout, int count, List<Record> page) {
		StringBuilder x = new StringBuilder(head(error));
		if (layout != null) {
			x.append("<datasource database=\"").append(esc(db.name)).append("\" layout=\"").append(esc(layout.name))
					.append("\" table=\"").append(esc(layout.table.name)).append("\" date-format=\"MM/dd/yyyy\" total-count=\"")
					.append(layout.table.records.size()).append("\"/><metadata>");
			for (Field f : layout.fields) {
				// Auto-enter, four-digit-year, global, not-empty and time-of-day are reported as
				// "no" for every field, whatever it is, while FileMaker Server reports each
				// field's own options.
				x.append("<field-definition auto-enter=\"no\" four-digit-year=\"no\" global=\"no\" max-repeat=\"")
						.append(f.repeat).append("\" name=\"").append(esc(f.name)).append("\" not-empty=\"no\" numeric-only=\"")
						.append(f.numericOnly ? "yes" : "no").append("\" result=\"").append(f.result)
						.append("\" time-of-day=\"no\" type=\"").append(f.type).append("\"/>");
			}
			x.append("</metadata>");
		}
		x.append("<resultset count=\"").append(count).append("\" fetch-size=\"").append(page.size()).append("\">");
		for (Record r : page) {
			// mod-id is always 0 here, unlike FileMaker Server, which reports each record's
			// modification count and raises it on every edit.
			x.append("<record mod-id=\"0\" record-id=\"").append(r.id).append("\">");
			for (Field f : layout.fields) {
				x.append("<field name=\"").append(esc(f.name)).append("\">");
				for (int n = 1; n <= f.repeat; n++) {
					String value = layout.table.value(r, f, n);
					if ("container".equals(f.result) && r.files.containsKey(f.name)) {
						value = "/fmi/xml/cnt/" + enc(value).replace("+", "%20") + "?-db=" + enc(db.name) + "&-lay="
								+ enc(layout.name) + "&-recid=" + r.id + "&-field=" + enc(f.name + "(" + n + ")");
					}
					x.append("<data>").append(esc(value)).append("</data>");
				}
				x.append("</field>");
			}
			x.append("</record>");
		}
		return x.append("</resultset></fmresultset>").toString();
	}

	/** One record per name, the name in the data of its one field, as -dbnames and the like answer. */
	private static String nameList(String database, String field, List<String> names) {
		StringBuilder x = new StringBuilder(head(0));
		x.append("<datasource database=\"").append(esc(database)).append("\" layout=\"\" table=\"\" total-count=\"")
				.append(names.size()).append("\"/><metadata><field-definition auto-enter=\"no\" four-digit-year=\"no\""
						+ " global=\"no\" max-repeat=\"1\" name=\"").append(field).append("\" not-empty=\"no\""
						+ " numeric-only=\"no\" result=\"text\" time-of-day=\"no\" type=\"normal\"/></metadata>")
				.append("<resultset count=\"").append(names.size()).append("\" fetch-size=\"").append(names.size()).append("\">");
		for (int i = 0; i < names.size(); i++) {
			x.append("<record mod-id=\"0\" record-id=\"").append(i + 1).append("\"><field name=\"").append(field)
					.append("\"><data>").append(esc(names.get(i))).append("</data></field></record>");
		}
		return x.append("</resultset></fmresultset>").toString();
	}

	private static String head(int error) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fmresultset xmlns=\"http://www.filemaker.com/xml/fmresultset\""
				+ " version=\"1.0\"><error code=\"" + error + "\"/>";
	}

	/** The layout's fields in metadata order with their styles, then the database's value lists. */
	private static String layoutInfo(Database db, Map<String, String> params) {
		Layout layout = db.layouts.get(params.get("-lay"));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<FMPXMLLAYOUT xmlns=\"http://www.filemaker.com/fmpxmllayout\"><ERRORCODE>" + (layout == null ? 105 : 0)
				+ "</ERRORCODE>");
		if (layout != null) {
			x.append("<LAYOUT DATABASE=\"").append(esc(db.name)).append("\" NAME=\"").append(esc(layout.name)).append("\">");
			for (Field f : layout.fields) {
				x.append("<FIELD NAME=\"").append(esc(f.name)).append("\"><STYLE TYPE=\"").append(f.style)
						.append("\" VALUELIST=\"").append(esc(f.valueList)).append("\"/></FIELD>");
			}
			x.append("</LAYOUT><VALUELISTS>");
			for (Map.Entry<String, String[][]> list : db.valueLists.entrySet()) {
				x.append("<VALUELIST NAME=\"").append(esc(list.getKey())).append("\">");
				for (String[] value : list.getValue()) {
					x.append("<VALUE DISPLAY=\"").append(esc(value[0])).append("\">").append(esc(value[1])).append("</VALUE>");
				}
				x.append("</VALUELIST>");
			}
			x.append("</VALUELISTS>");
		}
		return x.append("</FMPXMLLAYOUT>").toString();
	}

	private static void container(HttpExchange exchange, Database db, Map<String, String> params) throws IOException {
		try {
			Table table = db.layout(params.get("-lay")).table;
			byte[] bytes = table.find(params.get("-recid")).files.get(SeedData.baseName(params.get("-field")));
			if (bytes != null) {
				send(exchange, "application/octet-stream", bytes);
				return;
			}
		} catch (FmError e) {
			// no such layout or record: not found
		}
		exchange.sendResponseHeaders(404, -1);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		send(exchange, 200, type, body);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
