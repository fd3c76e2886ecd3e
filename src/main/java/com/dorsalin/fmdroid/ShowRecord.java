/*
 * Shows the records of a remote database server one at a time, read through the server's XML
 * interface, and switches between browse, find and edit modes. Each action builds a request URL
 * from the session settings and the query state in extras. startProcessQuery then parses the XML
 * reply on a worker thread into a RecordHandler and posts a Runnable through mHandler, which
 * updates the views on the main thread. recordHandler, lastGoodRecordHandler, resultCount, extras
 * and mode are shared by the worker threads, the dialogs and the menu. Find and edit first load
 * layout details into lfh and then swap the content view; resetToBrowse restores the browse view
 * and runs the current query again.
 */
package com.dorsalin.fmdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ShowRecord extends SherlockActivity {
	
	/**
	 * Separator for per-layout script names. When a name of the form "<layout>_-_<name>" matches
	 * the current layout, it is listed without its prefix: on layout "Contacts",
	 * "Contacts_-_Export" shows as "Export", and "Invoices_-_Print" is left out.
	 */
	private static final String SCRIPTCHECK_VAL = "_-_";

	/**
	 * Progress dialog shared by all loads. Whoever starts a load creates or reuses it, and the UI
	 * Runnable at the end of the chain dismisses it.
	 */
	private ProgressDialog dialog;
	private ProgressBar pb;
	private Dialog downloadDialog;
	/**
	 * Written by the worker thread in loadScriptList and read by showScriptList only after that
	 * Runnable is posted, so the read sees the finished value.
	 */
	private String scriptString;
	private boolean shouldContinue;
	
	private final String PATH = Environment.getExternalStorageDirectory()
			+ "/Download/" + "FMDroid/";
	private final Handler mHandler = new Handler();
	/**
	 * Either "browse", "find" or "edit"; onCreateOptionsMenu and onBackPressed choose their
	 * behaviour from it.
	 */
	private String mode = "browse";
	private HashMap<String, FMValueList> valueListMap = new HashMap<String, FMValueList>();
	private int currentSize = 0;
	private int totalSize = 0;
	private File file = null;
	
	// Timeout Value
	static final int timeout = 10000;
	
	// List View Layout Params
	private static RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);

	// Transition Variables
	private int resultCount;
	/**
	 * Query state of the browse view: the record offset (skip), sort, find fields, script name and
	 * record ID. getExtras turns it into the "&..." string that createURLFromExtras appends.
	 */
	private QueryExtra extras = new QueryExtra();
	/**
	 * Result of the most recent query, even an empty one. The worker thread replaces it before it
	 * posts the follow-up Runnable.
	 */
	private RecordHandler recordHandler;
	/**
	 * Last result that held at least one record. It supplies the total for "Found 0 of N" and the
	 * field list for find mode.
	 */
	private RecordHandler lastGoodRecordHandler;
	/**
	 * Layout details (field types, value lists) filled by getEditFieldInfo and handed to the find
	 * and edit adapters.
	 */
	private LayoutFeaturesHandler lfh = new LayoutFeaturesHandler();
	/**
	 * 1 slides the new record in from the right, 2 from the left, and 0 (or any other value) swaps
	 * it without animation.
	 */
	private Integer animateDirection = 1;
	
	// Logger
	private static final Logger log = Logger.getLogger(ShowRecord.class.getName());
	
	// Called after getting the results from the server.
	final Runnable mUpdateResultsForBrowse = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread after a browse load. It then stores the ID of the record
			// just shown in extras, so later queries carry it.
			updateResultsInUiForBrowse();
			extras.setRecordID(recordHandler.getRecordID());
		}

	};

	// Called after getting info about the fields. Used for entering FIND mode.
	final Runnable updateFindRunnable = new Runnable() {
		public void run() {
			// mode is set before the menu is invalidated, so that onCreateOptionsMenu inflates the
			// find menu.
			mode = "find";
			updateFindUI();
			getSherlock().dispatchInvalidateOptionsMenu();
		}
	};

	// Called after getting info about the fields. Used for entering EDIT mode.
	final Runnable updateEditRunnable = new Runnable() {
		public void run() {
			// Same order as for find: mode first, then the menu rebuild picks the edit menu.
			mode = "edit";
			updateEditUI();
			getSherlock().dispatchInvalidateOptionsMenu();
		}
	};
	
	// Called after getting list of scripts. Used to run scripts.
	final Runnable showScriptList = new Runnable() {
		public void run() {
			Context context = ShowRecord.this;
			// Closes the dialog opened by loadScriptList before any toast or list dialog appears.
			dialog.dismiss();
			final SessionManager session = new SessionManager(getApplicationContext());
			// null or "" comes back when the server sent no script names or the request failed.
			if (scriptString == null || scriptString.length() == 0) {
				Toast.makeText(context, "No Scripts Available", Toast.LENGTH_SHORT).show();
			} else {
				// Decided once for the whole list: if any name has the separator, only names
				// prefixed with the current layout are kept, and every name without it is dropped.
				final Boolean containsScriptCheckVal = scriptForFMDroidCheck(scriptString);
				String[] scriptArray = scriptString.split("\n");
				final LinkedList<String> scriptList = new LinkedList<String>();
				for (String script : scriptArray) {
					if (containsScriptCheckVal) {
						// The name is cut after the first separator. For layout "Main",
						// "Main_-_Print Report" becomes "Print Report".
						if (script.contains(session.getLayout() + SCRIPTCHECK_VAL)) {
							scriptList.add(script.substring(script.indexOf(SCRIPTCHECK_VAL) + SCRIPTCHECK_VAL.length(), script.length()));
						}
					} else {
						scriptList.add(script);
					}
				}
					
				if (scriptList.isEmpty()) {
					Toast.makeText(context, "No Scripts Available", Toast.LENGTH_SHORT).show();
				}

				// One radio button is added for each kept name. The dialog is built even when the
				// list is empty.
				LinearLayout textEntryView = (LinearLayout) LayoutInflater
						.from(context).inflate(R.layout.scriptpopup, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ShowRecord.this);
				alert.setView(textEntryView);
				final RadioGroup scriptRG = (RadioGroup) textEntryView
						.findViewById(R.id.scriptGroup);
				for (String script : scriptList) {
					RadioButton rb = new RadioButton(ShowRecord.this);
					rb.setText(script);
					scriptRG.addView(rb);
				}

				alert.setPositiveButton("Run",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// With per-layout names in use, the layout prefix is put back, so
								// the server gets the full name it listed, e.g. "Main_-_Print
								// Report".
								SessionManager session = new SessionManager(
										getApplicationContext());

								String scriptName;
								RadioButton checked = (RadioButton) scriptRG
										.findViewById(scriptRG.getCheckedRadioButtonId());
								// Run with no script chosen (or none listed) runs nothing.
								if (checked == null) {
									return;
								}
								if (containsScriptCheckVal) {
									scriptName = session.getLayout()
											+ SCRIPTCHECK_VAL
											+ checked.getText().toString();
								} else {
									scriptName = checked.getText().toString();
								}

								// The script runs as part of the current query, starting from the
								// first record and without animation. Its result is shown through
								// the normal browse update.
								extras.setScriptName(scriptName);
								extras.setSkip(0);
								animateDirection = 0;
								startProcessQuery(createURLFromExtras(extras.getExtras()), mUpdateResultsForBrowse);
							}
						});

				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								 dialog.cancel();
							}
						});
				alert.show();
			} 
		}
	};
	
	/* *************************************************************************
	 * Overridden Methods
	 ***************************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// First load: find all records and fetch at most one, starting at offset 0. The string is
		// a local literal, not the extras field.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String extras = "&-skip=0&-max=1&-findall";
		URL url = createURLFromExtras(extras);
		animateDirection = 1;
		startProcessQuery(url, mUpdateResultsForBrowse);

	}

	/* *************************************************************************
	 * Networking + UI Methods
	 ***************************************************************************
	 */

	/**
	 * This method has to be given a URL with all of the Query Extras parameters
	 * included. The URL is recreated each time by appending the extras onto
	 * the base URL string and then reparsing.
	 * 
	 * @param string
	 *            the query extras that should be placed onto the baseURL,
	 *            starting with a "&"
	 * @return the correct URL
	 */
	private URL createURLFromExtras(String string) {
		// Session values are read on every call, so changes made by startProcessQuery (layout,
		// database) apply to the next URL.
		SessionManager session = new SessionManager(this);
		String protocol = session.getProtocol();
		String serverAddress = session.getServerAddress();
		String database = session.getDatabaseName();
		String layout = session.getLayout();
		String databaseEncoded = URLEncoder.encode(database);
		String layoutEncoded = URLEncoder.encode(layout);
		// Only the database and layout are encoded here; the server address goes in as typed, so
		// that a port (host:port) stays one. The extras are appended as given, so they must
		// already be encoded and start with "&". If the result is not a valid URL, null is
		// returned.
		String urlString = protocol
				+ "://" + serverAddress + "/fmi/xml/fmresultset.xml?-db="
				+ databaseEncoded + "&-lay=" + layoutEncoded + string;
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		log.info("Created URL: " + url);

		return url;
	}

	/**
	 * Starts the progress bar and queries the server using the URL provided.
	 * Once done, the provided Runnable is run.
	 * 
	 * @param queryURL
	 *            the URL to hit
	 * @param doAfter
	 *            the Runnable to run once the Process is complete, allowing
	 *            UI elements to be updated.
	 */
	private void startProcessQuery(final URL queryURL,
			final Runnable doAfter) {
		// A dialog that is still showing is reused. When a chained load (deleteRecord,
		// performEdit) starts another query before dismissing, only one dialog stays on screen,
		// and the last browse update closes it.
		if (dialog == null || !dialog.isShowing()) {
			dialog = ProgressDialog.show(ShowRecord.this, "",
					"Loading. Please wait...", true);
			dialog.setCancelable(false);
			dialog.show();
		}

		// The network call and parse run off the main thread. The shared fields are set here, and
		// the UI reads them only in doAfter, which mHandler runs on the main thread where the
		// activity created it.
		Thread t = new Thread() {
			public void run() {
				RecordHandler tempHandler = processQuery(queryURL); 
				// Only results with records become lastGoodRecordHandler, so a find that matches
				// nothing keeps the earlier total and field list.
				if (tempHandler.getResultCount() > 0) {
					lastGoodRecordHandler = tempHandler;
				}
				recordHandler = tempHandler;
				
				SessionManager session = new SessionManager(getApplicationContext());
				// The layout and database names the server reports are saved to the session and go
				// into the next URL. An empty or missing layout leaves the session unchanged.
				if (recordHandler.getLayout() != null && !recordHandler.getLayout().equals("")) {
					session.setLayout(recordHandler.getLayout());
					session.setDatabaseName(recordHandler.getDatabase());
				}
				resultCount = recordHandler.getResultCount();
				// doAfter must dismiss the dialog itself or start another load whose Runnable
				// does.
				mHandler.post(doAfter);
			}
		};
		t.start();
	}
	
	/**
	 * Starts the progress bar and loads the list of scripts into memory and
	 * creates a listing of the ones from the current layout.
	 */
	private void loadScriptList() {
		// Always opens a new dialog; showScriptList dismisses it.
		dialog = ProgressDialog.show(ShowRecord.this, "",
				"Loading. Please wait...", true);
		dialog.setCancelable(false);
		dialog.show();
		
		Thread t = new Thread() {
			public void run() {
				// Blocks this worker thread for the HTTP call; the result is handed over through
				// the scriptString field.
				scriptString = retrieveScriptList();
				mHandler.post(showScriptList);
			}
		};
		t.start();
	}

	/**
	 * Updates the UI after querying the server. If no records are found, the
	 * counter shows zero; any server error code other than 401 is shown in a
	 * Toast.
	 */
	private void updateResultsInUiForBrowse() {
		Button numberButton = (Button) findViewById(R.id.recordNumberButton);
		LinkedList<FMColumn> columns = recordHandler.getColumns();

		// No columns or no found records: the current list is left as it is and only the counter
		// changes. For example, "Found 0 of 250" takes its total from the last result that held
		// records.
		if (columns.isEmpty()
				|| recordHandler.getResultCount() == 0) {
			if (lastGoodRecordHandler != null) {
				numberButton.setText("Found 0 of "
						+ lastGoodRecordHandler.getTotalRecords());
			} else {
				numberButton.setText("Found 0 of 0");
			}
		} else {
			// The record list is replaced, not refilled. A new ListView gets the same ID and
			// parent, and the old one is removed afterwards, so later findViewById calls return
			// the new list.
			ListView oldRecord = (ListView) findViewById(R.id.fieldListView);
			RelativeLayout parent = (RelativeLayout) oldRecord.getParent();

			ListView newListView = new ListView(this);
			// The params object is static and shared. The rule keeps each new list above the
			// footer.
			listViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.browseFooter);
			newListView.setLayoutParams(listViewLayoutParams);
			newListView.setId(R.id.fieldListView);
			parent.addView(newListView);

			FMColumn[] columnArray = columns.toArray(new FMColumn[columns.size()]);
			ArrayList<LinkedList<String>> valuesArrayList = recordHandler.getValues();
			RecordListAdapter flvAdapter = new RecordListAdapter(columnArray, valuesArrayList, this);
			newListView.setAdapter(flvAdapter);

			if (animateDirection == 1) {
				Animation incomingAnimation = AnimationUtils.loadAnimation(
						ShowRecord.this, R.anim.animation_enter_right_fast);
				Animation outgoingAnimation = AnimationUtils.loadAnimation(
						ShowRecord.this, R.anim.animation_leave_left_fast);

				newListView.startAnimation(incomingAnimation);
				oldRecord.startAnimation(outgoingAnimation);
			} else if (animateDirection == 2) {
				Animation incomingAnimation = AnimationUtils.loadAnimation(
						ShowRecord.this, R.anim.animation_enter_left_fast);
				Animation outgoingAnimation = AnimationUtils.loadAnimation(
						ShowRecord.this, R.anim.animation_leave_right_fast);

				newListView.startAnimation(incomingAnimation);
				oldRecord.startAnimation(outgoingAnimation);
			}

			// The old list is removed straight after its leave animation starts.
			parent.removeView(oldRecord);
			resultCount = recordHandler.getResultCount();

			SessionManager session = new SessionManager(this);
			session.setLayout(recordHandler.getLayout());
			session.setDatabaseName(recordHandler.getDatabase());

			// offset 4, 12 found, 200 in total: "Record 5 - Found 12 of 200".
			numberButton.setText("Record "
					+ String.valueOf(extras.getSkip().intValue() + 1) + " - Found "
							+ resultCount + " of "
					+ recordHandler.getTotalRecords());
		}

		// Server errors are checked whether or not a record came back.
		showServerError();

		// Closes the progress dialog for every load that ends in this method.
		dialog.dismiss();
	}

	private void showServerError() {
		// Error codes 0 and 401 produce no toast; any other code is shown as a number.
		int errorCode = recordHandler.getErrorCode();
		if (errorCode != 0 && errorCode != 401) {
			Toast.makeText(this, "FileMaker Server Error: " + errorCode,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This method takes a URL and runs its XML contents through a SAX Parser
	 * using a RecordHandler and returns the Records stored in that
	 * RecordHandler.
	 * 
	 * @param queryURL
	 *            the URL to be saxParsed for data
	 * @return the RecordHandler with URL contents
	 */
	private RecordHandler processQuery(URL queryURL) {

		// Runs on a worker thread; the activity is used only to read the session.
		SessionManager session = new SessionManager(this);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
		} catch (Exception e) {
			e.printStackTrace();
		}

		XMLReader xr = null;
		try {
			xr = sp.getXMLReader();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		// The handler collects the SAX events. It is returned even if the connection or the parse
		// fails, holding whatever was parsed up to that point.
		final RecordHandler rh = new RecordHandler();
		xr.setContentHandler(rh);

		String username = session.getUsername();
		String password = session.getPassword();
		// Missing credentials become empty strings, so toCharArray below has a string to work on.
		if (username == null) {
			username = "";
		}
		if (password == null) {
			password = "";
		}

		final String un = username;
		final String pw = password;

		// The default Authenticator is global to the process. HttpURLConnection asks it for
		// credentials when the server asks for authentication, and it stays in place for all later
		// requests.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(un, pw.toCharArray());
			}
		});

		HttpURLConnection conn = null;
		InputStream in;

		try {
			conn = (HttpURLConnection) queryURL.openConnection();
			// POST with an empty body: every parameter travels in the query string. Connect and
			// read each time out after 10 seconds.
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			in = new BufferedInputStream(conn.getInputStream());
			xr.parse(new InputSource(in));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
		log.info("Fetched URL: " + queryURL.toString());

		return rh;
	}

	public void nextRecord(View v) {
		// skip is the 0-based offset in the found set, so it stays below resultCount. With 3 found
		// and skip 2, nothing happens.
		Integer skipVal = extras.getSkip();
		if (skipVal.intValue() < resultCount - 1) {
			extras.setSkip(skipVal.intValue() + 1);
			animateDirection = 1;
			startProcessQuery(createURLFromExtras(extras.getExtras()), mUpdateResultsForBrowse);
		}
	}

	public void prevRecord(View v) {
		Integer skipVal = extras.getSkip();
		// Stops at the first record (offset 0).
		if (skipVal.intValue() > 0) {
			extras.setSkip(skipVal.intValue() - 1);
			animateDirection = 2;
			startProcessQuery(createURLFromExtras(extras.getExtras()), mUpdateResultsForBrowse);
		}
	}

	public void goToRecord(View v) {

		final View textEntryView = LayoutInflater.from(ShowRecord.this).inflate(
				R.layout.gotorecorddialog, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(ShowRecord.this);
		alert.setView(textEntryView);

		alert.setPositiveButton("Go", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText gotoNumber = (EditText) textEntryView
						.findViewById(R.id.recordNumberEditText);
				// Text that is not a number becomes null, and the tap is then ignored without a
				// message.
				Integer val;
				try {
					val = Integer.parseInt(gotoNumber.getText().toString());
				} catch (NumberFormatException e) {
					val = null;
				}
				if (val != null) {
					// Entries count from 1. With 12 found, 12 moves to offset 11, while 0 or 13
					// shows the toast.
					if (val.intValue() <= 0
							|| val.intValue() > recordHandler.getResultCount()) {
						Toast.makeText(ShowRecord.this,
								"Invalid Record Number", Toast.LENGTH_SHORT)
								.show();
					} else {
						Integer skip = extras.getSkip();
						// The slide direction follows the jump. Going from record 3 to 7 slides
						// from the right, from 7 to 3 slides from the left, and the same record
						// shows without animation.
						if (val.intValue() - 1 > skip.intValue()) {
							animateDirection = 1;
						} else if (val.intValue() - 1 < skip.intValue()) {
							animateDirection = 2;
						} else {
							animateDirection = 0;
						}

						extras.setSkip(val.intValue() - 1);
						String extrasString = extras.getExtras();

						startProcessQuery(createURLFromExtras(extrasString), mUpdateResultsForBrowse);
					}
				}
			}
		});

		alert.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						 dialog.cancel();
					}
				});

		alert.setNegativeButton("Show All",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// A fresh QueryExtra drops the find fields, sort, script and offset, so
						// the default query is sent.
						extras = new QueryExtra();
						String extrasString = extras.getExtras();
						animateDirection = 0;

						startProcessQuery(createURLFromExtras(extrasString), mUpdateResultsForBrowse);
					}
				});

		alert.show();
	}

	public void sortRecordsPopup() {
		final LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(
				ShowRecord.this).inflate(R.layout.sortpopup, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(ShowRecord.this);
		alert.setView(textEntryView);

		final RadioGroup fieldList = (RadioGroup) textEntryView
				.findViewById(R.id.fieldGroup);

		// The first button means no sort. It is checked below by its ID, which RadioGroup gives to
		// a child without one when the child is added, so the ID is read after addView.
		RadioButton rb = new RadioButton(this);
		rb.setText("--No Sort--");
		fieldList.addView(rb);

		int id = rb.getId();

		// One button for each field of the current record, labelled with the field name.
		for (FMColumn eachColumn : recordHandler.getColumns()) {
			RadioButton fieldButton = new RadioButton(this);
			fieldButton.setText(eachColumn.getName());
			fieldList.addView(fieldButton);
		}

		fieldList.check(id);

		alert.setPositiveButton("Sort",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// A checked button always exists here, because "--No Sort--" is
						// preselected.
						String field = ((RadioButton) fieldList
								.findViewById(fieldList
										.getCheckedRadioButtonId()))
								.getText().toString();

						RadioGroup rg = (RadioGroup) textEntryView
								.findViewById(R.id.orderGroup);
						// The order group comes from the popup layout. A button reading
						// "Ascending" gives ascending order, and any other checked button gives
						// descending.
						if (((RadioButton) textEntryView.findViewById(rg
								.getCheckedRadioButtonId())).getText()
								.toString().equals("Ascending")) {
							extras.setSortDirection(QueryExtra.ASCENDING);
						} else {
							extras.setSortDirection(QueryExtra.DESCENDING);
						}

						// Either way, the "--No Sort--" label or a blank name clears the sort
						// field.
						if (field.equals("--No Sort--")
								|| field.equalsIgnoreCase(""))
							field = "nosort";

						if (field.equals("nosort")) {
							extras.setSortField("");
						} else {
							extras.setSortField(field);
						}

						// The sorted set starts at its first record.
						extras.setSkip(0);
						resetToBrowse();

						String extraString = extras.getExtras();
						animateDirection = 0;
						startProcessQuery(createURLFromExtras(extraString), mUpdateResultsForBrowse);
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		alert.show();
	}

	/* *************************************************************************
	 * EDIT/FIND Mode Methods
	 ***************************************************************************
	 */
	/**
	 * Once the "Find" option is pressed in browse mode, this method gets the
	 * valuelists and field types from the server and passes the results to a
	 * Handler.
	 */
	
	public void enterFindMode() {
		// The find form is built from the fields of a record, so it needs one to have come back.
		if (lastGoodRecordHandler == null) {
			Toast.makeText(this, "No Records Found", Toast.LENGTH_SHORT).show();
			return;
		}
		dialog = ProgressDialog.show(ShowRecord.this, "",
				"Loading. Please wait...", true);
		dialog.setCancelable(false);
		dialog.show();

		Thread t = new Thread() {
			public void run() {
				getEditFieldInfo();
				mHandler.post(updateFindRunnable);
			}
		};
		t.start();
	}

	/**
	 * Method to be run once the layout info is retrieved from the getfieldinfo
	 * method.
	 */
	public void updateFindUI() {
		setContentView(R.layout.findmode);
		setContentView(R.layout.editmode);

		// The fields come from the last non-empty result, so the form still lists every field
		// after a find that matched nothing.
		LinkedList<FMColumn> newColumns = lastGoodRecordHandler.getColumns();

		if (newColumns.isEmpty()) {
			Toast.makeText(this, "No Records Found", Toast.LENGTH_SHORT).show();
		} else if (newColumns == null) {
			Toast.makeText(
					this,
					"A problem occurred while getting records from the server. Your request may be timing out.",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			ListView fieldListView = (ListView) findViewById(R.id.fieldListView);

			FMColumn[] columnArray = newColumns.toArray(new FMColumn[newColumns
					.size()]);
			// The adapter gets the same lfh that getEditFieldInfo just filled, with its field
			// types and value lists.
			FindListAdapter flvAdapter = new FindListAdapter(columnArray, lfh, this);
			fieldListView.setAdapter(flvAdapter);
		}

		dialog.dismiss();

	}

	/**
	 * Initiates the EDIT mode and queries the server for value-list
	 * information.
	 */
	public void enterEditMode(View v) {
		// Only a shown record can be edited: none is after a find that matched nothing.
		if (recordHandler.getResultCount() == 0) {
			Toast.makeText(this, "No Records Found", Toast.LENGTH_SHORT).show();
			return;
		}
		dialog = ProgressDialog.show(ShowRecord.this, "",
				"Loading. Please wait...", true);
		dialog.setCancelable(false);
		dialog.show();

		// Same two steps as find: fetch the layout details off the main thread, then build the
		// form in updateEditRunnable.
		Thread t = new Thread() {
			public void run() {
				getEditFieldInfo();
				mHandler.post(updateEditRunnable);
			}
		};
		t.start();
	}

	/**
	 * Method that runs once the information from the getfieldinfo method
	 * completes. Sets all of the editable fields and sets their onclicks.
	 */
	public void updateEditUI() {
		setContentView(R.layout.editmode);

		// Edit uses the record on screen (recordHandler), so the fields show its current values.
		LinkedList<FMColumn> newColumns = recordHandler.getColumns();

		if (newColumns.isEmpty()) {
			Toast.makeText(this, "No Records Found", Toast.LENGTH_SHORT).show();
		} else if (newColumns == null) {
			Toast.makeText(
					this,
					"A problem occurred while getting records from the server. Your request may be timing out.",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			ListView fieldListView = (ListView) findViewById(R.id.fieldListView);

			FMColumn[] columnArray = newColumns.toArray(new FMColumn[newColumns
					.size()]);
			ArrayList<LinkedList<String>> valuesArrayList = recordHandler
					.getValues();
			// Through lfh, the adapter can show the value lists and input types alongside the
			// record's values.
			EditListAdapter flvAdapter = new EditListAdapter(columnArray,
					valuesArrayList, lfh, this);
			fieldListView.setAdapter(flvAdapter);
		}

		dialog.dismiss();
	}

	/**
	 * FIND button method. Reads through list to create string for the url.
	 */
	public void performFind(View v) {
		ListView lv = (ListView) findViewById(R.id.fieldListView);

		// Every field is read, also those scrolled out of sight: the adapter keeps each row it
		// built, with what was entered in it.
		int numberOfFields = lv.getCount();

		HashMap<String, LinkedList<String>> values = new HashMap<String, LinkedList<String>>();
		for (int i = 0; i < numberOfFields; i++) {
			LinkedList<String> val = new LinkedList<String>();
			// With a null convertView, the adapter returns its own row for each position.
			View row = lv.getAdapter().getView(i, null, lv);
			LinearLayout contentHolder = (LinearLayout) row.findViewById(R.id.contentHolder);
			String fieldName = ((TextView) row.findViewById(R.id.fieldName)).getText().toString();
			for (int y = 0; y < contentHolder.getChildCount(); y++) {

				View o = contentHolder.getChildAt(y);

				try {
					// Classes are compared exactly, so a subclass never matches a parent's branch:
					// an InstantAutoComplete is read only by its own branch, and a plain TextView
					// adds "".
					if (o.getClass() == EditText.class) {
						val.add(((EditText) o).getText().toString());
					} else if (o.getClass() == Button.class) {
						val.add(((Button) o).getText().toString());
					} else if (o.getClass() == TextView.class) {
						val.add("");
					} else if (o.getClass() == InstantAutoComplete.class) {
						val.add(((InstantAutoComplete) o).getText().toString());
					} else if (o.getClass() == RadioGroup.class) {
						// The text of the checked radio button. If none is checked, the lookup
						// returns null and the catch below adds "".
						val.add(((RadioButton) o.findViewById(((RadioGroup) o)
								.getCheckedRadioButtonId())).getText()
								.toString());
					} else if (o.getClass() == LinearLayout.class) {
						// Check boxes: the ticked ones, one line each, as edit mode joins them.
						String checked = EditListAdapter.checkedValues((LinearLayout) o);
						if (checked.length() > 0) {
							val.add(checked);
						}
					}
				} catch (NullPointerException e) {
					// A missing view (e.g. no checked radio button) counts as an empty value.
					val.add("");
				}
			}
			// An empty EditText still adds "", so such a field is still passed to addSearchField.
			// Only rows whose holder has no readable child add nothing.
			if (val != null && val.size() > 0) {
				extras.addSearchField(fieldName, val);
			}
		}
		
		extras.setSkip(0);
		extras.setScriptName(""); // Resets the script name.
		resetToBrowse();

		animateDirection = 0;
		startProcessQuery(createURLFromExtras(extras.getExtras()), mUpdateResultsForBrowse);
	}

	private void resetToBrowse() {
		// Hides the keyboard while a text field still has focus, because setContentView is about
		// to remove that field.
		if (getCurrentFocus() != null
				&& getCurrentFocus() instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		}

		// mode changes before the menu is rebuilt, so the browse menu is inflated.
		mode = "browse";
		// The browse layout comes back with an empty list, and the query below refills it through
		// mUpdateResultsForBrowse.
		setContentView(R.layout.recordview);
		getSherlock().dispatchInvalidateOptionsMenu();

		animateDirection = 0;
		startProcessQuery(createURLFromExtras(extras.getExtras()), mUpdateResultsForBrowse);
	}

	/**
	 * Edit Mode EDIT button method. Retrieves the data from the field
	 * children and places them in the fieldname_value map to be passed to
	 * the EDIT URL query.
	 */
	private void performEdit() {
		ListView lv = (ListView) findViewById(R.id.fieldListView);
		// Works only while the edit adapter is on screen. getEditedFields maps field names to the
		// values entered.
		HashMap<String, LinkedList<String>> editFields = ((EditListAdapter) lv.getAdapter())
				.getEditedFields();

		dialog = ProgressDialog.show(ShowRecord.this, "",
				"Loading. Please wait...", true);
		dialog.setCancelable(false);
		dialog.show();

		// A separate QueryExtra keeps the edit parameters out of the browse state in extras. The
		// record ID is the one currently shown.
		QueryExtra editCommand = new QueryExtra();
		editCommand.setRecordID(recordHandler.getRecordID());
		String editExtrasString = editCommand.getEditExtras(editFields);

		final URL editURL = createURLFromExtras(editExtrasString);

		animateDirection = 0;
		// The record is read again only once the edit is done, so that it shows the new values in
		// the found set. Any error of the edit is shown first.
		startProcessQuery(editURL, new Runnable() {
			public void run() {
				showServerError();
				resetToBrowse();
			}
		});
	}

	public void newRecord() {
		// The new record becomes the shown result, and mUpdateResultsForBrowse stores its ID in
		// extras.
		extras.setSkip(0);
		animateDirection = 0;
		startProcessQuery(createURLFromExtras(extras.getNewRecordExtras()), mUpdateResultsForBrowse);
	}

	/* *************************************************************************
	 * DELETE
	 ***************************************************************************
	 */
	public void deleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only Delete or Cancel closes the dialog.
		builder.setMessage("Delete Record?")
				.setCancelable(false)
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteRecord();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void deleteRecord() {
		// Two steps: send the delete, then, with the dialog still showing, run the current query
		// again to show what now sits at the same offset.
		Runnable runAfter = new Runnable() {
			public void run() {
				startProcessQuery(createURLFromExtras(extras.getExtras()), mUpdateResultsForBrowse);
			}
		};
		// Direction 2 also applies to the second load, because runAfter leaves it unchanged.
		animateDirection = 2;
		startProcessQuery(createURLFromExtras(extras.getDeleteExtras(recordHandler.getRecordID())), runAfter);
	}
	
	/* *************************************************************************
	 * Back Button Override
	 ***************************************************************************
	 */
	@Override
	public void onBackPressed() {
		// In edit or find, Back goes to browse instead of leaving the activity.
		if (mode.equalsIgnoreCase("edit") || mode.equalsIgnoreCase("find")) {
			mode = "browse";
			resetToBrowse();
			startProcessQuery(createURLFromExtras(extras.getExtras()), mUpdateResultsForBrowse);
		} else {
			// Leaving the activity uses the same left-to-right slide as the Up button.
			super.onBackPressed();
			overridePendingTransition(R.anim.animation_enter_left,
					R.anim.animation_leave_right);
		}
	}
	
	/**
	 * This program uses the -scriptnames query to return a list of the scripts
	 * from the server.
	 * 
	 * @return then list of the scripts from the server
	 */
	public String retrieveScriptList() {
		// Script names are requested per database, with no layout; showScriptList does any layout
		// filtering.
		SessionManager session = new SessionManager(this);
		String protocol = session.getProtocol();
		String serverAddress = session.getServerAddress();
		String database = session.getDatabaseName();
		String urlString = protocol + "://" + serverAddress
				+ "/fmi/xml/fmresultset.xml?-db="
				+ URLEncoder.encode(database) + "&-scriptnames";

		log.info("Script URL: " + urlString);

		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// An invalid URL throws here, unlike createURLFromExtras, which returns null.
			throw new RuntimeException(e);
		}

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		XMLReader xr = null;
		try {
			assert sp != null;
			xr = sp.getXMLReader();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		final ScriptHandler scriptHandler = new ScriptHandler();
		assert xr != null;
		xr.setContentHandler(scriptHandler);

		String username = session.getUsername();
		String password = session.getPassword();

		// Credentials are installed only when both are non-empty; otherwise the default
		// Authenticator set by an earlier query remains. An empty value from the session passes
		// this check, but a null value throws.
		if (username.length() != 0 && password.length() != 0) {
			final String un = username;
			final String pw = password;

			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(un, pw.toCharArray());
				}
			});
		}

		HttpURLConnection conn = null;
		InputStream in;

		try {
			conn = (HttpURLConnection) url.openConnection();
			// The local 7-second timeout takes the place of the 10-second class constant for this
			// request.
			int timeout = 7000;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			in = new BufferedInputStream(conn.getInputStream());

			xr.parse(new InputSource(in));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			assert conn != null;
			conn.disconnect();
		}

		// Names come back as one string, which showScriptList splits on "\n". A failed request
		// returns whatever the handler has collected.
		return scriptHandler.getScriptList();
	}
	
	/**
	 * Determines whether to split a scriptname for FMDroid Layout-based scripts.
	 * 
	 * @param string the scriptName
	 * @return whether this is a script for use in FMDroid
	 */
	private Boolean scriptForFMDroidCheck(String string) {
		// "Main_-_Export\nCleanup" contains the separator, so the whole list is filtered by
		// layout.
		return string.contains(SCRIPTCHECK_VAL);
	}
	
	private int getDP(int dp) {
		// Converts density-independent pixels to pixels at the screen's density, dropping any
		// fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	private void getEditFieldInfo() {
		URL url = null;

		SessionManager session = new SessionManager(this);

		String serverAddress = session.getServerAddress();
		String database = session.getDatabaseName();
		String layout = session.getLayout();

		// The URL has the same shape as createURLFromExtras but asks FMPXMLLAYOUT.xml with -view
		// for the layout description instead of records.
		String databaseEncoded = URLEncoder.encode(database);
		String layoutEncoded = URLEncoder.encode(layout);
		try {
			url = new URL(session.getProtocol() + "://" + serverAddress
					+ "/fmi/xml/FMPXMLLAYOUT.xml?-db=" + databaseEncoded
					+ "&-lay=" + layoutEncoded + "&-view");
			log.info("Edit info URL: " + url.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
		} catch (Exception e) {
			e.printStackTrace();
		}

		XMLReader xr;
		try {
			assert sp != null;
			xr = sp.getXMLReader();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// A new handler is made on every call. It starts with the fields of the last non-empty
		// result so that the parsed layout details can go with them.
		lfh = new LayoutFeaturesHandler();
		lfh.setColumns(lastGoodRecordHandler.getColumns());
		xr.setContentHandler(lfh);

		String username = session.getUsername();
		String password = session.getPassword();
		if (username == null) {
			username = "";
		}
		if (password == null) {
			password = "";
		}

		final String un = username;
		final String pw = password;

		// Same credential handling as processQuery: missing values become empty strings.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(un, pw.toCharArray());
			}
		});

		HttpURLConnection conn = null;
		InputStream in;

		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			in = new BufferedInputStream(conn.getInputStream());

			xr.parse(new InputSource(in));
		} catch (IOException e) {
			// On a network or parse error, lfh keeps its columns with no parsed layout details,
			// and the posted Runnable still builds the form.
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		} finally {
			assert conn != null;
			conn.disconnect();
		}

	}

	/* *************************************************************************
	 * Utility Methods
	 ***************************************************************************
	 */
	private int convertDPToPX(int dp) {
		float scale = this.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 16 dp at density 1.5 gives 24.5,
		// which becomes 24.
		int px = (int) (dp * scale + 0.5f);

		return px;
	}

	/* *************************************************************************
	 * Menu Methods
	 ***************************************************************************
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Runs again whenever a mode change calls dispatchInvalidateOptionsMenu, so the title,
		// icon and menu follow mode.
		ActionBar ab = getSupportActionBar();
		SessionManager session = new SessionManager(this);

		if (mode.equals("browse")) {
			MenuInflater inflater = getSupportMenuInflater();
			ab.setTitle(getString(R.string.browse_records));
			ab.setSubtitle("Layout: " + session.getLayout());
			inflater.inflate(R.menu.browse_records, menu);
		} else if (mode.equals("edit")) {
			getSupportMenuInflater().inflate(R.menu.edit_record, menu);
			ab.setTitle(getString(R.string.edit_record));
			ab.setIcon(R.drawable.fm_icon);
		} else if (mode.equals("find")) {
			getSupportMenuInflater().inflate(R.menu.find_menu, menu);
			ab.setTitle(getString(R.string.find_mode));
			ab.setIcon(R.drawable.fm_icon);
		}
		// The subtitle is set for every mode, from the layout saved in the session.
		ab.setSubtitle("Layout: " + session.getLayout());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureID, MenuItem item) {
		// Every item reports itself as handled, including IDs not listed below.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			overridePendingTransition(R.anim.animation_enter_left,
					R.anim.animation_leave_right);
			break;
		case R.id.new_record:
			newRecord();
			break;
		case R.id.delete_record:
			deleteDialog();
			break;
		case R.id.edit:
			// The action view is passed only to match the View parameter.
			enterEditMode(item.getActionView());
			break;
		case R.id.sort:
			sortRecordsPopup();
			break;
		case R.id.find:
			enterFindMode();
			break;
		case R.id.scripts:
			loadScriptList();
			break;
		case R.id.edit_commit:
			performEdit();
			break;
		case R.id.edit_cancel:
			resetToBrowse();
			break;
		case R.id.find_perform:
			performFind(item.getActionView());
			break;
		case R.id.find_cancel:
			resetToBrowse();
			break;
		}
		return true;
	}
}
