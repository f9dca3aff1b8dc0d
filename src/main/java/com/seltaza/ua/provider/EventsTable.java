/*
 * Defines the events table's name, columns, projection and schema, with onCreate and onUpgrade
 * running the DDL.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class EventsTable {
	public static final String TAG = "EventsTable";
	public static final String NAME = "events";
	public static class Cols {
		public static final String ID = "_id";
		public static final String EVENT_ID = "event_id";		
		public static final String NAME = "name";	
	}
	
	public static String[] PROJECTION = new String[] {
		Cols.ID,
		Cols.EVENT_ID,
		Cols.NAME	
	};
	
	/**
	 * The schema adds an error column that has no Cols constant and is not in PROJECTION, so
	 * queries using PROJECTION don't return it. A repeated event_id fails on insert because the
	 * column is unique and not null.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +
			Cols.ID + " integer primary key autoincrement, "  +	
			Cols.EVENT_ID + " integer unique not null, "  +
			"error text, " +
			Cols.NAME + " text " +
			"); ";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}

}
