/*
 * Holds one SQLite database connection and one query cursor, both of which persist between calls.
 * createDatabase runs OpenHelper and closes again, so openDatabase must follow before any query.
 * doSearch runs a query and reports the row count; getResult then walks rows either in order or by
 * index, filling one reused String array. doUpdate runs statements that return no rows.
 */
package com.lanvelix.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

public class DataBaseHelper {
	private static final String DATABASE_NAME = "qrinventory.db";
	OpenHelper openHelper;
	SQLiteDatabase db;
	Cursor cursor;
	Context myContext;
	int colCount;
	String results[];
	
	public DataBaseHelper(Context context) {
		myContext = context;
		db = null;
		cursor = null;
	}
	
	public void createDatabase() {
		openHelper = new OpenHelper(myContext);
		db = openHelper.getWritableDatabase();
		closeDatabase();
	}
	
	public void openDatabase() {
		try {
			// Any failure is swallowed and leaves db as it was, so later queries fail on it rather
			// than here.
			db = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DATABASE_NAME).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch(Exception e) { 
		}
	}
	
	/**
	 * Returns true only if the file can be opened read-only; the probe connection is closed at
	 * once.
	 */
	public boolean checkDataBase() { 
		SQLiteDatabase tempDB = null;
		try {   				
			tempDB = SQLiteDatabase.openDatabase(myContext.getDatabasePath(DATABASE_NAME).getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);			
		} catch(Exception e) { 
			// database cannot be opened
		}
		if (tempDB != null) {
			tempDB.close();
		}
		return tempDB != null; 
	}
	
	public void closeDatabase() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	
	public int doSearch(String searchquery) throws SQLException {
		if (searchquery == null) throw new android.database.SQLException();
		try { 
			cursor = db.rawQuery(searchquery, null); 
		} 
		catch(android.database.SQLException e) { 
			throw e; 
		} 

		colCount = cursor.getColumnCount();
		int rowCount = cursor.getCount();
		// One array, sized to the column count, is shared by every getResult call, so each row
		// overwrites the previous; callers must copy values they keep.
		results = new String[colCount];
		
		return rowCount;
	}
	
	public String[] getResult() throws SQLException {
		// Moving past the last row closes and clears the cursor and returns null, which ends a
		// read loop.
		if (cursor.moveToNext()) {
			for (int i=0; i<colCount; i++) {
				results[i] = cursor.getString(i);
			}
			return results;
		}
		else {
			cursor.close();
			cursor = null;
			return null;
		}
	}
	
	public void closeCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	// reads the row at index; closes the cursor when there is no such row
	public String[] getResult(int index) throws SQLException {
		if (cursor.moveToPosition(index)) {
			for (int i=0; i<colCount; i++) {
				results[i] = cursor.getString(i);
			}
			return results;
		}
		else {
			cursor.close();
			return null;
		}
	}
	
	public void doUpdate(String query) throws SQLException {
		try { 
			db.execSQL(query); 
		} 
		catch(android.database.SQLException e) { 
			throw e; 
		} 
	}
	
}
