/*
 * Gets the database through the helper from DatabaseHelper.getInstance on each call. Rows are
 * addressed either by local _id or by the server id column.
 */
package com.cylatra.android.basenotifierapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table access over the shared writable database of DatabaseHelper.
 */
public class DbAdapter {

	private DatabaseHelper mHelper;

	public DbAdapter(Context context) {
		mHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Fetched per call rather than cached in a field.
	 */
	private SQLiteDatabase db() {
		return mHelper.getMyWritableDatabase();
	}

	public Cursor getAll(String table) {
		// Returns the cursor open; the caller must close it.
		return db().query(table, null, null, null, null, null, null);
	}

	public Cursor getAll(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return db().query(table, columns, selection, selectionArgs, null, null, orderBy);
	}

	public long create(String table, ContentValues values) {
		// insert returns the new row id, or -1 on failure.
		return db().insert(table, null, values);
	}

	/**
	 * Updates the row with this local _id.
	 */
	public int update(String table, long id, ContentValues values) {
		return db().update(table, values, DatabaseHelper.KEY_ID + "=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Returns the number of rows changed, 0 when no row has that server id.
	 */
	public int updateByServerId(String table, long serverId, ContentValues values) {
		return db().update(table, values, DatabaseHelper.COL_SERVER_ID + "=?", new String[] { String.valueOf(serverId) });
	}

	public int deleteByServerId(String table, long serverId) {
		return db().delete(table, DatabaseHelper.COL_SERVER_ID + "=?", new String[] { String.valueOf(serverId) });
	}
}
