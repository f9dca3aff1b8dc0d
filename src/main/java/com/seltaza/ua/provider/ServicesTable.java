/*
 * Declares the services table's name, columns and projection, and creates it, or recreates it on
 * upgrade.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class ServicesTable {
	public static final String TAG = "ServicesTable";
	public static final String NAME = "services";
	
	public static class Cols {
		public static final String ID = "_id";
		public static final String SERVICE_ID = "service_id";
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String URL = "url";
		public static final String PIN = "pin";
		public static final String TEAM_ID = "team_id";
		public static final String SERVICE_ORDER = "service_order";
		
	}
	public static String[] PROJECTION = new String[] {
		Cols.ID,
		Cols.SERVICE_ID,
		Cols.NAME,
		Cols.TYPE,
		Cols.URL,
		Cols.PIN,
		Cols.TEAM_ID,
		Cols.SERVICE_ORDER
	};
	
	/**
	 * With autoincrement, SQLite never reuses an _id, even after the highest row is deleted. Only
	 * name and type are required; service_id, url, pin, team_id and service_order may be null.
	 * service_order has no effect on row order by itself, so queries must sort by it explicitly.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +
			Cols.ID + " integer primary key autoincrement, "  +	
			Cols.SERVICE_ID + " integer, " +
			Cols.NAME + " text not null, " +
			Cols.TYPE + " integer not null, " +
			Cols.URL + " text, " +
			Cols.PIN + " text, " +
			Cols.TEAM_ID + " integer, " +
			Cols.SERVICE_ORDER + " integer ," +
			"foreign key(" + Cols.TEAM_ID + ") references team" +
			"(" + TeamsTable.Cols.ID + ") " +
			");";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}
}
