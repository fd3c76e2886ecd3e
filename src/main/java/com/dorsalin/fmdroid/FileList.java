package com.dorsalin.fmdroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Lists the databases reported by the server in the session, and below them the hidden database
 * names stored locally for that server ID.
 */
public class FileList extends SherlockActivity {
	private URL url;
	ExampleHandler myExampleHandler;
	String[] files;
	LinkedList<String> hiddenFileList;
	
	String serverAddress;
	int serverID;
	String protocol;
	
	/**
	 * Cleared by any failed step. Its only reader is the "No files" toast, which stays silent once
	 * an error toast has been shown.
	 */
	boolean ready = true;
	
	static final int timeout = 10000;
	
	ProgressDialog dialog;
	
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run there.
	 */
	final Handler mHandler = new Handler();
	
	// Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };
	
	/**
	 * Runs list() off the UI thread because it does network and SQLite work.
	 */
	protected void startLongRunningOperation() {
        // Fire off a thread to do some work that we shouldn't do directly in the UI thread
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                	// Retrieve the file list from the server
    				myExampleHandler = list();
                } catch (IOException e) {
                	// myExampleHandler stays null here, so the UI step shows the connection toast.
                	ready = false;
                } finally {    	
                    // Posted in finally so the UI step runs whether list() returned or threw
                    // IOException.
                    mHandler.post(mUpdateResults);
                }
            }
        };
        t.start();
    }
	
	// Once the file list has been retrieved, put it all into the UI
private void updateResultsInUi() {
        
		// Neither error branch returns, so the code below still runs after onBackPressed().
		if (myExampleHandler == null) {
				// No files, can't connect to host
				Toast.makeText(getApplicationContext(), "Unable to connect to server.  Please check your server address and SSL settings.", Toast.LENGTH_LONG).show();
				ready = false;
				onBackPressed();
				this.overridePendingTransition(R.anim.animation_enter_left, R.anim.animation_leave_right);
		} else if (myExampleHandler.errorMessage != null) {
			Toast.makeText(getApplicationContext(), myExampleHandler.errorMessage, Toast.LENGTH_LONG).show();
			ready = false;
			onBackPressed();
			this.overridePendingTransition(R.anim.animation_enter_left, R.anim.animation_leave_right);
		}
		
		// The NullPointerException catch covers both a null handler and a null getContent()
		// result.
		try {
	        files = myExampleHandler.getContent().split("\n");
		} catch (NullPointerException e) {
			// No files on host
			if (ready) Toast.makeText(getApplicationContext(), "No files on this server ", Toast.LENGTH_SHORT).show();
		}

		LinearLayout fileLinear = (LinearLayout) findViewById(R.id.filesLinear); //get the root container
		
		// Populate the list of non-hidden databases
		if (files != null && files.length > 0 && !files[0].equals("")) {
			// The placeholder row is removed only when at least one name will be added.
			fileLinear.removeView(findViewById(R.id.noFilesListed));
			for(int i=0;i<files.length;i++){
				// Listed rows reuse the hiddenFileTextView id, which is where clickFile reads the
				// name from.
				LinearLayout view = (LinearLayout) View.inflate(FileList.this, R.layout.filerow, null);
				TextView fileNameView = (TextView) view.findViewById(R.id.hiddenFileTextView);
				fileNameView.setText(files[i]);
				
				fileLinear.addView(view);
			}
		}
		
		// Put a list of hidden files into the list of hidden files at the bottom
		LinearLayout hiddenLinear = (LinearLayout) findViewById(R.id.hiddenFileLinear);
		// hiddenFileList is set only at the end of list(), so it is still null when the fetch
		// threw IOException.
		if (hiddenFileList != null && hiddenFileList.size() > 0) {
			hiddenLinear.removeView(findViewById(R.id.noHiddenFiles));
			Iterator<String> i = hiddenFileList.iterator();
			// Doing each hidden file separately because the hidden file linear is now structured differently to show a delete button
			while(i.hasNext()){
				LinearLayout view = (LinearLayout) View.inflate(FileList.this, R.layout.hiddenfilerow, null);
				TextView fileNameView = (TextView) view.findViewById(R.id.hiddenFileTextView);
				fileNameView.setText(i.next());	
				hiddenLinear.addView(view);
			}			
		}
		// dialog exists here because the fetch that posts this update is only started after the
		// dialog is shown.
		dialog.dismiss();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filelist);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Fetch the server information from the session so it can be passed to the URL
		SessionManager session = new SessionManager(getApplicationContext());
		serverAddress = session.getServerAddress();
		serverID = session.getServerID();
		protocol = session.getProtocol();
        
        // Each rejected address finishes the activity before the dialog or the fetch thread is
        // created.
        if (serverAddress == null || serverAddress.equalsIgnoreCase("")) {
        	// Server address is blank, so can't continue.
        	Toast.makeText(getApplicationContext(), "Server address is blank.  Please delete this server and make sure you enter both a server name and address when adding a server to the list." , Toast.LENGTH_LONG).show();
        	finish();
        } else if (serverAddress.contains(" ") || serverAddress.contains("_") || serverAddress.contains("/") || serverAddress.contains("\"")) {
        	// Encompasses the invalid characters _ / " and space.  Need to show an error and ask for this to be changed before continuing
        	Toast.makeText(getApplicationContext(), "Server address contains an invalid character. Please remove all /, \\, and spaces. Only '.' and alphanumeric characters allowed.", Toast.LENGTH_LONG).show();
        	finish();
        } else if (serverAddress.contains("http") || serverAddress.contains("https")) {
        	// Show a warning that the server address cannot contain http:// or https://
        	Toast.makeText(getApplicationContext(), "Please remove http:// or https://. Only '.' and alphanumeric characters allowed.", Toast.LENGTH_LONG).show();
        	finish();
        } else {
        	DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				finish();
    			}
    		};

	        // Cancelable; cancelling finishes the activity through the listener below.
	        dialog = ProgressDialog.show(FileList.this, "", "Loading. Please wait...", true, true);
	        dialog.setOnCancelListener(listener);
	        
	        startLongRunningOperation();
        }
         
    }
	
	private ExampleHandler list() throws IOException {		
		try {
		    url = new URL(protocol + "://" + serverAddress + "/fmi/xml/fmresultset.xml?-dbnames");
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		    throw e;
		}
		
		// Get a SAXParser from the SAXPArserFactory
		SAXParserFactory spf = SAXParserFactory.newInstance(); 
		SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
		} catch (Exception e) {
			e.printStackTrace();
		    new RuntimeException(e);
		}

		// Get the XMLReader of the SAXParser we created
		XMLReader xr = null;
		try {
			xr = sp.getXMLReader();
			// Don't resolve external entities from the server's response
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		    new RuntimeException(e);
		}
		// Create a new ContentHandler and apply it to the XML-Reader
		ExampleHandler myExampleHandler = new ExampleHandler();
		xr.setContentHandler(myExampleHandler);

	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    try {
	    	// Connect to the host, get the file list.
	    	conn.setConnectTimeout(timeout);
	    	conn.setReadTimeout(timeout);
	
	    	InputStream in = new BufferedInputStream(conn.getInputStream());
	        // Create the wrapper and add the request handler
	    	xr.parse(new InputSource(in));
	    	     
	    } catch (SSLHandshakeException e){
	    	// SSL error to put into the box
	    	myExampleHandler.errorMessage = getString(R.string.ssl_error);	
	 
		} catch (SAXException e) {
			// Error parsing XML: the answer is no file list, as when the server can't be reached
			e.printStackTrace();
		    throw new IOException(e);
		} finally {
			// Disconnects on every path, including the SSL and parse failures.
			conn.disconnect();
		}
	    
		// Fetch the list of hidden files from the local SQLite database
		ServerDBHelper db = new ServerDBHelper(getApplicationContext());
		// Hidden names are queried for the current serverID. This happens only after the network
		// step, so it is skipped when that step throws.
		hiddenFileList = db.fetchHiddenDatabases(db.getReadableDatabase(),serverID);
		db.close();
	    return myExampleHandler;
	}
	
	// Function for generating density independent pixel values
	private int getDP(int dp){
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	// Launch into the currently selected file
    public void clickFile(View v) {
    	// Both filerow and hiddenfilerow rows hold the name in hiddenFileTextView, so this works
    	// for either list.
    	TextView tv = (TextView)v.findViewById(R.id.hiddenFileTextView);
    	final String fileName = tv.getText().toString();   	
    	LayoutInflater factory = LayoutInflater.from(this);
    	// Load the dialog layout with username and password boxes
        final View textEntryView = factory.inflate(R.layout.unpwdialog, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setView(textEntryView);

    	alert.setPositiveButton("Ok",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText usernameBox = (EditText) textEntryView.findViewById(R.id.username);
                    EditText passwordBox = (EditText) textEntryView.findViewById(R.id.password);
                    
       			 	Intent myIntent = new Intent(getApplicationContext(), LayoutList.class);
       			 	SessionManager session = new SessionManager(getApplicationContext());
       			 	
       			 	// Save the right parameters to the session
       			 	session.setDatabaseName(fileName);
       			 	String username;
       			 	String password;
       			 	// An empty username falls back to "Admin". Text that is only spaces passes
       			 	// this check and is stored as "" after trim().
       			 	if(usernameBox.getText().toString().equals("")) {
       			 		username = "Admin";
       			 	} else {
       			 		username = usernameBox.getText().toString().trim();
       			 	}
       			 	session.setUsername(username);
       			 	// A null Editable is stored as an empty password. Otherwise the text is
       			 	// trimmed.
       			 	if(passwordBox.getText() == null) {
       			 		password = "";
       			 	} else {
       			 		password = passwordBox.getText().toString().trim();
       			 	}
       			 	session.setPassword(password);
       			 	
       			 	// The intent carries no extras. The database name and credentials reach the
       			 	// next screen only through SessionManager.
       			 	startActivityForResult(myIntent, 0);
       			 	FileList.this.overridePendingTransition(R.anim.animation_enter_right, R.anim.animation_leave_left);
                }
            });

    	alert.setNegativeButton("Cancel",
        	new DialogInterface.OnClickListener() {
        		public void onClick(
                DialogInterface dialog,
                    int whichButton) {
                	dialog.cancel();
            	}
        });
    	alert.show();
	}
    
	/**
	 * The delete button sits two LinearLayouts deep in the row. Changing that nesting in
	 * hiddenfilerow breaks this lookup.
	 */
	public void deleteHiddenFile(View view) {
		// Get the file name from the TextView
		LinearLayout row = (LinearLayout) view.getParent().getParent();
		String filename = ((TextView)row.findViewById(R.id.hiddenFileTextView)).getText().toString();
		
		// Delete the database entry from the database
		ServerDBHelper db = new ServerDBHelper(getApplicationContext());
		db.deleteHiddenDatabase(db.getWritableDatabase(), filename, serverID);
		db.close();
		
		//Remove the row from the list of hidden files
	    LinearLayout parent = (LinearLayout) row.getParent();
	    // Removing the last row does not restore the noHiddenFiles placeholder.
	    parent.removeView(row);		
	}
	
	public void addHiddenFile(View view) {
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Display the dialog
		final View textEntryView = inflater.inflate(R.layout.newhiddendatabasedialog, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(textEntryView);
		
		alert.setPositiveButton("Ok",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    EditText nameBox = (EditText) textEntryView.findViewById(R.id.hiddenDBName);
                    // A name of only spaces passes this check and is stored as "" after trim().
                    if (nameBox.getText() == null || nameBox.getText().toString().equalsIgnoreCase("")) {
                    	// No name entered, ask for one
                    	Toast.makeText(getApplicationContext(), "Please enter a database name, such as 'Accounting'", Toast.LENGTH_LONG).show();
                    } else {
                    	// Write the database name into SQLite
                    	ServerDBHelper db = new ServerDBHelper(getApplicationContext());
                    	String dbName = nameBox.getText().toString().trim();
                    	
                    	// Strips ".fmp12" (6 chars) and then ".fp7" (4 chars). "Sales.fmp12" gives
                    	// "Sales", and "x.fp7.fmp12" gives "x".
                    	if (dbName.endsWith(".fmp12")) {
                    		dbName = dbName.substring(0, dbName.length() - 6);
                    	}
                    	if (dbName.endsWith(".fp7")) {
                    		dbName = dbName.substring(0, dbName.length() - 4);
                    	}
                    	db.addHiddenDatabase(db.getWritableDatabase(), serverID, dbName);
                    	db.close();
                    	
                    	// Add the database to the UI
                		LinearLayout hiddenLinear = (LinearLayout) findViewById(R.id.hiddenFileLinear);
        				LinearLayout view = (LinearLayout) View.inflate(FileList.this, R.layout.hiddenfilerow, null);
        				TextView fileNameView = (TextView) view.findViewById(R.id.hiddenFileTextView);
        				fileNameView.setText(dbName);
        				
        				hiddenLinear.addView(view);
                		hiddenLinear.removeView(findViewById(R.id.noHiddenFiles));
                    }
                }
            });

    	alert.setNegativeButton("Cancel",
        	new DialogInterface.OnClickListener() {
        		public void onClick(
                DialogInterface dialog,
                    int whichButton) {
                	dialog.cancel();
            	}
        });
    	alert.show();
    	
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
        	super.onBackPressed();
            this.overridePendingTransition(R.anim.animation_enter_left, R.anim.animation_leave_right);
            break;
    }
    // Every item is reported as handled, not only Home.
    return true;
	}
	
	@Override
	public void onBackPressed() {
		// Animate out
		super.onBackPressed();
		this.overridePendingTransition(R.anim.animation_enter_left, R.anim.animation_leave_right);
	}
}
