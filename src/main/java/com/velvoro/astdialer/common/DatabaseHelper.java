/*
 * Opens astdialer.db at version 1 and, when the database is first created, builds both tables. The
 * constants let cursor readers pick columns by position rather than by name.
 */
package com.velvoro.astdialer.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the CONTACTS and EVENTS tables. The index constants are column positions in DBManager's
 * projections, not in the tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	static final String DB_NAME = "astdialer.db";
	static final int DB_VERSION = 1;

	/**
	 * These match the CONTACTS column order, from _id at 0 to glink at 25. Positions 3 (campaign),
	 * 12 to 14 (syncstatus, cbtime, callback), 23 and 24 have no constant, which is why CBStatus
	 * looks cbtime up by name.
	 */
	public static final int IID = 0;
	public static final int ISERVERID = 1;
	public static final int IDIALID = 2;
	public static final int INAME = 4;
	public static final int INUMBER = 5;
	public static final int ICOMMENTS = 6;
	public static final int ISTARTTIME = 7;
	public static final int IDURATION = 8;
	public static final int IATTEMPTS = 9;
	public static final int ICONNECTED = 10;
	public static final int ISTATUS = 11;
	/**
	 * The callback date parts are separate integers, so they can be compared as numbers. setCBTime
	 * passes a 0-based month: a callback picked for 9 March at 14:05 gives month 2, day 9, hour
	 * 14, min 5.
	 */
	public static final int ICBYEAR = 15;
	public static final int ICBMONTH = 16;
	public static final int ICBDAY = 17;
	public static final int ICBHOUR = 18;
	public static final int ICBMIN = 19;
	public static final int IINFO1 = 20;
	public static final int IINFO2 = 21;
	public static final int IINFO3 = 22;
	public static final int IGLINK = 25;

	/**
	 * EVENTS positions for user, event, datetime and addinfo. They reuse numbers that also name
	 * CONTACTS columns, so each set fits only its own table's cursor.
	 */
	public static final int IUSER = 1;
	public static final int IEVENT = 2;
	public static final int IDATETIME = 3;
	public static final int IADDINFO = 4;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE CONTACTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverid INTEGER, dialid INTEGER, "
				+ "campaign TEXT, name TEXT, number TEXT, comments TEXT, starttime TEXT, duration INTEGER, attempts INTEGER, "
				+ "connected INTEGER, status INTEGER, syncstatus INTEGER, cbtime TEXT, callback INTEGER, cbyear INTEGER, "
				+ "cbmonth INTEGER, cbday INTEGER, cbhour INTEGER, cbmin INTEGER, info1 TEXT, info2 TEXT, info3 TEXT, "
				+ "info4 TEXT, direction TEXT, glink TEXT)");
		db.execSQL("CREATE TABLE EVENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, event INTEGER, "
				+ "datetime TEXT, addinfo TEXT, syncstatus INTEGER)");
	}

	/**
	 * Not called while DB_VERSION stays 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
