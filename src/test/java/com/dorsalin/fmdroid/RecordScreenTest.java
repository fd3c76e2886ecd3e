/*
 * Robolectric tests of the record screen (ShowRecord), opened on a layout through openLayout and
 * then driven the way a user would: tapping the counter button, clicking menu items and answering
 * the AlertDialogs these open. The helpers at the top read only what is on screen, namely the
 * counter text and the values in one field row, so every assertion is on displayed text. Each
 * action that reloads the record is followed by awaitLoaded before anything is read, because the
 * rows are only filled in once loading ends. Records, scripts and container files come from the
 * seeded server reached over HTTP, and some tests change that server directly to force errors.
 */
package com.dorsalin.fmdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The record screen (ShowRecord) in browse mode against the stand-in, jobs 13-16 and 19-23. */
@RunWith(AppTestRunner.class)
public class RecordScreenTest extends AppTestSupport {

	/**
	 * The whole counter text, such as "Record 1 - Found 3 of 3": the current position in the found
	 * set, the found count and the table count.
	 */
	static String counter(ShowRecord record) {
		return ((Button) record.findViewById(R.id.recordNumberButton)).getText().toString();
	}

	/** The values of a field on screen, or null when the record shows no such field. */
	static List<String> field(ShowRecord record, String name) {
		ListView list = (ListView) record.findViewById(R.id.fieldListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's texts start with the field name, followed by one entry per repetition
			// shown, so the Phone row with two repetitions gives [555-0101, 555-0102]. Only rows
			// currently laid out are searched, so a field scrolled out of view reads as null.
			List<String> row = texts(list.getChildAt(i));
			if (row.get(0).equals(name)) {
				return row.subList(1, row.size());
			}
		}
		return null;
	}

	static void menu(ShowRecord record, int id) {
		// clickMenuItem calls the activity's menu handler directly, and idle() lets work that the
		// handler posted run before the caller looks for the dialog it opens.
		shadowOf(record).clickMenuItem(id);
		idle();
	}

	static void check(Dialog dialog, String text) {
		// Clicks whichever view in the dialog shows this text, such as a radio choice for a sort
		// field, a sort order or a script name.
		withText(dialog.getWindow().getDecorView(), text).performClick();
	}

	private static void goTo(ShowRecord record, String number) {
		// The counter button opens the go-to dialog; a number outside the found set leaves the
		// record as it was.
		record.findViewById(R.id.recordNumberButton).performClick();
		AlertDialog dialog = alert();
		type(dialog, R.id.recordNumberEditText, number);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		awaitLoaded();
	}

	private static void sort(ShowRecord record, String field, String order) {
		// Field and order are picked in the same dialog before OK; "--No Sort--" as the field
		// removes the sort.
		menu(record, R.id.sort);
		AlertDialog dialog = alert();
		check(dialog, field);
		check(dialog, order);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		awaitLoaded();
	}

	@Test
	public void showsTheFirstRecordWithItsFieldsAndCounter() {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		assertEquals("Record 1 - Found 3 of 3", counter(record));
		assertEquals(List.of("Ann Archer"), field(record, "Name"));
		assertEquals(List.of("555-0101", "555-0102"), field(record, "Phone"));
		assertEquals(List.of("Ann Archer Berlin"), field(record, "Label"));
		assertEquals(List.of("Download"), field(record, "Attachment"));
		assertEquals("Browse Records", record.getSupportActionBar().getTitle());
		assertEquals("Layout: Android_People", record.getSupportActionBar().getSubtitle());

		record.nextRecord(null);
		awaitLoaded();
		ListView list = (ListView) record.findViewById(R.id.fieldListView);
		// The container row is taken as the list's last child; on the second record its Download
		// entry must be disabled.
		View attachment = withText(list.getChildAt(list.getChildCount() - 1), "Download");
		assertFalse(attachment.isEnabled());
	}

	@Test
	public void nextAndPreviousStayWithinTheFoundSet() {
		ShowRecord record = openLayout("Inventory", "stock", "Stock Count");
		assertEquals(List.of("Bolts"), field(record, "Item"));
		// On the first record, previous stays on record 1 and does not wrap round to the last
		// record.
		record.prevRecord(null);
		awaitLoaded();
		assertEquals("Record 1 - Found 2 of 2", counter(record));
		record.nextRecord(null);
		awaitLoaded();
		assertEquals("Record 2 - Found 2 of 2", counter(record));
		assertEquals(List.of("Nuts"), field(record, "Item"));
		// On the last record, next stays on record 2 of 2 in the same way.
		record.nextRecord(null);
		awaitLoaded();
		assertEquals("Record 2 - Found 2 of 2", counter(record));
		record.prevRecord(null);
		awaitLoaded();
		assertEquals(List.of("Bolts"), field(record, "Item"));
	}

	@Test
	public void goesToAValidRecordNumberAndShowsAllAgain() {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		goTo(record, "3");
		assertEquals("Record 3 - Found 3 of 3", counter(record));
		assertEquals(List.of("Cara Cole"), field(record, "Name"));
		// 0 and 4 both fall outside records 1..3, and each one gives the same toast.
		for (String bad : new String[] { "0", "4" }) {
			goTo(record, bad);
			assertEquals("Invalid Record Number", toast());
		}
		// Text that is not a number leaves the counter on record 3.
		goTo(record, "two");
		assertEquals("Record 3 - Found 3 of 3", counter(record));

		sort(record, "Age", "Descending");
		record.findViewById(R.id.recordNumberButton).performClick();
		// The go-to dialog's negative button reloads every record without the sort. Record 1 is
		// then Ann Archer, not Bob Baker, who comes first under Age descending in the next test.
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		awaitLoaded();
		assertEquals("Record 1 - Found 3 of 3", counter(record));
		assertEquals(List.of("Ann Archer"), field(record, "Name"));
	}

	@Test
	public void sortsByAChosenFieldEitherWayOrNotAtAll() {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		record.nextRecord(null);
		awaitLoaded();
		// Sorting goes back to record 1 of the new order, even though record 2 was showing.
		sort(record, "Age", "Descending");
		assertEquals("Record 1 - Found 3 of 3", counter(record));
		assertEquals(List.of("Bob Baker"), field(record, "Name"));
		// Birthday ascending also puts Bob first, so Ann is record 2 after the next step.
		sort(record, "Birthday", "Ascending");
		assertEquals(List.of("Bob Baker"), field(record, "Name"));
		record.nextRecord(null);
		awaitLoaded();
		assertEquals(List.of("Ann Archer"), field(record, "Name"));
		// Ann shows either way, because she is second under Birthday ascending and first in the
		// unsorted order.
		sort(record, "--No Sort--", "Descending");
		assertEquals(List.of("Ann Archer"), field(record, "Name"));
	}

	@Test
	public void createsANewEmptyRecord() {
		ShowRecord record = openLayout("Inventory", "stock", "Items");
		menu(record, R.id.new_record);
		awaitLoaded();
		// Only the new record is in the found set, while the table count of 3 includes it; its
		// Item field starts empty.
		assertEquals("Record 1 - Found 1 of 3", counter(record));
		assertEquals(List.of(""), field(record, "Item"));
	}

	@Test
	public void deletesTheRecordAfterConfirmationAndShowsTheFoundSet() {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		menu(record, R.id.delete_record);
		// Deleting asks first; nothing is removed until the positive button is pressed.
		assertEquals("Delete Record?", shadowOf(alert()).getMessage().toString());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		awaitLoaded();
		// Once Ann is deleted, the found set drops to the two left and Bob becomes record 1.
		assertEquals("Record 1 - Found 2 of 2", counter(record));
		assertEquals(List.of("Bob Baker"), field(record, "Name"));
	}

	private static List<String> runScript(ShowRecord record, String script) {
		menu(record, R.id.scripts);
		// The script names are fetched while a ProgressDialog shows; the wait ends when the latest
		// dialog is something else, which is the choice dialog.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		AlertDialog dialog = alert();
		// The listed names are captured before a choice is made, so callers can assert which
		// scripts the layout offers.
		List<String> listed = texts(dialog.findViewById(R.id.scriptGroup));
		check(dialog, script);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		awaitLoaded();
		return listed;
	}

	@Test
	public void listsTheLayoutsScriptsAndRunsOneOnTheRecord() {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		assertEquals(List.of("Open"), field(record, "Status"));
		// People offers Close and Make Urgent; running Close sets Status to Closed on the current
		// record, which stays on screen.
		assertEquals(List.of("Close", "Make Urgent"), runScript(record, "Close"));
		assertEquals(List.of("Closed"), field(record, "Status"));
		assertEquals(List.of("Ann Archer"), field(record, "Name"));
	}

	@Test
	public void listsEveryScriptWhereNoneIsMarkedAndNoneWhereTheLayoutHasNone() {
		ShowRecord record = openLayout("Inventory", "stock", "Items");
		// Items has no scripts marked for it, so every script is listed (only Restock here);
		// Restock sets Quantity to 100.
		assertEquals(List.of("Restock"), runScript(record, "Restock"));
		assertEquals(List.of("100"), field(record, "Quantity"));

		ShowRecord phones = openLayout("Contacts", "admin", "Phone List");
		menu(phones, R.id.scripts);
		awaitLoaded();
		assertEquals("No Scripts Available", toast());
		// Phone List has no scripts, so a toast appears and an alert is still left to dismiss; the
		// screen stays on record 1.
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Record 1 - Found 3 of 3", counter(phones));
	}

	private static File downloaded(String name) {
		// Where a download is expected: the public Downloads directory under the file's name.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	private static void download(ShowRecord record) {
		// The progress dialog's only text is "Downloading File..."; waiting on that same dialog
		// object until it closes covers both a finished and a failed download.
		withText(record.findViewById(R.id.fieldListView), "Download").performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(List.of("Downloading File..."), texts(progress.getWindow().getDecorView()));
		await(() -> !progress.isShowing());
	}

	@Test
	public void downloadsAContainerFileIntoDownloadsAndOpensIt() throws Exception {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		// Downloading the same file a second time saves it under a name with " (1)" before the
		// extension instead of overwriting the first copy.
		for (String name : new String[] { "notes.txt", "notes (1).txt" }) {
			download(record);
			File file = downloaded(name);
			assertEquals("Ann's notes: call back on Monday.", Files.readString(file.toPath()));
			// After each download an ACTION_VIEW intent for the saved file's path is started.
			Intent view = shadowOf(record).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(file.getAbsolutePath(), view.getData().getPath());
		}
	}

	@Test
	public void aServerWithAPortServesRecordsAndFilesAndADownloadSaysWhenItCantOpenOrFinish() throws Exception {
		// An explicit port in the server address, so the app's URLs carry host:port.
		address = "127.0.0.1:80";
		ShowRecord record = openLayout("Contacts", "admin", "People");
		goTo(record, "3");
		// With checkActivities on, starting an intent that no activity handles throws, so the app
		// must report that it can't open the file.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String name : new String[] { "todo", "todo (1)" }) {
			download(record);
			assertEquals("Cara's list: order paper.", Files.readString(downloaded(name).toPath()));
			assertEquals("Can't automatically open file.", toast());
		}

		// A one-shot loopback server answers with a chunked body that stops after one chunk and
		// never sends the closing chunk, so reading the download fails.
		try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = broken.accept()) {
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npart\r\n".getBytes());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
			// The session's server address is pointed at this socket's port, so only the next
			// download goes there.
			new SessionManager(app()).setServerAddress("127.0.0.1:" + broken.getLocalPort());
			download(record);
		}
		assertEquals("Download failed.", toast());
		// A failed download leaves no partial file under the name it would have taken.
		assertFalse(downloaded("todo (2)").exists());
	}

	private static void deleteOnServer(int recid) throws Exception {
		// Deletes a record straight on the server through the Data Entry layout with Basic
		// credentials, without going through the app, so the app's next action on that record
		// fails.
		HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1/fmi/xml/fmresultset.xml?-db=Contacts"
				+ "&-lay=Data+Entry&-recid=" + recid + "&-delete").openConnection();
		other.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("Admin:admin".getBytes()));
		assertEquals(200, other.getResponseCode());
	}

	@Test
	public void showsServerErrorsAndLeavesWithBackOrUp() throws Exception {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		deleteOnServer(1);
		menu(record, R.id.edit);
		awaitLoaded();
		((android.widget.EditText) withText(record.findViewById(R.id.fieldListView), "Ann Archer")).setText("Ann Smith");
		menu(record, R.id.edit_commit);
		awaitLoaded();
		// Committing an edit to a record deleted on the server shows FileMaker error 101, and the
		// screen then reloads a found set of 2.
		assertEquals("FileMaker Server Error: 101", toast());
		assertEquals("Record 1 - Found 2 of 2", counter(record));

		// Clears the earlier toast before the script failure is checked.
		ShadowToast.reset();
		deleteOnServer(2);
		runScript(record, "Close");
		assertEquals("FileMaker Server Error: 101", toast());

		// Up (android.R.id.home) starts LayoutList and finishes the screen, while back only
		// finishes it.
		menu(record, android.R.id.home);
		Intent up = shadowOf(record).getNextStartedActivity();
		assertEquals(LayoutList.class.getName(), up.getComponent().getClassName());
		assertTrue(record.isFinishing());

		ShowRecord again = openLayout("Contacts", "admin", "People");
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}
}
