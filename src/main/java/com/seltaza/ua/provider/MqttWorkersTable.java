/*
 * Defines the mqtt_workers table, with one row per worker holding error text, start, heartbeat and
 * stop times and a state, and creates or recreates it through execSQL.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class MqttWorkersTable {
	public static final String TAG = "MqttWorkersTable";
	public static final String NAME = "mqtt_workers";
	public static class Cols {
		public static final String ID = "_id";
		public static final String ERROR = "error";
		public static final String STARTED_TIME = "started_time";
		public static final String HEARTBEAT = "heartbeat";
		public static final String STOPPED_TIME = "stopped_time";
		public static final String STATE = "state";
	}
	
	public static String[] PROJECTION = new String[] {
		Cols.ID,
		Cols.ERROR,
		Cols.STARTED_TIME,
		Cols.HEARTBEAT,
		Cols.STOPPED_TIME,
		Cols.STATE
	};
	
	/**
	 * Every column except _id may be null, so a row can be inserted with only some fields set. The
	 * three time columns are declared text, so SQLite's type affinity stores numbers bound to them
	 * as text.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +
			Cols.ID + " integer primary key, "  +	
			Cols.ERROR + " text, "  +
			Cols.STARTED_TIME + " text, " +
			Cols.HEARTBEAT + " text, " +
			Cols.STOPPED_TIME + " text, " +			
			Cols.STATE + " integer " +			
			"); ";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}
}
