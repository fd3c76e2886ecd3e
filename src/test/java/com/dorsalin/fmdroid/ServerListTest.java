/*
 * Robolectric tests of the server list (FMDroidActivity). Each test builds the activity fresh
 * through serverList and then checks its list rows, its dialogs, the stored preference and the
 * SQLite server tables. Servers are mostly inserted straight through ServerDBHelper before the
 * activity is built, so they show on creation; adding, deleting and logging in are driven through
 * the dialogs instead. Opening a server is checked by the next started activity and by the values
 * SessionManager reads back afterwards.
 */
package com.dorsalin.fmdroid;

import static com.dorsalin.fmdroid.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The server list (FMDroidActivity), jobs 1-6. */
@RunWith(AppTestRunner.class)
public class ServerListTest {

	/**
	 * Titles of every dialog shown since the last ShadowDialog.reset, in the order shown; each
	 * dialog is assumed to be an AlertDialog.
	 */
	private static List<String> dialogTitles() {
		List<String> titles = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		}
		return titles;
	}

	private static FMDroidActivity serverList() {
		// setup() takes the activity through create, start and resume, so the list is laid out
		// before the test reads it.
		return Robolectric.buildActivity(FMDroidActivity.class).setup().get();
	}

	private static void addServer(String address, String name, int ssl, int requireAuth) {
		ServerDBHelper db = new ServerDBHelper(app());
		// ssl and requireAuth are 0/1 flags, stored in the use_ssl and requireAuth columns that
		// addsAServerThroughTheFooterDialog reads back.
		db.addServer(db.getWritableDatabase(), address, name, ssl, requireAuth);
	}

	@Test
	public void firstStartShowsHelpAndWhatsNewOnceAndStoresTheBuild() {
		serverList();
		// The first start shows help and then what's new, and stores build 1 under BUILD_PREF; a
		// second start with that value stored shows neither.
		assertEquals(List.of("Welcome to FMDroid", "What's new"), dialogTitles());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt(FMDroidActivity.BUILD_PREF, 0));

		ShadowDialog.reset();
		serverList();
		assertTrue(dialogTitles().isEmpty());
	}

	@Test
	public void listsSavedServers() {
		addServer("10.1.1.1", "Office", 0, 0);
		addServer("fms.example.test", "Home", 1, 0);
		ListView list = serverList().getListView();
		// A row's first two texts are the name and then the address; its later texts aren't
		// checked.
		assertEquals(List.of("Office", "10.1.1.1"), texts(list.getChildAt(0)).subList(0, 2));
		assertEquals(List.of("Home", "fms.example.test"), texts(list.getChildAt(1)).subList(0, 2));
	}

	private static void fillNewServer(FMDroidActivity activity, String name, String address) {
		ListView list = activity.getListView();
		// The list's last child is the footer, which opens the add dialog; in an empty list it is
		// the only child.
		list.getChildAt(list.getChildCount() - 1).performClick();
		AlertDialog dialog = alert();
		type(dialog, R.id.serverName, name);
		type(dialog, R.id.severAddress, address);
		((CheckBox) dialog.findViewById(R.id.ssl)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.serverReqAuth)).setChecked(true);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void addsAServerThroughTheFooterDialog() {
		FMDroidActivity activity = serverList();
		fillNewServer(activity, "Office", "127.0.0.1");
		assertEquals(List.of("Office", "127.0.0.1"), texts(activity.getListView().getChildAt(0)).subList(0, 2));
		// The cursor is read without moving it, so fetchServers has to return it already on its
		// first row.
		android.database.Cursor c = new ServerDBHelper(app()).fetchServers(new ServerDBHelper(app()).getReadableDatabase());
		assertEquals(1, c.getInt(c.getColumnIndex("use_ssl")));
		assertEquals(1, c.getInt(c.getColumnIndex("requireAuth")));
	}

	@Test
	public void refusesEmptyNamesAndAddressesWithBadCharacters() {
		FMDroidActivity activity = serverList();
		fillNewServer(activity, "", "127.0.0.1");
		assertTrue(toast().startsWith("Please enter a server name"));
		fillNewServer(activity, "Office", "");
		assertTrue(toast().startsWith("Please enter a server address"));
		// A space, an underscore, a slash and a double quote are each refused with the same
		// message.
		for (String bad : new String[] { "fms host", "fms_host", "fms/xml", "fms\"host" }) {
			fillNewServer(activity, "Office", bad);
			assertTrue(bad, toast().startsWith("Server address contains an invalid character"));
		}
		// None of the refused attempts reached the table.
		assertEquals(0, new ServerDBHelper(app()).fetchServers(new ServerDBHelper(app()).getReadableDatabase()).getCount());
	}

	@Test
	public void deletesAServerAndItsHiddenDatabasesAfterConfirmation() {
		addServer("10.1.1.1", "Office", 0, 0);
		addServer("10.1.1.2", "Home", 0, 0);
		ServerDBHelper db = new ServerDBHelper(app());
		db.addHiddenDatabase(db.getWritableDatabase(), 1, "Payroll");
		FMDroidActivity activity = serverList();
		View row = activity.getListView().getChildAt(0);
		// Child 2 of a row is its delete button.
		View button = ((android.view.ViewGroup) row).getChildAt(2);

		button.performClick();
		assertEquals("Are you sure you want to delete Office", shadowOf(alert()).getMessage().toString());
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		// The adapter also counts the footer, so count minus one is 2: Cancel kept both servers.
		assertEquals(2, activity.getListView().getAdapter().getCount() - 1);

		button.performClick();
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		idle();
		assertEquals(List.of("Home", "10.1.1.2"), texts(activity.getListView().getChildAt(0)).subList(0, 2));
		// Deleting server 1 also removes the hidden databases stored for its id.
		assertTrue(db.fetchHiddenDatabases(db.getReadableDatabase(), 1).isEmpty());
	}

	@Test
	public void deletesTheServerOfTheRowTappedInAScrolledList() {
		for (int i = 1; i <= 25; i++) {
			addServer("10.1.1." + i, "S" + i, 0, 0);
		}
		ListView list = serverList().getListView();
		// With 25 servers and the list scrolled to position 24, the first visible child is a later
		// server, not S1.
		list.setSelection(24);
		idle();
		View row = list.getChildAt(0);
		String name = texts(row).get(0);
		assertNotEquals("S1", name);
		((android.view.ViewGroup) row).getChildAt(2).performClick();
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		List<String> left = new ArrayList<String>();
		// The delete must remove the server of the tapped row, not the one at adapter position 0,
		// so 24 remain and that row's name is among none of them.
		for (android.database.Cursor c = new ServerDBHelper(app()).fetchServers(new ServerDBHelper(app()).getReadableDatabase()); !c.isAfterLast(); c.moveToNext()) {
			left.add(c.getString(c.getColumnIndex("server_name")));
		}
		assertEquals(24, left.size());
		assertFalse(left.contains(name));
	}

	@Test
	public void tappingAServerOpensItsDatabaseList() {
		addServer("127.0.0.1", "Office", 1, 0);
		FMDroidActivity activity = serverList();
		tapRow(activity.getListView(), "Office");
		assertEquals(FileList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SessionManager session = new SessionManager(app());
		// An SSL flag of 1 gives protocol https, and the server id is the row's id, 1.
		assertEquals("https", session.getProtocol());
		assertEquals("127.0.0.1", session.getServerAddress());
		assertEquals(1, session.getServerID());
	}

	@Test
	public void aServerRequiringAuthenticationAsksForCredentialsFirst() {
		addServer("127.0.0.1", "Office", 0, 1);
		FMDroidActivity activity = serverList();
		tapRow(activity.getListView(), "Office");
		// No activity starts yet, because a login dialog comes first.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog login = alert();
		type(login, R.id.username, "");
		type(login, R.id.password, "admin");
		press(login, AlertDialog.BUTTON_POSITIVE);
		assertEquals(FileList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SessionManager session = new SessionManager(app());
		// The username was left empty, yet the session holds "Admin", so an empty name is sent as
		// Admin.
		assertEquals("Admin", session.getUsername());
		assertEquals("http", session.getProtocol());
		assertEquals(1, session.getServerID());
	}

	@Test
	public void helpMenuItemShowsTheHelpDialog() {
		FMDroidActivity activity = serverList();
		// Clears the first-start dialogs so that only the help dialog is counted.
		ShadowDialog.reset();
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		assertEquals(List.of("Welcome to FMDroid"), dialogTitles());
	}

	@Test
	public void upgradingAnOldServerDatabaseKeepsItsServersAndAddsTheNewColumns() {
		android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
				app().getDatabasePath("FMDroidDB"), null);
		// An older servers table without the requireAuth column, marked version 2, so the helper
		// upgrades it when it first opens the file.
		old.execSQL("CREATE TABLE servers (_id integer primary key autoincrement, server_address TEXT, server_name TEXT, use_ssl INTEGER)");
		old.execSQL("INSERT INTO servers (server_address, server_name, use_ssl) VALUES ('127.0.0.1', 'Office', 0)");
		old.setVersion(2);
		old.close();

		FMDroidActivity activity = serverList();
		assertEquals(List.of("Office", "127.0.0.1"), texts(activity.getListView().getChildAt(0)).subList(0, 2));
		tapRow(activity.getListView(), "Office");
		// Tapping the migrated row starts an activity right away, so it reads as needing no login.
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		ServerDBHelper db = new ServerDBHelper(app());
		db.addHiddenDatabase(db.getWritableDatabase(), 1, "Payroll");
		// Hidden databases can be stored and read for the migrated server after the upgrade.
		assertEquals(List.of("Payroll"), db.fetchHiddenDatabases(db.getReadableDatabase(), 1));
	}
}
