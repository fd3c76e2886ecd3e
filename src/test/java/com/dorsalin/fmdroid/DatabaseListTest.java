/*
 * Drives FileList and LayoutList end to end against the local server that AppTestSupport starts
 * for each test, checking what each screen lists, which toast it shows and whether it finishes.
 * Most tests skip the server list: fileList writes the protocol, address and server id 1 straight
 * into SessionManager and builds the activity, so only hidden names stored for id 1 show. Other
 * tests walk in from the server list through openDatabase. After every action that reaches the
 * server, awaitLoaded is called, because the screens load on worker threads and post their results
 * back to the main looper.
 */
package com.dorsalin.fmdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import fmserver.StandInServer;

/** The database list (FileList) and layout list (LayoutList) against the stand-in, jobs 7-12. */
@RunWith(AppTestRunner.class)
public class DatabaseListTest extends AppTestSupport {

	/**
	 * The session values are written before the activity is built, so its setup runs against them.
	 * awaitLoaded then returns only once the worker threads have ended and no progress dialog
	 * shows, so callers can check lists, toasts or isFinishing at once.
	 */
	private static FileList fileList(String address) {
		SessionManager session = new SessionManager(app());
		session.setProtocol("http");
		session.setServerAddress(address);
		session.setServerID(1);
		FileList files = Robolectric.buildActivity(FileList.class).setup().get();
		awaitLoaded();
		return files;
	}

	/**
	 * Texts of the container, depth first, with its heading first. The database list therefore
	 * starts with "Databases", and the hidden list starts with "Hidden databases" and has a
	 * "Delete" after each name.
	 */
	private static List<String> shown(Activity files, int id) {
		return texts(files.findViewById(id));
	}

	/**
	 * The "Add hidden database" control is found by its text anywhere in the window. press idles
	 * the main looper, so the stored name and the refreshed list are in place when this returns.
	 */
	private static void addHidden(FileList files, String name) {
		withText(files.getWindow().getDecorView(), "Add hidden database").performClick();
		AlertDialog dialog = alert();
		type(dialog, R.id.hiddenDBName, name);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Reads the names from ServerDBHelper itself rather than from the screen, for server id 1, the
	 * id that fileList sets.
	 */
	private static List<String> stored() {
		ServerDBHelper db = new ServerDBHelper(app());
		return db.fetchHiddenDatabases(db.getReadableDatabase(), 1);
	}

	@Test
	public void listsTheServersDatabasesAndItsHiddenNames() {
		ServerDBHelper db = new ServerDBHelper(app());
		// Payroll is stored for server 1 and Elsewhere for server 2, so only Payroll may appear in
		// the hidden list below.
		db.addHiddenDatabase(db.getWritableDatabase(), 1, "Payroll");
		db.addHiddenDatabase(db.getWritableDatabase(), 2, "Elsewhere");
		FileList files = fileList("127.0.0.1");
		assertEquals(List.of("Databases", "Contacts", "Inventory"), shown(files, R.id.filesLinear));
		assertEquals(List.of("Hidden databases", "Payroll", "Delete"), shown(files, R.id.hiddenFileLinear));
	}

	@Test
	public void refusesBadAddressesAndReportsUnreachableOrEmptyServers() throws Exception {
		// Each pair is an address and the start of the toast it must give, and every case must end
		// FileList. The last one fails only as unreachable.
		String[][] cases = { { "", "Server address is blank" }, { "fms host", "Server address contains an invalid character" },
				{ "fms_host", "Server address contains" }, { "http.example.test", "Please remove http://" },
				{ "127.0.0.1:abc", "Unable to connect to server." } };
		for (String[] c : cases) {
			assertTrue(fileList(c[0]).isFinishing());
			assertTrue(c[0], toast().startsWith(c[1]));
		}
		// With the server stopped, a valid address still ends FileList, this time with the
		// connection message.
		server.stop();
		assertTrue(fileList("127.0.0.1").isFinishing());
		assertTrue(toast().startsWith("Unable to connect to server."));

		// A seed with no databases lets the server answer but list nothing. FileList then stays
		// open and shows the placeholder row. The field is reassigned so that stopServer stops
		// this second server.
		File empty = File.createTempFile("seed", ".xml");
		Files.writeString(empty.toPath(), "<server listRequiresAuth=\"no\"/>");
		server = new StandInServer(80, empty).start();
		FileList files = fileList("127.0.0.1");
		assertFalse(files.isFinishing());
		assertEquals(List.of("Databases", "No databases listed on this server"), shown(files, R.id.filesLinear));
	}

	@Test
	public void addsAHiddenNameThatCanBeOpenedAndDeletedAtOnce() {
		FileList files = fileList("127.0.0.1");
		// An empty name gives a toast and adds no row. The next two calls show that the .fmp12 and
		// .fp7 endings are dropped before storing, giving "Sales" and "Stock".
		addHidden(files, "");
		assertTrue(toast().startsWith("Please enter a database name"));
		addHidden(files, "Sales.fmp12");
		addHidden(files, "Stock.fp7");
		assertEquals(List.of("Sales", "Stock"), stored());
		assertEquals(List.of("Hidden databases", "Sales", "Delete", "Stock", "Delete"), shown(files, R.id.hiddenFileLinear));

		// A hidden row opens the same login dialog as a listed database. Pressing OK stores the
		// name in the session and starts LayoutList.
		rowOf(files, "Sales").performClick();
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Sales", new SessionManager(app()).getDatabaseName());
		assertEquals(LayoutList.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());

		// Delete is looked up inside the Sales row, so Stock's Delete is left alone. Storage and
		// screen both change without a reload.
		withText(rowOf(files, "Sales"), "Delete").performClick();
		assertEquals(List.of("Stock"), stored());
		assertEquals(List.of("Hidden databases", "Stock", "Delete"), shown(files, R.id.hiddenFileLinear));
	}

	@Test
	public void deletesAStoredHiddenName() {
		ServerDBHelper db = new ServerDBHelper(app());
		db.addHiddenDatabase(db.getWritableDatabase(), 1, "Payroll");
		FileList files = fileList("127.0.0.1");
		// Removing the last hidden name leaves only the heading, with no placeholder row.
		withText(rowOf(files, "Payroll"), "Delete").performClick();
		assertTrue(stored().isEmpty());
		assertEquals(List.of("Hidden databases"), shown(files, R.id.hiddenFileLinear));
	}

	@Test
	public void openingADatabaseAsksForCredentialsThenListsItsLayouts() {
		FileList files = fileList("127.0.0.1");
		rowOf(files, "Inventory").performClick();
		AlertDialog login = alert();
		// A blank user name is sent as "Admin", and the password " stock " is stored trimmed as
		// "stock".
		type(login, R.id.username, "");
		type(login, R.id.password, " stock ");
		press(login, AlertDialog.BUTTON_POSITIVE);
		SessionManager session = new SessionManager(app());
		assertEquals("Inventory", session.getDatabaseName());
		assertEquals("Admin", session.getUsername());
		assertEquals("stock", session.getPassword());
		LayoutList layouts = start(LayoutList.class, files);
		awaitLoaded();
		assertEquals(List.of("Items", "Stock Count"), texts(layouts.getListView()));
	}

	@Test
	public void showsOnlyAndroidLayoutsWithoutThePrefixAndOpensTheChosenOne() {
		// Only layouts named with the "Android_" prefix are listed, shown without it. The session
		// keeps the full name, "Android_Phone List".
		LayoutList layouts = openDatabase("Contacts", "admin");
		awaitLoaded();
		assertEquals(List.of("People", "Phone List"), texts(layouts.getListView()));
		tapRow(layouts.getListView(), "Phone List");
		assertEquals("Android_Phone List", new SessionManager(app()).getLayout());
		assertEquals(ShowRecord.class.getName(), shadowOf(layouts).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordShowsTheLayoutListProblem() {
		// A rejected password is reported by LayoutList, not by the login dialog, and it ends the
		// screen.
		LayoutList layouts = openDatabase("Contacts", "wrong");
		awaitLoaded();
		assertTrue(toast().startsWith("Problem getting layout list from server."));
		assertTrue(layouts.isFinishing());
	}

	@Test
	public void anUnreachableServerOrABadAddressEndsTheLayoutListWithItsMessage() {
		// Each case is a protocol, an address and the toast prefix. The https case and the
		// non-numeric port end LayoutList with different messages.
		String[][] cases = { { "https", "127.0.0.1", "Problem getting layout list from server." },
				{ "http", "127.0.0.1:abc", "Problem connecting to server." } };
		for (String[] c : cases) {
			SessionManager session = new SessionManager(app());
			session.setProtocol(c[0]);
			session.setServerAddress(c[1]);
			session.setDatabaseName("Contacts");
			LayoutList layouts = Robolectric.buildActivity(LayoutList.class).setup().get();
			awaitLoaded();
			assertTrue(c[1], toast().startsWith(c[2]));
			assertTrue(layouts.isFinishing());
		}
	}

	@Test
	public void aServerRequiringAuthenticationListsTheAccountsDatabases() {
		// From here the server wants credentials before it lists databases.
		server.setListRequiresAuth(true);
		ServerDBHelper db = new ServerDBHelper(app());
		// localhost: the JDK keeps credentials that earlier tests sent to 127.0.0.1 and sends them unasked
		db.addServer(db.getWritableDatabase(), "localhost", "Office", 0, 1);
		FMDroidActivity servers = Robolectric.buildActivity(FMDroidActivity.class).setup().get();
		tapRow(servers.getListView(), "Office");
		AlertDialog login = alert();
		type(login, R.id.password, "stock");
		press(login, AlertDialog.BUTTON_POSITIVE);
		FileList files = start(FileList.class, servers);
		awaitLoaded();
		// The account behind the password "stock" sees only Inventory, not Contacts.
		assertEquals(List.of("Databases", "Inventory"), shown(files, R.id.filesLinear));
	}
}
