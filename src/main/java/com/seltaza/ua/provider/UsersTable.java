/*
 * Describes the users table and creates or rebuilds it. Each row carries a service instance id, a
 * user id, optional agent and member ids, a name, a final state and event details. Two projections
 * are offered: plain rows, and rows joined to agents for their connection and call state.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class UsersTable {
	public static final String TAG = "UsersTable";
	public static final String NAME = "users";
	public static class Cols {
		public static final String ID = "_id";
		public static final String SERVICE_INSTANCE_ID = "service_instance_id";
		public static final String USER_ID = "user_id";
		public static final String ERROR = "error";
		public static final String AGENT_ID = "agent_id";
		public static final String MEMBER_ID = "member_id";
		public static final String NAME = "name";
		public static final String FINAL_STATE = "final_state";
		public static final String EVENT = "event";
		public static final String DETAILS = "details";	
	}
	
	public static String[] PROJECTION = new String[] {
		Cols.ID,
		Cols.SERVICE_INSTANCE_ID,
		Cols.USER_ID,
		Cols.ERROR,
		Cols.AGENT_ID,
		Cols.MEMBER_ID,
		Cols.NAME,
		Cols.FINAL_STATE,
		Cols.EVENT,
		Cols.DETAILS
	};
	
	/**
	 * Each column is qualified by its table because both tables have an _id column. users has no
	 * connection or call_state column of its own, so the query must join agents for those two
	 * columns to resolve.
	 */
	public static String[] PROJECTION_JOIN_AGENTS = new String[] {
		UsersTable.NAME + "." + UsersTable.Cols.ID,
		UsersTable.NAME + "." + UsersTable.Cols.SERVICE_INSTANCE_ID,
		UsersTable.NAME + "." + UsersTable.Cols.USER_ID,
		UsersTable.NAME + "." + UsersTable.Cols.ERROR,
		UsersTable.NAME + "." + UsersTable.Cols.AGENT_ID,
		AgentsTable.NAME + "." + AgentsTable.Cols.CONNECTION,
		AgentsTable.NAME + "." + AgentsTable.Cols.CALL_STATE,	
		UsersTable.NAME + "." + UsersTable.Cols.MEMBER_ID,
		UsersTable.NAME + "." + UsersTable.Cols.NAME,
		UsersTable.NAME + "." + UsersTable.Cols.FINAL_STATE,
		UsersTable.NAME + "." + UsersTable.Cols.EVENT,
		UsersTable.NAME + "." + UsersTable.Cols.DETAILS
	};
	
	/**
	 * service_instance_id, user_id and final_state must be supplied on every insert, while
	 * agent_id and member_id may be null. Unlike actions.action_id, user_id is not unique, so
	 * repeated user ids are stored as separate rows.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +
			Cols.ID + " integer primary key autoincrement, "  +	
			Cols.SERVICE_INSTANCE_ID + " integer not null, " +
			Cols.USER_ID + " integer not null, "  +
			Cols.ERROR + " text, " +
			Cols.AGENT_ID + " integer, " +
			Cols.MEMBER_ID + " integer, " +
			Cols.NAME + " text, " +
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
