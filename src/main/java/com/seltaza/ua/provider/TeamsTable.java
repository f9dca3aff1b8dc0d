/*
 * Defines the teams table, an id and a required name, with its projection. onCreate builds the
 * table, and onUpgrade drops and rebuilds it, discarding all teams.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class TeamsTable {
	

	public static final String TAG = "TeamsTable";
	public static final String NAME = "teams";

	public static class Cols {
		public static final String ID = "_id";	
		public static final String NAME = "name";
	}
	
	public static String[] PROJECTION = new String[] {
		Cols.ID,
		Cols.NAME
	};
	
	/**
	 * _id is an integer primary key, so an insert that omits it gets the next rowid.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +
			Cols.ID + " integer primary key, "  +	
			Cols.NAME + " text not null) " +
			"";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}

}
