/*
 * Wraps the app's SQLite database, which has a contacts table of dial leads and an events table of
 * user events. open() must be called before any other method, since it creates the helper and the
 * writable handle that every query uses. Contact rows with syncstatus 0 count as fresh. The status
 * and callback updates mark rows as waiting for upload (1), and the sync updates set a value the
 * caller gives, such as uploaded (2); the fetch methods filter on these states. Returned cursors
 * sit on their first row and are left for the caller to close.
 */
package com.velvoro.astdialer.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

	private static final String CONTACTS_TABLE = "CONTACTS";
	private static final String EVENTS_TABLE = "EVENTS";
	private String TAG = "DBManager";
	private DatabaseHelper dbHelper;

	private Context context;

	private SQLiteDatabase database;

	public DBManager(Context c) {
		context = c;
	}

	/**
	 * Returns this so construction and opening can be chained; calling it again replaces both the
	 * helper and the handle.
	 */
	public DBManager open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * callback is always set to CB_NO here; a callback is scheduled later through
	 * updateContactCBTime. Returns false when the insert reports -1 or throws SQLException.
	 */
	public boolean insertContact(Integer serverid, Integer dialid, String campaign, String name,
			String number, String comments, String starttime, Integer duration, Integer attempts, Integer connected, Integer status,
			Integer syncstatus, String info1, String info2, String info3,String info4, String direction, String glink) {
		boolean retVal = true;
		ContentValues contentValues = new ContentValues();
		contentValues.put("serverid", serverid);
		contentValues.put("dialid", dialid);
		contentValues.put("campaign", campaign);
		contentValues.put("name", name);
		contentValues.put("number", number);
		contentValues.put("comments", comments);
		contentValues.put("starttime", starttime);
		contentValues.put("duration", duration);
		contentValues.put("attempts", attempts);
		contentValues.put("callback", Common.CB_NO);
		contentValues.put("connected", connected);
		contentValues.put("status", status);
		contentValues.put("syncstatus", syncstatus);
		contentValues.put("info1", info1);
		contentValues.put("info2", info2);
		contentValues.put("info3", info3);
		contentValues.put("info4", info4);
		contentValues.put("direction", direction);
		contentValues.put("glink", glink);
		try {
			if(database.insert(CONTACTS_TABLE, null, contentValues) == -1) {
				Common.writeLogToFile(5, TAG, "Inserting row failed" + campaign +" " + name);
				retVal = false;
			}
			else
				Common.writeLogToFile(0, TAG, "Inserted row " + campaign +" " + name);
		} catch(SQLException e) {
			Common.writeLogToFile(0, TAG, "Insert row Exception " + e.getMessage());
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Rows of the campaign that are neither waiting for upload nor uploaded, in table order, with
	 * _id as the first column.
	 */
	public Cursor fetchdialcontacts(String camp){
		String[] allColumns = new String[] {"_id", "serverid", "dialid", "campaign",
				"name", "number", "comments", "starttime", "duration", "attempts", "connected", "status",
				"syncstatus", "cbtime", "callback", "cbyear", "cbmonth", "cbday", "cbhour", "cbmin", "info1", "info2", "info3", "info4", "direction", "glink" };

		Cursor cursor = database.query(CONTACTS_TABLE, allColumns, "campaign = ? AND SYNCSTATUS != 1 AND  SYNCSTATUS != 2", new String[] { camp }, null, null, null);
		if(cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * With SYNC_WAIT_UPLOAD every row not yet uploaded is returned, fresh ones included; any other
	 * value returns only rows waiting for upload. This projection omits _id, so each column index
	 * is one lower than in fetchUploadContactsWithId.
	 */
	public Cursor fetchUploadContacts(Integer syncstatus){
		String[] allColumns = new String[] { "serverid", "dialid", "campaign",
				"name", "number", "comments", "starttime", "duration", "attempts", "connected", "status",
				"syncstatus", "cbtime", "callback", "cbyear", "cbmonth", "cbday", "cbhour", "cbmin", "info1", "info2", "info3", "info4" , "direction", "glink" };
		Cursor cursor;
		if(syncstatus == Common.SYNC_WAIT_UPLOAD)
			cursor = database.query(CONTACTS_TABLE, allColumns, " SYNCSTATUS != 2 ", null, null, null, null);
		else
			cursor = database.query(CONTACTS_TABLE, allColumns, " SYNCSTATUS = 1 ", null, null, null, null);
		if(cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Same filter as fetchUploadContacts but with _id first, so each row can be marked through
	 * updateContactSyncwithId or removed with deleteContactwithId.
	 */
	public Cursor fetchUploadContactsWithId(Integer syncstatus){
		String[] allColumns = new String[] { "_id", "serverid", "dialid", "campaign",
				"name", "number", "comments", "starttime", "duration", "attempts", "connected", "status",
				"syncstatus", "cbtime", "callback", "cbyear", "cbmonth", "cbday", "cbhour", "cbmin", "info1", "info2", "info3", "info4", "direction", "glink" };
		Cursor cursor;
		if(syncstatus == Common.SYNC_WAIT_UPLOAD)
			cursor = database.query(CONTACTS_TABLE, allColumns, " SYNCSTATUS != 2 ", null, null, null, null);
		else
			cursor = database.query(CONTACTS_TABLE, allColumns, " SYNCSTATUS = 1 ", null, null, null, null);
		if(cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Newest rows first by _id, without the callback columns.
	 */
	public Cursor fetchallcontacts(){
		String[] allColumns = new String[] { "_id", "serverid", "dialid", "campaign",
				"name", "number", "comments", "starttime", "duration", "attempts", "connected", "status",
				"syncstatus", "info1", "info2", "info3", "info4", "direction", "glink" };
		Cursor cursor = database.query(CONTACTS_TABLE, allColumns, null, null, null, null, "_id DESC");
		if(cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Counts the fresh rows of one campaign by loading them and reading the cursor count.
	 */
	public int fetchcountcontacts(String campname){
		Cursor cursor;
		String sql = "SELECT  * FROM " + CONTACTS_TABLE + " WHERE campaign = ? AND syncstatus = 0";
		cursor = database.rawQuery(sql, new String[] { campname });
		int a = cursor.getCount();
		cursor.close();
		return a;
	}
	
	/**
	 * Same count, taken across all campaigns.
	 */
	public int fetchcountcontacts(){
		Cursor cursor;
		String sql = "SELECT  * FROM " + CONTACTS_TABLE + " WHERE syncstatus = 0";
		cursor = database.rawQuery(sql, null);
		int a = cursor.getCount();
		cursor.close();
		return a;
	}

	/**
	 * Matches on both serverid and dialid and returns the number of rows changed. The row is
	 * always marked waiting for upload, so it leaves the dial list of fetchdialcontacts and joins
	 * the next upload. A null id writes "= null" into the clause, which matches no row.
	 */
	public int updateContactStatus(Integer serverid, Integer dialid, String comments, String sttime, Integer duration, Integer attempts,
							Integer connected, Integer status, String info1, String info2, String info3, String info4, String direction, String glink) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("comments", comments);
		contentValues.put("starttime", sttime);
		contentValues.put("duration", duration);
		contentValues.put("attempts", attempts);
		contentValues.put("connected", connected);
		contentValues.put("status", status);
		contentValues.put("syncstatus", Common.SYNC_WAIT_UPLOAD);
		contentValues.put("info1", info1);
		contentValues.put("info2", info2);
		contentValues.put("info3", info3);
		contentValues.put("info4", info4);
		contentValues.put("direction", direction);
		contentValues.put("glink", glink);
		return database.update(CONTACTS_TABLE, contentValues, "serverid = " + serverid + " AND dialid = " + dialid, null);
	}
	
	/**
	 * Rows with CALLBACK = 2, which is Common.CB_YES as set by updateContactCBTime, newest first.
	 */
	public Cursor fetchallcbcontacts(){
		String[] allColumns = new String[] { "_id", "serverid", "dialid", "campaign",
				"name", "number", "comments", "starttime", "duration", "attempts", "connected", "status",
				"syncstatus", "cbtime", "callback", "cbyear", "cbmonth", "cbday", "cbhour", "cbmin" };
		Cursor cursor = database.query(CONTACTS_TABLE, allColumns, " CALLBACK = 2 ", null, null, null, "_id DESC");
		if(cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * True as soon as one callback scheduled for the given date falls before the given time plus
	 * bufferMin; rows waiting for upload are skipped. month must use the same numbering as the
	 * stored cbmonth.
	 */
	public boolean checkTodayCBContacts(int year, int month, int day, int hour, int min, int bufferMin){
		boolean retVal = false;
		String[] allColumns = new String[] { "_id", "serverid", "dialid", "campaign",
				"name", "number", "comments", "starttime", "duration", "attempts", "connected", "status",
				"syncstatus", "cbtime", "callback", "cbyear", "cbmonth", "cbday", "cbhour", "cbmin" };
		Cursor cursor = database.query(CONTACTS_TABLE, allColumns, " SYNCSTATUS != 1 AND CALLBACK = 2 ", null, null, null, "_id DESC");
		if(cursor != null) {
			cursor.moveToFirst();
			while( !cursor.isAfterLast() ){
				// The DatabaseHelper index constants are read against this query's projection, so
				// its column order must match them.
				int cb_y = cursor.getInt(DatabaseHelper.ICBYEAR);
				int cb_m = cursor.getInt(DatabaseHelper.ICBMONTH);
				int cb_d = cursor.getInt(DatabaseHelper.ICBDAY);
				int cb_h = cursor.getInt(DatabaseHelper.ICBHOUR);
				int cb_min = cursor.getInt(DatabaseHelper.ICBMIN);
				// a callback today is due when its time lies before now plus the buffer
				int cb_time1 = cb_h*60 + cb_min;
				// Example: a callback at 14:30 gives 870; at 14:20 with a 15-minute buffer
				// cur_time is 875, so it counts as due. Only minutes past midnight are compared,
				// so a buffer that reaches past midnight does not carry into the next day's
				// callbacks.
				int cur_time = hour*60+min+bufferMin;
				if((year == cb_y && month == cb_m && day == cb_d) && (cur_time > cb_time1)) {
					retVal = true;
					break;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return retVal;
	}

	/**
	 * The row is found by its old dialid, and its dialid is raised by one, so dialid 3 becomes 4,
	 * and later updates for this contact must pass the new value.
	 */
	public int updateContactStatusCB(int serverid, int dialid, String comments, String sttime, int duration, int attempts, 
			int connected, int status, int callback) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("dialid", dialid+1);
		contentValues.put("comments", comments);
		contentValues.put("starttime", sttime);
		contentValues.put("duration", duration);
		contentValues.put("attempts", attempts);
		contentValues.put("connected", connected);
		contentValues.put("callback", callback);		
		contentValues.put("status", status);
		contentValues.put("syncstatus", Common.SYNC_WAIT_UPLOAD);
		return database.update(CONTACTS_TABLE, contentValues, "serverid = " + serverid + " AND dialid = " + dialid, null);
	}

	/**
	 * Setting callback to CB_YES is what makes the row visible to fetchallcbcontacts and
	 * checkTodayCBContacts.
	 */
	public int updateContactCBTime(Integer serverid, Integer dialid, String cbtime, Integer year, Integer month, Integer day, Integer hour, Integer min) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("cbtime", cbtime);
		contentValues.put("cbyear", year);
		contentValues.put("cbmonth", month);
		contentValues.put("cbday", day);
		contentValues.put("cbhour", hour);
		contentValues.put("cbmin", min);
		contentValues.put("callback", Common.CB_YES);
		contentValues.put("syncstatus", Common.SYNC_WAIT_UPLOAD);
		return database.update(CONTACTS_TABLE, contentValues, "serverid = " + serverid + " AND dialid = " + dialid, null);
	}
	
	/**
	 * Changes every row that shares the serverid, whatever its dialid; updateContactSyncwithId
	 * changes a single row.
	 */
	public int updateContactSync(Integer serverid, Integer syncstatus) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("syncstatus", syncstatus);
		return database.update(CONTACTS_TABLE, contentValues, "serverid = " + serverid, null);
	}
	
	public int updateContactSyncwithId(Integer id, Integer syncstatus) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("syncstatus", syncstatus);
		return database.update(CONTACTS_TABLE, contentValues, "_id = " + id, null);
	}
	
	public void deleteContact(Integer serverid) {
		database.delete(CONTACTS_TABLE, "serverid=" + serverid, null);
	}
	
	/**
	 * Removes only fresh rows and leaves those that are waiting for upload or uploaded.
	 */
	public void deleteContactsFresh() {
		database.delete(CONTACTS_TABLE, "syncstatus=0" , null);
	}
	
	public void deleteContactwithId(Integer id) {
		database.delete(CONTACTS_TABLE, "_id=" + id, null);
	}
	
	/**
	 * Events always start as waiting for upload; returns false on a -1 insert result or on
	 * SQLException.
	 */
	public boolean insertevent(String user, Integer event, String datetime, String addinfo){
		boolean retVal = true;
		ContentValues contentValues = new ContentValues();
		contentValues.put("user", user);
		contentValues.put("event", event);
		contentValues.put("datetime", datetime);
		contentValues.put("addinfo", addinfo);
		contentValues.put("syncstatus", Common.SYNC_WAIT_UPLOAD);
		try {
			if(database.insert(EVENTS_TABLE, null, contentValues) == -1)
				retVal = false;
		} catch(SQLException e) {
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Returns every event whatever its syncstatus; rows are removed one at a time through
	 * deleteevent by _id.
	 */
	public Cursor fetchevents(){
		String[] allColumns = new String[] { "_id", "user", "event",
				"datetime", "addinfo", "syncstatus" };
		Cursor cursor = database.query(EVENTS_TABLE, allColumns, null, null, null, null, null);
		if(cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	public void deleteevent(long id) {
		database.delete(EVENTS_TABLE, "_id=" + id, null);
	}
}
