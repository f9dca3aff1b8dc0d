/*
 * Creates and upgrades the app's local SQLite database, named "data", by passing the work to the
 * static onCreate and onUpgrade methods of eleven table classes. getInstance hands out one shared
 * instance. SQLiteOpenHelper calls onCreate the first time the database is opened, and onUpgrade
 * when the stored version is lower than DATABASE_VERSION. Both passes visit the tables in the same
 * fixed order, and an upgrade finishes by running the full create pass again.
 */
package com.seltaza.ua.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.seltaza.ua.provider.ActionsTable;
import com.seltaza.ua.provider.AgentMembersTable;
import com.seltaza.ua.provider.AgentsTable;
import com.seltaza.ua.provider.EventsTable;
import com.seltaza.ua.provider.MembersTable;
import com.seltaza.ua.provider.MqttWorkersTable;
import com.seltaza.ua.provider.ProfilesTable;
import com.seltaza.ua.provider.ServicesTable;
import com.seltaza.ua.provider.TeamMembersTable;
import com.seltaza.ua.provider.TeamsTable;
import com.seltaza.ua.provider.UsersTable;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Created lazily on the first getInstance call. It is built from the application context, so
	 * it does not keep a reference to whichever Activity or Service first asked for it.
	 */
	private static DatabaseHelper mInstance = null;

	public static DatabaseHelper getInstance(Context context)
	{
		if (null == mInstance)
			mInstance = new DatabaseHelper(context.getApplicationContext());
		return mInstance;
	}

	public static final String DATABASE_NAME = "data";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices whose stored database
	 * has an older version.
	 */
	public static final int DATABASE_VERSION = 1;
	private static final String TAG = "DatabaseHelper";

	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		AgentsTable.onCreate(db);
		ProfilesTable.onCreate(db);
		MembersTable.onCreate(db);
		AgentMembersTable.onCreate(db);
		TeamsTable.onCreate(db);
		TeamMembersTable.onCreate(db);
		ServicesTable.onCreate(db);
		UsersTable.onCreate(db);
		EventsTable.onCreate(db);
		ActionsTable.onCreate(db);
		MqttWorkersTable.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		AgentsTable.onUpgrade(db, oldVersion, newVersion);
		ProfilesTable.onUpgrade(db, oldVersion, newVersion);
		MembersTable.onUpgrade(db, oldVersion, newVersion);
		AgentMembersTable.onUpgrade(db, oldVersion, newVersion);
		TeamsTable.onUpgrade(db, oldVersion, newVersion);
		TeamMembersTable.onUpgrade(db, oldVersion, newVersion);
		ServicesTable.onUpgrade(db, oldVersion, newVersion);
		UsersTable.onUpgrade(db, oldVersion, newVersion);
		EventsTable.onUpgrade(db, oldVersion, newVersion);
		ActionsTable.onUpgrade(db, oldVersion, newVersion);
		MqttWorkersTable.onUpgrade(db, oldVersion, newVersion);
		// Once every table has run its own upgrade step, the create pass runs over the same
		// database.
		onCreate(db);
	}
}
