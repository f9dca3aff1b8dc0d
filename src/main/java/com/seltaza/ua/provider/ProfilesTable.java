/*
 * Defines the profiles table, which holds a member id, server, login, password, network mode and
 * state flags per row, along with its projection and DDL. onUpgrade drops and recreates the table,
 * so stored profiles do not survive a schema upgrade.
 */
package com.seltaza.ua.provider;

import android.database.sqlite.SQLiteDatabase;

public class ProfilesTable {
	public static final String TAG = "ProfilesTable";
	public static final String NAME = "profiles";
	public static class Cols {
		public static final String ID = "_id";
		public static final String MEMBER_ID = "member_id";
		public static final String SERVER = "server";
		public static final String NAME = "name";
		public static final String LOGIN = "login";	
		public static final String PASSWORD = "password";
		public static final String NETWORK_MODE = "network_mode";
		public static final String ACTIVE = "active";
		public static final String ONLINE = "online";
		public static final String CALL_STATE = "call_state";
		public static final String LATITUDE =  "latitude";
		public static final String LONGITUDE =  "longitude";
		public static final String SELECTED = "selected";
	}
	
	public static String[] PROJECTION = new String[] {
		Cols.ID,
		Cols.MEMBER_ID,
		Cols.SERVER,
		Cols.NAME,
		Cols.LOGIN,
		Cols.PASSWORD,
		Cols.NETWORK_MODE,
		Cols.ACTIVE,
		Cols.ONLINE,
		Cols.CALL_STATE,
		Cols.LATITUDE,
		Cols.LONGITUDE,
		Cols.SELECTED
	};
	
	/**
	 * member_id, login, network_mode and online are not null with no default, so each insert must
	 * give them. When omitted, active and selected default to 0 and call_state to -1. The org_id
	 * column exists only in this DDL, with no Cols constant and no place in PROJECTION.
	 */
	private static final String CREATE = "create table " +
			NAME + " (" +
			Cols.ID + " integer primary key, "  +	
			Cols.MEMBER_ID + " integer not null, "  +
			Cols.SERVER + " text, " +
			Cols.NAME + " text, " +
			Cols.LOGIN + " text not null, " +
			Cols.PASSWORD + " text, " +
			Cols.NETWORK_MODE + " integer not null, " +
			Cols.ACTIVE + " integer not null default 0, " +
			Cols.ONLINE + " integer not null, " +
			"org_id integer, " +
			Cols.CALL_STATE + " integer not null default -1, " +
			Cols.LATITUDE + " integer, " +
			Cols.LONGITUDE + " integer, " +
			Cols.SELECTED + " integer not null default 0 " +
			");";

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);

	}
}
