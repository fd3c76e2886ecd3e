package com.dorsalin.fmdroid;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;

public class ServerDBHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "FMDroidDB";
	private static final String SERVERS = "servers";
	private static final String HIDDEN_FILES = "hidden_files";


	public static final String SERVER_ADDRESS = "server_address";
	public static final String SERVER_NAME = "server_name";
	public static final String USE_SSL = "use_ssl";
	public static final String SERVER_REQUAUTH = "requireAuth";
	private static final String HIDDEN_DB_NAME = "hiddenDBName";
	private static final String _KF_SERVERID = "_kf_serverID";

	public ServerDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + SERVERS + " (_id integer primary key autoincrement, " + SERVER_ADDRESS 
                + " TEXT, " + SERVER_NAME + " TEXT, "
                + USE_SSL + " INTEGER, " 
                + SERVER_REQUAUTH + " INTEGER)");
		db.execSQL("CREATE TABLE " + HIDDEN_FILES + " (_id integer primary key autoincrement, " + _KF_SERVERID  
				+ " integer, " + HIDDEN_DB_NAME + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion <= 2) {
			db.execSQL("CREATE TABLE " + HIDDEN_FILES + " (_id integer primary key autoincrement, " + _KF_SERVERID  
					+ " integer, " + HIDDEN_DB_NAME + " TEXT)");
		}
		if(oldVersion <= 3) {
			db.execSQL("ALTER TABLE " + SERVERS + " add column " + SERVER_REQUAUTH + " integer");
		}
		if(oldVersion <= 5 && !existsColumnInTable(db, SERVERS, SERVER_REQUAUTH)) {
			db.execSQL("ALTER TABLE " + SERVERS + " add column " + SERVER_REQUAUTH + " integer");
		}
	}

	/**
	 * Returns a cursor of all the servers.
	 * @return	A cursor for all the currently saved servers.
	 * @throws	SQLException
	 */
	public Cursor fetchServers(SQLiteDatabase db) throws SQLException {
		Cursor mCursor = db.query(SERVERS, new String[] { "server_address", "server_name", "use_ssl", "_id", "requireAuth"}, null, null, null, null, null, null);             	

		if (mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Returns a list of the hidden databases associated with a server.
	 * @param serverID	the database ID of the server.
	 * @return		a linked list of the hidden databases. 
	 */
	public LinkedList<String> fetchHiddenDatabases(SQLiteDatabase db, int serverID) {
		String query = _KF_SERVERID + "=" + serverID;
		Cursor mCursor = db.query(HIDDEN_FILES, new String[] { HIDDEN_DB_NAME }, query, null, null, null, null);            

		if (mCursor != null)
			mCursor.moveToFirst();

		LinkedList<String> fileList = new LinkedList<String>();
		if(mCursor.getCount() > 0) {
			while(!mCursor.isClosed()) {
				fileList.add(mCursor.getString(0));
				if(mCursor.isLast())
					mCursor.close();
				else
					mCursor.moveToNext();


			}
		}
		mCursor.close();
		return fileList;
	}

	/**
	 * Adds a server with the given parameters into the created database table.
	 * 
	 * @param server
	 * 			the address of the server to add.
	 * @param name
	 * 			the name of the server.
	 * @param useSSL
	 * 			the integer representation of a boolean where 0 is false and 1 is true.
	 * @throws SQLException
	 */
	public void addServer(SQLiteDatabase db, String server, String name, int useSSL, int requAuth)	throws SQLException {
		db.execSQL("insert into " + SERVERS + "(" + DatabaseUtils.sqlEscapeString(SERVER_ADDRESS) + ", "  
				+ DatabaseUtils.sqlEscapeString(SERVER_NAME) + ", " 	+ USE_SSL + ", " + DatabaseUtils.sqlEscapeString(SERVER_REQUAUTH) + ") Values(?, ?, '"
				+ useSSL + "', '" + requAuth + "')", new Object[] { server, name });
	}

	/**
	 * Deletes a server from the database based on the index given by the selected row.
	 * 
	 * @param id
	 * 			the index of the selected server from the database.
	 * @throws	SQLException
	 */
	public void deleteServer(SQLiteDatabase db, double id) {
		db.execSQL("DELETE FROM " + SERVERS + " WHERE _id=" + id);
		db.execSQL("DELETE FROM " + HIDDEN_FILES + " WHERE _kf_serverID=" + id);
	}

	/**
	 * Adds a hidden FileMaker database into the hidden_files table in the db
	 * @param serverID
	 * @param FMPName
	 */
	public void addHiddenDatabase(SQLiteDatabase db,int serverID, String FMPName) {
		db.execSQL("INSERT INTO " + HIDDEN_FILES + " (" + _KF_SERVERID + ", " + DatabaseUtils.sqlEscapeString(HIDDEN_DB_NAME) + ") Values ( '" 
				+ serverID + "', ?)", new Object[] { FMPName });        
	}
	
	public void deleteHiddenDatabase(SQLiteDatabase db, String databaseName, int serverID) {
		String query = "DELETE FROM " + HIDDEN_FILES + " WHERE " + HIDDEN_DB_NAME + "=" + DatabaseUtils.sqlEscapeString(databaseName)
				+ " AND " + _KF_SERVERID + " = " + serverID;
		db.execSQL(query);
	}
	
	/**
	 * Checks for the existence of a column in a table
	 * @param inDatabase	The database to check from
	 * @param inTable		The table to check for the column        
	 * @param columnToCheck	The name of the column to check for
	 * @return true if the column is found
	 */
	private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
		boolean exists = false;
		try {
			Cursor mCursor = inDatabase.rawQuery( "SELECT * FROM " + inTable + " LIMIT 0", null );            
	        if (mCursor.getColumnIndex(columnToCheck) != -1) {
	        	exists = true;
	        }
	        mCursor.close();
	    } 
		catch (Exception Exp) {
			Log.d("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + Exp.getMessage());
		}
		return exists;
	}



}
