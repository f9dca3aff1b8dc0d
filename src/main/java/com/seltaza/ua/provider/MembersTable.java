/*
 * Describes the members table, an id and a required name, along with two projections: one for this
 * table alone and one for a join with agents.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class MembersTable {

	public static final String TAG = "MembersTable";
	public static final String NAME = "members";

	public static class Cols {

		public static final String ID = "_id";
		public static final String NAME = "name";
	}
	
	public static String[] PROJECTION = new String[] {		
		Cols.ID,
		Cols.NAME	
	};
	
	/**
	 * Columns carry their table prefix because both tables have _id and name columns. The agents
	 * _id is renamed agent_id so the cursor keeps a single _id column, which is the members id.
	 */
	public static String[] PROJECTION_JOIN_WITH_AGENTS = new String[] {		
		MembersTable.NAME + "." + MembersTable.Cols.ID,
		MembersTable.NAME + "." + MembersTable.Cols.NAME,
		AgentsTable.NAME + "." + AgentsTable.Cols.ID + " as agent_id",
		AgentsTable.NAME + "." + AgentsTable.Cols.URI,
		AgentsTable.NAME + "." + AgentsTable.Cols.CONNECTION,
		AgentsTable.NAME + "." + AgentsTable.Cols.CALL_STATE,
		AgentsTable.NAME + "." + AgentsTable.Cols.IS_ME		
	};
	
	private static final String CREATE = "create table " +
			NAME + " (" +           			
			Cols.ID + " integer primary key, " +
			Cols.NAME + " text not null " +	 					
			")";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}
	AgentsTable at;
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}
}
