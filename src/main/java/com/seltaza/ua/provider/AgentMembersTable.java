/*
 * Describes the agent_members link table, which pairs an agent id with a member id plus an active
 * flag, and creates or rebuilds it with execSQL.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class AgentMembersTable {

	public static final String TAG = "AgentMembersTable";
	public static final String NAME = "agent_members";

	public static class Cols {

		public static final String AGENT_ID = "agent_id";
		public static final String MEMBER_ID = "member_id";
		public static final String ACTIVE = "active";
	}
	/**
	 * Points at the very same array object as MembersTable.PROJECTION, so it names the members
	 * columns _id and name rather than this table's own columns.
	 */
	public static String[] PROJECTION = MembersTable.PROJECTION;
	
	
	/**
	 * The composite primary key allows each agent and member pair only once. The cascades remove
	 * link rows when their agent or member is deleted, once SQLite foreign key enforcement is
	 * switched on.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +           			
			Cols.AGENT_ID + " integer not null, " +
			Cols.MEMBER_ID + " integer not null, " +
			Cols.ACTIVE + " integer not null, " +	 
			"primary key(" + Cols.AGENT_ID +", " + Cols.MEMBER_ID + ")" +
			" foreign key(" + Cols.AGENT_ID + ") references " + AgentsTable.NAME +
			"(" + AgentsTable.Cols.ID + ") on delete cascade, " +
			"foreign key(" + Cols.MEMBER_ID + ") references " + MembersTable.NAME +
			"(" + MembersTable.Cols.ID + ") on delete cascade );";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}
}
