/*
 * Holds the agents table's name, column names and projection, and builds the table from the CREATE
 * string.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class AgentsTable {
	public static final String TAG = "AgentsTable";
	public static final String NAME = "agents";
	public static class Cols {
		public static final String ID = "_id";
		public static final String IS_ME = "is_me";
		public static final String NAME = "name";
		public static final String URI = "uri";
		public static final String MEMBER_ID = "member_id";
		public static final String MEMBER_NAME = "member_name";
		public static final String CONNECTION =  "connection";
		public static final String CALL_STATE =  "call_state";
		public static final String LATITUDE =  "latitude";
		public static final String LONGITUDE =  "longitude";
		public static final String LOCATION_TIME = "location_time";
	}
	
	public static String[] PROJECTION = new String[] {
		Cols.ID,
		Cols.IS_ME,
		Cols.NAME,
		Cols.URI,
		Cols.MEMBER_ID,
		Cols.MEMBER_NAME,
		Cols.CONNECTION,
		Cols.CALL_STATE,
		Cols.LATITUDE,
		Cols.LONGITUDE,
		Cols.LOCATION_TIME
	};
	
	/**
	 * _id is an integer primary key without autoincrement, so in SQLite it aliases the rowid and a
	 * deleted id can be handed out again. is_me, connection and call_state are not null with no
	 * default, so every insert must give them. Latitude, longitude and location_time are stored as
	 * integers.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +
			Cols.ID + " integer primary key, "  +	
			Cols.IS_ME + " integer not null, "  +
			Cols.NAME + " text, " +
			Cols.URI + " text, " +
			Cols.MEMBER_ID + " integer, " +
			Cols.MEMBER_NAME + " text, " +
			Cols.CONNECTION + " integer not null, " +
			Cols.CALL_STATE + " integer not null, " +
			Cols.LATITUDE + " integer, " +
			Cols.LONGITUDE + " integer, " + 
			Cols.LOCATION_TIME + " integer " +			
			"); ";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}
	
	/**
	 * Both version arguments are ignored: an upgrade between any two versions drops the table with
	 * all its rows and creates it empty.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}
}
