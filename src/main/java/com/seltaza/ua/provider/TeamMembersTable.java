/*
 * Describes the team_members link table, which joins team ids to member ids, its two-column
 * projection, and the DDL that builds or rebuilds it.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class TeamMembersTable {

	public static final String TAG = "TeamMembersTable";
	public static final String NAME = "team_members";

	public static class Cols {
		public static final String TEAM_ID = "team_id";
		public static final String MEMBER_ID = "member_id";
	}
	
	public static String[] PROJECTION = new String[] {
		Cols.TEAM_ID,
		Cols.MEMBER_ID
	};
	
	/**
	 * The pair of team_id and member_id is the primary key, so a member is linked to a given team
	 * at most once. Deleting the team or the member cascades to its link rows when SQLite foreign
	 * key enforcement is enabled.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +           			
			Cols.TEAM_ID + " integer not null, " +
			Cols.MEMBER_ID + " integer not null, " +
			" primary key(" + Cols.TEAM_ID +", " + Cols.MEMBER_ID + ")" +
			" foreign key(" + Cols.TEAM_ID + ") references " + TeamsTable.NAME +
			"(" + TeamsTable.Cols.ID + ") on delete cascade, " +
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
