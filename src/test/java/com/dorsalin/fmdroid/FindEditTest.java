/*
 * Tests ShowRecord's find and edit forms through the same server and login path as the other
 * screen tests, and also FindListAdapter and EditListAdapter built by hand. Helpers find a field's
 * row in the form list by its label and return the widgets in its contentHolder. Mode changes go
 * through RecordScreenTest's menu and then awaitLoaded, since a find or a commit goes to the
 * server on a worker thread. Results are read with RecordScreenTest's counter and field. On the
 * short h400dp screens, rows exist only while visible, so tests scroll to a row before using it.
 */
package com.dorsalin.fmdroid;

import static com.dorsalin.fmdroid.RecordScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The record screen's find and edit modes against the stand-in, jobs 17 and 18. */
@RunWith(AppTestRunner.class)
public class FindEditTest extends AppTestSupport {

	/** The widgets of a field's row in the find or edit form, one per repetition. */
	static List<View> widgets(ShowRecord record, String field) {
		// Only rows the ListView has built are its children. A field scrolled out of sight is
		// therefore reported as not in the form.
		ListView list = (ListView) record.findViewById(R.id.fieldListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.fieldName)).getText().toString().equals(field)) {
				ViewGroup holder = (ViewGroup) row.findViewById(R.id.contentHolder);
				List<View> views = new ArrayList<View>();
				// One child per repetition: Phone, with two repetitions, gives two EditTexts. A
				// checkbox field gives a single LinearLayout that holds its boxes.
				for (int y = 0; y < holder.getChildCount(); y++) {
					views.add(holder.getChildAt(y));
				}
				return views;
			}
		}
		throw new AssertionError(field + " not in the form");
	}

	static View widget(ShowRecord record, String field) {
		// The first repetition's widget, which for most fields is the only one.
		return widgets(record, field).get(0);
	}

	/**
	 * The menu item alone may start server work. Waiting keeps the next assertion from reading the
	 * screen before the result has been posted.
	 */
	static void enter(ShowRecord record, int menuItem) {
		menu(record, menuItem);
		awaitLoaded();
	}

	/**
	 * Opens the field's choice dialog and clicks the item by its index. For Priority, index 1
	 * gives "Low". idle runs the click listener before this returns.
	 */
	static void choose(ShowRecord record, String field, int item) {
		widget(record, field).performClick();
		shadowOf(alert()).clickOnItem(item);
		idle();
	}

	/**
	 * The month is zero-based, as in DatePicker. So (2000, 0, 2) shows as "01/02/2000" after the
	 * commit below.
	 */
	static void pickDate(ShowRecord record, String field, int year, int month, int day) {
		widget(record, field).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		press(picker, DatePickerDialog.BUTTON_POSITIVE);
	}

	/**
	 * Clicks the radio button or checkbox in the group that shows the text, then lets the main
	 * looper run its listener.
	 */
	static void tick(View group, String text) {
		withText(group, text).performClick();
		idle();
	}

	@Test
	public void findFormShowsAWidgetPerFieldAndRepetition() {
		// Each kind of field gets its own widget. Text gets an EditText and a number gets a
		// numeric input class. A date gets a Button and radio values get a group of buttons. A
		// popup gets a Button, and a list of typed values gets an InstantAutoComplete with three
		// suggestions. Checkboxes get a row of three boxes, and each Phone repetition gets a
		// widget. A calculation gets a label with no value, and a container gets fixed text.
		ShowRecord record = openLayout("Contacts", "admin", "People");
		enter(record, R.id.find);
		assertEquals("Find Records", record.getSupportActionBar().getTitle());
		assertEquals(EditText.class, widget(record, "Name").getClass());
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) widget(record, "Age")).getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(Button.class, widget(record, "Birthday").getClass());
		assertEquals(List.of("Open", "Closed"), texts(widget(record, "Status")));
		assertEquals(Button.class, widget(record, "Priority").getClass());
		InstantAutoComplete city = (InstantAutoComplete) widget(record, "City");
		assertEquals(3, city.getAdapter().getCount());
		assertEquals(3, ((LinearLayout) widget(record, "Colours")).getChildCount());
		assertEquals(2, widgets(record, "Phone").size());
		assertEquals("Calculated Value: ", ((TextView) widget(record, "Label")).getText().toString());
		assertEquals("Container Data", ((TextView) widget(record, "Attachment")).getText().toString());
	}

	@Test
	public void performFindSendsEachWidgetsValueAndShowsTheFoundSet() {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		// The find is started from the second record. The found set still opens on record 1, and
		// the counter reads 1 found out of 3 in all.
		record.nextRecord(null);
		awaitLoaded();
		enter(record, R.id.find);
		// Priority Low together with Status Open matches only Cara Cole.
		choose(record, "Priority", 1);
		assertEquals("Low", ((Button) widget(record, "Priority")).getText().toString());
		tick(widget(record, "Status"), "Open");
		enter(record, R.id.find_perform);
		assertEquals("Record 1 - Found 1 of 3", counter(record));
		assertEquals(List.of("Cara Cole"), field(record, "Name"));
		assertEquals("Browse Records", record.getSupportActionBar().getTitle());

		enter(record, R.id.find);
		((EditText) widgets(record, "Phone").get(1)).setText("555-0102");
		enter(record, R.id.find_perform);
		assertEquals(List.of("Ann Archer"), field(record, "Name"));

		enter(record, R.id.find);
		// Month 10 means November, so the date is 11/02/1973. With the partial city "bos" it
		// matches only Bob Baker.
		pickDate(record, "Birthday", 1973, 10, 2);
		((InstantAutoComplete) widget(record, "City")).setText("bos");
		enter(record, R.id.find_perform);
		assertEquals("Record 1 - Found 1 of 3", counter(record));
		assertEquals(List.of("Bob Baker"), field(record, "Name"));
	}

	@Test
	public void aFindByATickedBoxShowsOnlyTheRecordsHoldingIt() {
		ShowRecord record = openLayout("Contacts", "admin", "People");
		enter(record, R.id.find);
		tick(widget(record, "Colours"), "Blue");
		enter(record, R.id.find_perform);
		assertEquals("Record 1 - Found 1 of 3", counter(record));
		assertEquals(List.of("Ann Archer"), field(record, "Name"));
	}

	@Test
	public void aFindWithNoMatchShowsFoundZeroAndTheFormOpensAgain() {
		// With no match, the counter drops the record number and shows no toast. Edit mode is then
		// refused with "No Records Found" and the screen stays in browse mode.
		ShowRecord record = openLayout("Contacts", "admin", "People");
		enter(record, R.id.find);
		((EditText) widget(record, "Name")).setText("Zed");
		enter(record, R.id.find_perform);
		assertEquals("Found 0 of 3", counter(record));
		assertEquals(null, toast());
		enter(record, R.id.edit);
		assertEquals("No Records Found", toast());
		assertEquals("Browse Records", record.getSupportActionBar().getTitle());

		// The find form still opens on an empty found set. Cancel and back both return to browse
		// mode, and back does not finish the activity. The empty found set is kept.
		enter(record, R.id.find);
		assertEquals(EditText.class, widget(record, "Name").getClass());
		enter(record, R.id.find_cancel);
		assertEquals("Browse Records", record.getSupportActionBar().getTitle());
		enter(record, R.id.find);
		record.onBackPressed();
		awaitLoaded();
		assertFalse(record.isFinishing());
		assertEquals("Found 0 of 3", counter(record));
	}

	@Test
	public void editFormIsPrefilledAndCommitSendsEveryKindOfChange() {
		// The edit form starts from the record. The date shows as 03/14/1990, one radio button is
		// checked and Priority's Button shows "High". Colours has Red and Blue ticked of Red,
		// Green and Blue, and the Label shows the calculation's value.
		ShowRecord record = openLayout("Contacts", "admin", "People");
		enter(record, R.id.edit);
		assertEquals("Edit Record", record.getSupportActionBar().getTitle());
		assertEquals("Ann Archer", ((EditText) widget(record, "Name")).getText().toString());
		assertEquals("03/14/1990", ((Button) widget(record, "Birthday")).getText().toString());
		RadioGroup status = (RadioGroup) widget(record, "Status");
		assertEquals("Open", ((RadioButton) status.findViewById(status.getCheckedRadioButtonId())).getText().toString());
		assertEquals("High", ((Button) widget(record, "Priority")).getText().toString());
		assertEquals("Berlin", ((InstantAutoComplete) widget(record, "City")).getText().toString());
		LinearLayout colours = (LinearLayout) widget(record, "Colours");
		assertEquals(List.of(true, false, true), List.of(((CheckBox) colours.getChildAt(0)).isChecked(),
				((CheckBox) colours.getChildAt(1)).isChecked(), ((CheckBox) colours.getChildAt(2)).isChecked()));
		assertEquals("Calculated Value: Ann Archer Berlin", ((TextView) widget(record, "Label")).getText().toString());

		// Focus passes over a popup, a checkbox and the text field before any typing. The commit
		// then also covers edits made after focus moved between widget kinds.
		widget(record, "Priority").requestFocus();
		((LinearLayout) widget(record, "Colours")).getChildAt(0).requestFocus();
		widget(record, "Name").requestFocus();
		((EditText) widget(record, "Name")).setText("Ann Smith");
		((EditText) widgets(record, "Phone").get(1)).setText("555-9999");
		choose(record, "Priority", 1);
		InstantAutoComplete city = (InstantAutoComplete) widget(record, "City");
		// The field must have focus for its suggestions to show. AutoCompleteTextView filters off
		// the main thread, so await polls until only one city matches "Ma". Choosing it completes
		// to "Madrid".
		city.requestFocus();
		city.setText("Ma");
		await(() -> city.isPopupShowing() && city.getAdapter().getCount() == 1);
		city.setListSelection(0);
		city.performCompletion();
		tick(widget(record, "Status"), "Closed");
		// Colours start as Red and Blue. Ticking Green adds it and ticking Blue removes it, so the
		// committed value is "Red\nGreen": values are joined by newlines in list order.
		tick(widget(record, "Colours"), "Green");
		tick(widget(record, "Colours"), "Blue");
		pickDate(record, "Birthday", 2000, 0, 2);
		enter(record, R.id.edit_commit);

		assertEquals("Browse Records", record.getSupportActionBar().getTitle());
		// The commit keeps the found set and position. The first Phone repetition, left alone,
		// keeps 555-0101.
		assertEquals("Record 1 - Found 3 of 3", counter(record));
		assertEquals(List.of("Ann Smith"), field(record, "Name"));
		assertEquals(List.of("555-0101", "555-9999"), field(record, "Phone"));
		assertEquals(List.of("Low"), field(record, "Priority"));
		assertEquals(List.of("Madrid"), field(record, "City"));
		assertEquals(List.of("Closed"), field(record, "Status"));
		assertEquals(List.of("Red\nGreen"), field(record, "Colours"));
		assertEquals(List.of("01/02/2000"), field(record, "Birthday"));
		// The Label comes back from the server worked out again from the new name and city.
		assertEquals(List.of("Ann Smith Madrid"), field(record, "Label"));
	}

	@Test
	public void cancelAndBackLeaveEditModeWithoutSending() {
		ShowRecord record = openLayout("Inventory", "stock", "Items");
		// Leaves edit mode once by the cancel item and once by back. Each time the typed "Screws"
		// must be dropped.
		for (Runnable leave : new Runnable[] { () -> enter(record, R.id.edit_cancel), record::onBackPressed }) {
			enter(record, R.id.edit);
			((EditText) widget(record, "Item")).setText("Screws");
			leave.run();
			awaitLoaded();
			assertEquals("Browse Records", record.getSupportActionBar().getTitle());
			assertEquals(List.of("Bolts"), field(record, "Item"));
		}
		// Moving to the next record and back reloads this one from the server. "Bolts" there shows
		// that nothing was sent.
		record.nextRecord(null);
		awaitLoaded();
		record.prevRecord(null);
		awaitLoaded();
		assertEquals(List.of("Bolts"), field(record, "Item"));
	}

	@Test
	public void aFindNeedsARecordToHaveComeBackToBuildItsForm() {
		ShowRecord items = openLayout("Inventory", "stock", "Items");
		// Two deletions empty the Items layout, as the counter of 0 found out of 0 confirms after
		// it is reopened.
		for (int i = 0; i < 2; i++) {
			menu(items, R.id.delete_record);
			press(alert(), AlertDialog.BUTTON_POSITIVE);
			awaitLoaded();
		}
		ShowRecord empty = openLayout("Inventory", "stock", "Items");
		assertEquals("Found 0 of 0", counter(empty));
		// Clears the earlier toasts, so toast() can only return one raised by this find.
		ShadowToast.reset();
		enter(empty, R.id.find);
		assertEquals("No Records Found", toast());
		assertEquals("Browse Records", empty.getSupportActionBar().getTitle());
	}

	/**
	 * A one-field column with the given style and repetitions, naming the value list "Missing".
	 * The empty LayoutFeaturesHandler used below has no such list.
	 */
	private static FMColumn column(String name, String style, int repetitions) {
		FMColumn column = new FMColumn(false, false, false, repetitions, name, false, false, "text", false, "normal");
		column.setStyle(style);
		column.setValueListName("Missing");
		return column;
	}

	@Test
	public void formsOfferNoChoicesForAValueListTheLayoutLacksAndKeepEveryDateRepetition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Mood and Tags each hold one empty value. Visits has two date repetitions to edit.
		FMColumn[] columns = { column("Mood", "RADIOBUTTONS", 1), column("Tags", "CHECKBOX", 1), column("Visits", "CALENDAR", 2) };
		ArrayList<LinkedList<String>> values = new ArrayList<LinkedList<String>>();
		values.add(new LinkedList<String>(List.of("")));
		values.add(new LinkedList<String>(List.of("")));
		values.add(new LinkedList<String>(List.of("01/01/2000", "02/02/2000")));
		FindListAdapter find = new FindListAdapter(columns, new LayoutFeaturesHandler(), activity);
		EditListAdapter edit = new EditListAdapter(columns, values, new LayoutFeaturesHandler(), activity);
		ListView list = new ListView(activity);
		for (BaseAdapter adapter : new BaseAdapter[] { find, edit }) {
			for (int i = 0; i < 2; i++) {
				// In both adapters, rows 0 and 1 keep their choice container, but it holds no
				// buttons or boxes.
				ViewGroup holder = (ViewGroup) adapter.getView(i, null, list).findViewById(R.id.contentHolder);
				assertEquals(0, ((ViewGroup) holder.getChildAt(0)).getChildCount());
			}
		}
		// Edits the second Visits date to 4 March 2001 (month 2 is zero-based). The edited fields
		// must then hold both repetitions, with the first unchanged. Only the second is compared
		// with the Button's own text, not with a fixed format.
		ViewGroup visits = (ViewGroup) edit.getView(2, null, list).findViewById(R.id.contentHolder);
		visits.getChildAt(1).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2001, 2, 4);
		press(picker, DatePickerDialog.BUTTON_POSITIVE);
		String picked = ((Button) visits.getChildAt(1)).getText().toString();
		assertNotEquals("02/02/2000", picked);
		assertEquals(List.of("01/01/2000", picked), edit.getEditedFields().get("Visits"));
	}

	/**
	 * setSelection brings that position's row into view, and idle lets the list lay it out so
	 * lookups can find it.
	 */
	static void scrollTo(ShowRecord record, int position) {
		((ListView) record.findViewById(R.id.fieldListView)).setSelection(position);
		idle();
	}

	@Test
	@Config(qualifiers = "h400dp")
	public void aFindFormLongerThanTheScreenKeepsAndSendsCriteriaScrolledOutOfSight() {
		// On a 400dp-high screen, Phone (row 9) and City (row 3) are not on screen together. Text
		// typed into each must survive its row being scrolled away and rebuilt. Both criteria must
		// be sent: 555-0102 with "Ber" finds only Ann Archer.
		ShowRecord record = openLayout("Contacts", "admin", "People");
		enter(record, R.id.find);
		scrollTo(record, 9);
		((EditText) widgets(record, "Phone").get(1)).setText("555-0102");
		scrollTo(record, 0);
		scrollTo(record, 3);
		((InstantAutoComplete) widget(record, "City")).setText("Ber");
		scrollTo(record, 9);
		assertEquals("555-0102", ((EditText) widgets(record, "Phone").get(1)).getText().toString());
		scrollTo(record, 0);
		enter(record, R.id.find_perform);
		assertEquals("Record 1 - Found 1 of 3", counter(record));
		assertEquals(List.of("Ann Archer"), field(record, "Name"));
	}

	@Test
	@Config(qualifiers = "h400dp")
	public void anEditedChoiceStaysWhenItsRowScrollsAwayAndBack() {
		// Green is ticked, row 6 scrolled away and back, then Red unticked. Starting from Red and
		// Blue, the commit must give "Green\nBlue". The first tick is lost if the rebuilt row
		// forgets it.
		ShowRecord record = openLayout("Contacts", "admin", "People");
		enter(record, R.id.edit);
		scrollTo(record, 6);
		tick(widget(record, "Colours"), "Green");
		scrollTo(record, 0);
		scrollTo(record, 6);
		tick(widget(record, "Colours"), "Red");
		enter(record, R.id.edit_commit);
		scrollTo(record, 6);
		assertEquals(List.of("Green\nBlue"), field(record, "Colours"));
	}
}
