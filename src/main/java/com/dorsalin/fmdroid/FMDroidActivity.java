/*
 * Shows the saved servers from a local database in a list, with a footer row that opens a dialog
 * for adding a server. Tapping a row reads that server's address, ssl flag and auth flag from the
 * shared cursor. If the server needs credentials, it asks for them first. It then stores protocol,
 * address and id in a SessionManager and starts FileList. The cursor field is shared by the click,
 * delete and add handlers, and it must be set in onCreate before any of them can run. On create,
 * the stored build number in the default preferences is compared with the package versionCode to
 * decide which welcome or what's-new dialog to show.
 */
package com.dorsalin.fmdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class FMDroidActivity extends SherlockListActivity {
	
	/**
	 * Created in onCreate; used for the read query behind the list and for the writes in addServer
	 * and deleteServer.
	 */
	ServerDBHelper db;
	ListView list;
	SimpleCursorAdapter cAdapter;
	/**
	 * Rows behind the adapter. onListItemClick and deleteServer move it to a list position and
	 * read columns from it, so list positions must equal cursor rows; no header view is added,
	 * which keeps them equal.
	 */
	Cursor cursor;
	/**
	 * Preference key holding the last seen versionCode; a missing key reads as 0, which marks a
	 * first run.
	 */
	static final String BUILD_PREF = "buildNumber";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {   	

		// Check for first run, which should happen after install and updates
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	int storedVersion = settings.getInt(BUILD_PREF, 0);
    	PackageManager manager = getPackageManager();
    	PackageInfo info = null;
		// If the lookup throws, info stays null; the update branch below checks for that.
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0 );
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// A first run shows the help dialog and the what's-new dialog; a later run shows what's
		// new only when the build grew. For example, stored 5 and current 6 stores 6 and shows it
		// once, and the next start with 6 shows nothing.
		if (storedVersion == 0) {
    		//show help message
    		showHelpDialog(getCurrentFocus());
    		updateVersion(info.versionCode);
    	} else if (info != null && storedVersion < info.versionCode) {
    		updateVersion(info.versionCode);
    	}
    	
		// Override settings for testing
		boolean testing = false;
		String testServer = "abcTest";
		if (testing) {
			Intent myIntent;
			String protocol = null;
			String serverAddress = null;
			String fileName = null;
			String username = null;
			String password = null;
			String layout = null;
			try {
				if (testServer.equalsIgnoreCase("abcTest")) {
					// Example: bring up Test layout on server
					serverAddress = "fms.test-server.example";
					fileName = "Test Database";
					username = "Admin";
					password = "";
					layout = "Test";
					protocol = "http";
				}	
				if (fileName.equalsIgnoreCase("") || fileName == null && layout.equalsIgnoreCase("")) {
					myIntent = new Intent(getApplicationContext(), LayoutList.class);
				} else if (layout.equalsIgnoreCase("")) {
					myIntent = new Intent(getApplicationContext(), LayoutList.class);
				} else {
					myIntent = new Intent(getApplicationContext(), ShowRecord.class);
				}
				final String usernameF = username;
				final String passwordF = password;
				SessionManager session = new SessionManager(getApplicationContext());
				session.setServerAddress(serverAddress);
				session.setDatabaseName(fileName);
		    	session.setUsername(username);
		    	session.setPassword(password);
		    	session.setLayout(layout);
		    	session.setProtocol(protocol);
		    	Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(usernameF, passwordF.toCharArray());
					}
				});
				startActivityForResult(myIntent, 0);
			} catch (Exception e) {
				
			}
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serverlist);
		
		// Actionbar stuff
		ActionBar ab = getSupportActionBar();
        ab.setTitle("Servers");
        ab.setSubtitle("Choose server to connect to");
 
        list = getListView();
        
		/*
		 * Make the add a server button list item persist
		 */

		// Inflate the footer button
		Context mContext = getApplicationContext();
		// The footer is added before setListAdapter below, because older Android versions do not
		// accept a footer once an adapter is set.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.newserver, null, false);

		// Add the footer to the layout
		footerView.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		        addServer(v);
		    }
		});
		// Taps on the footer are handled by its own listener and go to addServer.
		list.addFooterView(footerView);
		
		// Click on server to connect to it
		list.setOnItemClickListener(new OnItemClickListener() {
			// The list position is passed on unchanged and used as the cursor row in
			// onListItemClick.
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				onListItemClick(v, pos, id);
			}
		});

		// Open the db, query it, put the list into the cursor
        db = new ServerDBHelper(getApplicationContext());
        // startManagingCursor ties the cursor to the activity lifecycle, so it is deactivated and
        // requeried along with the activity.
        cursor = db.fetchServers(db.getReadableDatabase());
        startManagingCursor(cursor);
        
        // from and to pair by index: server_address to text2, server_name to text1, use_ssl to
        // ssl, _id to serverID. SimpleCursorAdapter also needs the cursor to have an _id column.
        String[] from = new String[] {"server_address", "server_name", "use_ssl", "_id"};
        int[] to = new int[] {R.id.text2, R.id.text1, R.id.ssl, R.id.serverID};
        
        /*
         * Use a SimpleCursorAdapter to put the cursor in a list
         */
        cAdapter = new SimpleCursorAdapter(this, R.layout.eachserver, cursor, from, to);

        setListAdapter(cAdapter);
        
        for (int i = 0; i < list.getChildCount(); i++) {
        	LinearLayout vwParentRow = (LinearLayout) list.getChildAt(0);
        	LinearLayout linearLayoutChild = (LinearLayout) vwParentRow.getChildAt(1);
        	TextView tv = (TextView) linearLayoutChild.getChildAt(0);

        	if (tv.getText().toString() == "1") {
        		tv.setText("(ssl)");
        	} else {
        		tv.setText("");
        	}
        }
	}

	/* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning true makes the inflated server_menu items show.
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.server_menu, menu);
        return true;
    }
    
    /**
     * Called with the list position of the tapped row. It reads the server from that cursor row,
     * then either asks for credentials or opens FileList at once.
     */
    public void onListItemClick(View v, int pos, long id) {
		cursor.moveToPosition(pos);
		String urlString = cursor.getString(cursor.getColumnIndex("server_address"));
		Boolean reqAuth = false;
		// A stored 1 means credentials are prompted for; any other value connects without a
		// prompt.
		Integer requireAuth = cursor.getInt(cursor.getColumnIndex("requireAuth"));

		if (requireAuth == 1) { 
			reqAuth = true;
		} else {
			reqAuth = false;
		}
		
		// Declared final so the dialog's Ok listener below can capture it.
		final Integer serverID = cursor.getInt(cursor.getColumnIndex("_id"));

		String protocol = null;
		try {
			protocol = "http";
			// use_ssl is read as text, and "1" selects https. A null value makes equalsIgnoreCase
			// throw, and the catch keeps http.
			if (cursor.getString(cursor.getColumnIndex("use_ssl")).equalsIgnoreCase("1")) {
				protocol = "https";
			}
		} catch (NullPointerException e) {
			// Protocol not set, keep the default of http
		}
		
		if (reqAuth) {

			// The prompt's layout provides the username and password fields read in the Ok
			// handler.
			View textEntryView = LayoutInflater.from(this).inflate(R.layout.unpwdialog, null);
			final EditText usernameBox = (EditText) textEntryView.findViewById(R.id.username);
			final EditText passwordBox = (EditText) textEntryView.findViewById(R.id.password);
			
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setView(textEntryView);
	        
	    	final String urlStringF = urlString;
	    	final String protocolF = protocol;

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String username;
					String password;
					
					// Get database Username/Password once the user has entered them
					if (usernameBox.getText().toString().equals("")) {
						username = "Admin";
					} else {
						username = usernameBox.getText().toString().trim();
					}
					
					if (passwordBox.getText() == null) {
						password = "";
					} else {
						password = passwordBox.getText().toString().trim();
					}
					
					// The entered values go into a serverOnClickListener, whose onClick is run at
					// once to do the connect.
					new serverOnClickListener(protocolF, urlStringF, serverID, username, password).onClick(dialog, whichButton);
				}
			});
	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	                // Canceled.
	                dialog.cancel();
	            }
	        });

	        alert.show();
			
		} else {
			// Without auth, only protocol, address and id go into the session. No Authenticator is
			// set here, so any default installed earlier in the process stays in effect.
			Intent myIntent = new Intent(v.getContext(), FileList.class);
	    	SessionManager session = new SessionManager(getApplicationContext());
	    	session.setProtocol(protocol);
	    	session.setServerAddress(urlString);
	    	session.setServerID(serverID);
	    	startActivityForResult(myIntent, 0);
	    	// The slide animation applies to the activity start just made.
	    	overridePendingTransition(R.anim.animation_enter_right, R.anim.animation_leave_left);
		}
	}    
    
    /**
     * Carries one server choice plus the credentials. When run, it saves them to the session,
     * installs them as the default Authenticator and opens FileList.
     */
    private class serverOnClickListener implements DialogInterface.OnClickListener {
    	private String urlString, protocol, username, password;
    	private Integer serverID;
    	
		public serverOnClickListener(String protocol, String urlString, Integer serverID, String username, String password) {
			this.protocol = protocol;
			this.urlString = urlString;
			this.serverID = serverID;
			this.username = username;
			this.password = password;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SessionManager session = new SessionManager(getApplicationContext());
	    	session.setUsername(username);
	    	// Authenticator.setDefault is process-wide: every later URL connection in the app that
	    	// meets an HTTP auth challenge gets these credentials, until another default is set.
	    	Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password.toCharArray());
				}
			});
	    	
	    	Intent myIntent = new Intent(getApplicationContext(), FileList.class);
	    	session.setProtocol(protocol);
	    	session.setServerAddress(urlString);
	    	session.setServerID(serverID);
	    	startActivityForResult(myIntent, 0);
	    	
	    	//Make it slide to the right
	    	overridePendingTransition(R.anim.animation_enter_right, R.anim.animation_leave_left);
		}
		
	}

    public void deleteServer(View v) {
    	
		// v must sit directly inside the row's LinearLayout, since the parent is cast and used to
		// find the row.
		LinearLayout vwParentRow = (LinearLayout) v.getParent();
		// The row's place in the whole list, which is the cursor row, also when the list is scrolled.
		int pos = list.getPositionForView(vwParentRow);

    	// The Ok handler reads cursor.getDouble(3) only when Ok is pressed. It uses column index 3
    	// of whatever row the cursor is on at that moment, and that value is passed to
    	// db.deleteServer.
    	cursor.moveToPosition(pos);

        AlertDialog.Builder adb=new AlertDialog.Builder(FMDroidActivity.this);
        
    	TextView tv = (TextView) vwParentRow.findViewById(R.id.text1);
    	
        adb.setTitle("Delete?");
        // The message uses the row's text1, the server name from the adapter mapping.
        adb.setMessage("Are you sure you want to delete " + tv.getText().toString());
        adb.setNegativeButton("Cancel", null);
        adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
            	db.deleteServer(db.getWritableDatabase(), cursor.getDouble(3));
				// requery reloads the server rows and notifyDataSetChanged redraws the list, so
				// the deleted server disappears.
				cursor.requery();
				cAdapter.notifyDataSetChanged();
            }});
        adb.show();	

    }
    
    public void addServer(View view) {
		// Let the user add a server to the list

        
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.newserverdialog, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(textEntryView);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
				EditText addressBox = (EditText) textEntryView.findViewById(R.id.severAddress);
				EditText nameBox = (EditText) textEntryView.findViewById(R.id.serverName);
				CheckBox sslBox = (CheckBox) textEntryView.findViewById(R.id.ssl);
				CheckBox reqAuthBox = (CheckBox) textEntryView.findViewById(R.id.serverReqAuth);
				// The checkboxes become 0 or 1, the same values onListItemClick tests when it
				// reads use_ssl and requireAuth back.
				int ssl = 0;
				if (sslBox.isChecked()) {
					ssl = 1;
				}
				int reqAuth = 0;
				if (reqAuthBox.isChecked()) {
					reqAuth = 1;
				}
				if (nameBox.getText() != null && !nameBox.getText().toString().equalsIgnoreCase("")) {
					if (addressBox.getText() != null && !addressBox.getText().toString().equalsIgnoreCase("")) {
	                     if (!addressBox.getText().toString().contains(" ") && !addressBox.getText().toString().contains("_") && !addressBox.getText().toString().contains("/") && !addressBox.getText().toString().contains("\"")) {
							db.addServer(db.getWritableDatabase(), addressBox.getText().toString().trim(), nameBox.getText().toString().trim(), ssl, reqAuth);
							// Refreshing the cursor and adapter makes the new server show in the
							// list at once.
							cursor.requery();
							cAdapter.notifyDataSetChanged();
	                     } else {
	                    	 Toast.makeText(getApplicationContext(), "Server address contains an invalid character. Please remove all http, /, \\, spaces, or other non-alphanumeric or '.' characters.",Toast.LENGTH_LONG).show();
	                     }
					} else {
						Toast.makeText(getApplicationContext(), "Please enter a server address, such as 192.168.0.1", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Please enter a server name, such as 'Office Server'", Toast.LENGTH_LONG).show();
				}
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Canceled.
                dialog.cancel();
            }
        });

        alert.show();
	}
        
    /**
     * The View argument is not read, so callers may pass null.
     */
    public void showHelpDialog(View view) {
		// Show the welcome/help message

        
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.helpalert, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(textEntryView);
        alert.setTitle("Welcome to FMDroid");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Close dialog
                dialog.cancel();
            }
        });

        alert.show();
	}
    
    private void updateVersion(int newVersion) {
		// Store the new build number and show what's new
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// commit writes the new build number before the dialog shows, so the what's-new dialog
    	// appears only once for each versionCode.
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(BUILD_PREF, newVersion);
    	editor.commit();
        
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.newversionalert, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(textEntryView);
        alert.setTitle("What's new");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Close dialog
                dialog.cancel();
            }
        });

        alert.show();
	}
    
    /* Handles menu item selections */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Home closes this activity and help shows the welcome dialog. true is returned for every
    	// item, including ones matched by neither case, so each selection counts as handled.
    	switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
   		case android.R.id.home:
       		finish();
       		break;
    	case R.id.menu_help:
    		showHelpDialog(item.getActionView());
    		break;
	    }
    	return true;
    }
}
