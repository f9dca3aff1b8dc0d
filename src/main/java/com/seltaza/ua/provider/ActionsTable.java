/*
 * Defines the actions table's name, column names, default projection and schema, and creates or
 * rebuilds it on a SQLiteDatabase passed in by the caller. PROJECTION lists every column in the
 * same order as the CREATE statement, for queries that read whole rows.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class ActionsTable {
	public static final String TAG = "ActionsTable";
	public static final String NAME = "actions";
	public static class Cols {
		public static final String ID = "_id";
		public static final String ACTION_ID = "action_id";
		public static final String ERROR = "error";
		public static final String MEMBER_ID = "member_id";
		public static final String TARGET = "target";
		public static final String FINAL_STATE = "final_state";
		public static final String EVENT = "event";
		public static final String DETAILS = "details";		
	}
	
	public static String[] PROJECTION = new String[] {
		Cols.ID,
		Cols.ACTION_ID,
		Cols.ERROR,
		Cols.MEMBER_ID,
		Cols.TARGET,
		Cols.FINAL_STATE,
		Cols.EVENT,
		Cols.DETAILS	
	};
	
	/**
	 * Because action_id is unique and not null, inserting a second row with an existing action_id
	 * fails with a constraint violation. final_state has no default, so every insert must supply
	 * it.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +
			Cols.ID + " integer primary key autoincrement, "  +	
			Cols.ACTION_ID + " integer unique not null, "  +
			Cols.ERROR + " text, " +
			Cols.MEMBER_ID + " integer, " +
			Cols.TARGET + " text, " +
			Cols.FINAL_STATE + " integer not null, " +
			Cols.EVENT + " text, " +
			Cols.DETAILS + " text " +
			"); ";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}

}
