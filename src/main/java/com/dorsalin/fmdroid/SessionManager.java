/*
 * Keeps the current session's connection settings (user name, password, protocol, server address
 * and ID, database name, layout) in a private SharedPreferences file and reads them back. Each
 * setter writes one key through the shared editor and commits at once, so the value is readable
 * from the same preference file as soon as the call returns. Getters give null for unset strings
 * and -1 for an unset server ID.
 */
package com.dorsalin.fmdroid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the currently used session settings in the shared preferences.
 */
public class SessionManager {
	private static final String PREF_NAME = "FMDroidPrefs";
	private int PRIVATE_MODE = Context.MODE_PRIVATE;
	
	private static final String KEY_USERNAME = "username";
	private static final String KEY_SERVER_ADDRESS = "serverAddress";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_PROTOCOL = "protocol";
	private static final String KEY_DATABASE = "database";
	private static final String KEY_LAYOUT = "layout";
	private static final String KEY_SERVER_ID = "serverID";
	
	private SharedPreferences prefs;
	/**
	 * Created once in the constructor and reused by every setter; because each setter commits
	 * right away, no edits are left pending between calls.
	 */
	private SharedPreferences.Editor editor;
	
	public SessionManager(Context context) {
		prefs = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = prefs.edit();
	}
	
	public void setUsername(String username) {
		editor.putString(KEY_USERNAME, username);
		editor.commit();
	}
	
	public String getUsername() {
		return prefs.getString(KEY_USERNAME, null);
	}
	
	public void setServerID(int serverID) {
		editor.putInt(KEY_SERVER_ID, serverID);
		editor.commit();
	}
	
	public int getServerID() {
		// -1 comes back when setServerID has not stored a value yet, letting callers tell that
		// case apart from a stored ID.
		return prefs.getInt(KEY_SERVER_ID, -1);
	}
	
	public void setServerAddress(String serverAddress) {
		editor.putString(KEY_SERVER_ADDRESS, serverAddress);
		editor.commit();
	}
	
	public String getServerAddress() {
		return prefs.getString(KEY_SERVER_ADDRESS, null);

	}
	
	public void setPassword(String password) {
		editor.putString(KEY_PASSWORD, password);
		editor.commit();
	}
	
	public String getPassword() {
		return prefs.getString(KEY_PASSWORD, null);
	}
	
	public void setProtocol(String protocol) {
		editor.putString(KEY_PROTOCOL, protocol);
		editor.commit();
	}
	
	public String getProtocol() {
		return prefs.getString(KEY_PROTOCOL, null);
	}
	
	public void setDatabaseName(String databaseName) {
		editor.putString(KEY_DATABASE, databaseName);
		editor.commit();
	}
	
	public String getDatabaseName() {
		return prefs.getString(KEY_DATABASE, null);
	}
	
	public void setLayout(String layoutName) {
		editor.putString(KEY_LAYOUT, layoutName);
		editor.commit();
	}
	
	public String getLayout() {
		return prefs.getString(KEY_LAYOUT, null);
	}
}
