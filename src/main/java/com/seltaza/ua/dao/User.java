/*
 * Tracks one user row per service instance: user id, member id, agent id, name, final state, last
 * event and details. Static helpers query the users URI either by user id or by member id plus
 * agent id, and fill a User through initFromCursor. save inserts the row when no row id is known
 * and updates it otherwise. _id is the private SQLite row id, while delete removes rows by
 * _userId. Whether a user is connected comes from the final state together with the last event
 * text.
 */
package com.seltaza.ua.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.provider.UsersTable;

public class User
{
	static public final String TAG = "User";

	//final state
	static public final int FINAL_STATE_NONE = -1;
	static public final int FINAL_STATE_FAILED = 0;
	static public final int FINAL_STATE_OK = 1;
	static public final int FINAL_STATE_ACKNOWLEDGED = 2;
	static public final int FINAL_STATE_IGNORED = 3;

	//state
	private static int _nextUserId = 0;
	private static int MAX_ID = 99;

//---
// constructors
//---

	public User()
	{
		// A new User has BAD_ROW_ID, so isNew() is true. Its service instance id starts from
		// Agent.Me.getServiceInstanceId().
		_id = Provider.BAD_ROW_ID;
		_serviceInstanceId =  Agent.Me.getServiceInstanceId();
	}

//statics

	// true while the user is connecting or connected
	static public boolean isConnectingOrConnected(int finalState, String event)
	{
		boolean connectingOrConnected;
		// Examples: finalState OK with event "Disconnected" gives false, and with "Connected"
		// gives true. NONE gives true for any event. FAILED and any unknown value give false.
		switch (finalState)
		{
			case FINAL_STATE_NONE:
				connectingOrConnected = true;
				break;

			case FINAL_STATE_OK:
			case FINAL_STATE_ACKNOWLEDGED:
			case FINAL_STATE_IGNORED:
				connectingOrConnected = !event.equals("Disconnected");
				break;

			case FINAL_STATE_FAILED:
			default:
				connectingOrConnected = false;
				break;
		}
		return connectingOrConnected;
	}

	public static void logUsers(Context context)
	{
		Log.v(TAG, "logUsers ==>");
		Cursor cursor = context.getContentResolver().query(Provider.Uris.USERS,
			UsersTable.PROJECTION, null, null, null);
		while (cursor.moveToNext())
		{
			User user = new User();
			user.initFromCursor(context, cursor);
			Log.v(TAG, user.toString());
		}
		cursor.close();
		Log.v(TAG, "logUsers <==");
	}

	public static int getNumUsers(Context context)
	{
		String proj[] = { "_id" };
		Cursor cursor = context.getContentResolver().query(Provider.Uris.USERS,
			proj, null, null, null);
		int numRows = cursor.getCount();
		cursor.close();
		return numRows;
	}

	public static int getNextUserId()
	{
		// The counter is decremented first, and Java's remainder keeps the sign of a negative
		// dividend. The 1st call gives (-1 % 99) - 1 = -2, the 98th gives -99, and the 99th gives
		// (-99 % 99) - 1 = -1. The 100th call starts again at -2, so every result lies between -99
		// and -1.
		return (--_nextUserId % MAX_ID) - 1;
	}


	/**
	 * If no row matches, initFromCursor leaves the new User untouched, so found() returns false.
	 */
	public static User getUserWithUserId(Context context, long userId)
	{
		String uri = Provider.Uris.USERS_WITH_USER_ID + "/" + userId;
		Cursor cursor = context.getContentResolver().query(
			Uri.parse(uri),
			UsersTable.PROJECTION, null, null, null);
					
		User user = new User();
		user.initFromCursor(context, cursor);
		if (null != cursor)
			cursor.close();
		return user;
	}

	public static User getUserWithMemberAndAgentIds(Context context,int memId, int agentId)
	{
		String uri = Provider.Uris.USERS_WITH_MEMBER_ID + "/" + memId;
		Cursor cursor = context.getContentResolver().query(
			Uri.parse(uri),
			UsersTable.PROJECTION, "agent_id = " + agentId, null, null);
					
		User user = new User();
		user.initFromCursor(context, cursor);
		if (null != cursor)
			cursor.close();
		return user;
	}

//----------------
// internal data
//----------------

	// don't expose _id, treat it as a sqlite implementation detail.
	private int _id;
	private long _serviceInstanceId;
	public long _userId;
	private int _agentId = Agent.BAD_AGENT_ID;
	private String _name = "";
	/**
	 * setName sets this flag only when the name really changes. update writes the name only while
	 * the flag is set, and then clears it.
	 */
	private boolean _nameChanged;

	// final settable fields
	public int _memberId;
	public String _error;
	public String _event;
	public String _details = "";
	public int _finalState;


//---------
// instance
//---------

	public void initFromCursor(Context context, Cursor c)
	{
		// A null or empty cursor leaves every field as it was; no error is recorded, unlike Event
		// and Service.
		if ((c != null) && (c.getCount() >= 1))
		{
			if (c.isBeforeFirst())
				c.moveToFirst();

			_id = c.getInt(c.getColumnIndex("_id"));
			_serviceInstanceId = c.getLong(c.getColumnIndex("service_instance_id"));
			_userId = c.getLong(c.getColumnIndex("user_id"));
			_agentId = c.getInt(c.getColumnIndex("agent_id"));
			_memberId = c.getInt(c.getColumnIndex("member_id"));
			_name = c.getString(c.getColumnIndex("name"));
			_finalState = c.getInt(c.getColumnIndex("final_state"));
			_event = c.getString(c.getColumnIndex("event"));
			_details = c.getString(c.getColumnIndex("details"));
		}
	}

	public boolean found()
	{
		return _id != Provider.BAD_ROW_ID;
	}

	public boolean isNew()
	{
		return _id == Provider.BAD_ROW_ID;
	}

	public boolean isMe()
	{
		return Agent.Me.ok()
			&& Agent.Me.getId() == getAgentId();
	}

	public void setServiceInstanceId(long serviceInstanceId)
	{
		_serviceInstanceId = serviceInstanceId;
		// The value is passed on to Agent.Me.setServiceInstanceId only for a not-yet-saved User
		// for which isMe() holds.
		if (isNew() && isMe())
			Agent.Me.setServiceInstanceId(serviceInstanceId);
	}

	public long getServiceInstanceId()
	{
		return _serviceInstanceId;
	}

	public void setAgentId(int agentId)
	{
		// An agent id of 0 is stored as Agent.BAD_AGENT_ID.
		_agentId = ((agentId == 0) ? Agent.BAD_AGENT_ID : agentId);
	}

	public int getAgentId()
	{
		return _agentId;
	}

	private String stripName(String name)
	{
		return name.replace(" ", "").replace("-", "");
	}
	public void setName(String name)
	{
		// Names are compared with spaces and hyphens removed. Changing "AB 12" to "AB-12" (both
		// become "AB12") keeps the old text and does not mark the name as changed.
		if (stripName(_name).equals(stripName(name)) == false)
		{
			_name = name;
			_nameChanged = true;
		}
	}

	public String getName()
	{
		return _name;
	}

	public boolean ok()
	{
		return (_error == null) || _error.equals("");
	}

	public boolean finished()
	{
		return this._finalState != FINAL_STATE_NONE;
	}

	// true while the user is connecting or connected
	public boolean isConnectingOrConnected()
	{
		return User.isConnectingOrConnected(_finalState, _event);
	}

	@Override
	public String toString()
	{
		String buf = "User" +
			"(" + _id +
			", " + _userId;
		buf += ", " + _memberId;
		buf += ", ";
		if (_name.length() > 1)
			buf += _name + ": ";
		buf += _event +
			" " + _details +
			")";
		return buf;
	}

	//
	// database access
	//

	public boolean save(Context context)
	{
		if (_id == Provider.BAD_ROW_ID)
			return insert(context);
		else
			return update(context);
	}

	public boolean insert(Context context)
	{
		Log.v(TAG, "User.insert<" + _userId + ">");
		ContentValues values = new ContentValues();
		values.put("service_instance_id",_serviceInstanceId);
		values.put("user_id", _userId);
		values.put("error", _error);
		values.put("agent_id", _agentId);
		values.put("member_id", _memberId);
		values.put("name", _name);
		values.put("final_state", _finalState);
		values.put("event", _event);
		values.put("details", _details);
		Uri uri = context.getContentResolver().insert(Provider.Uris.USERS, values);

		// The row id is the last path segment of the URI that the provider returns. It becomes the
		// key that later updates use.
		_id = Integer.parseInt(uri.getLastPathSegment());
		return _id != Provider.BAD_ROW_ID;
	}

	public boolean update(Context context)
	{
		Log.v(TAG, "User.update<" + _userId + ">");
		ContentValues values = new ContentValues();
		values.put("error", _error);
		values.put("service_instance_id",_serviceInstanceId);
		values.put("user_id", _userId);
		values.put("agent_id", _agentId);
		values.put("member_id", _memberId);
		if (_name != null && !_name.isEmpty() && _nameChanged)
		{
			values.put("name", _name);
			_nameChanged = false;
		}
		values.put("final_state", _finalState);
		// When the event is "Finished", the stored event and details are left unchanged. For any
		// other event, details are overwritten only when they are non-empty.
		if (_event.equals("Finished") == false)
		{
			values.put("event", _event);
			if (_details != null && !_details.isEmpty())
				values.put("details", _details);
		}

		String uri = Provider.Uris.USERS + "/" + _id;
		int numRows = context.getContentResolver().update(Uri.parse(uri), values, null, null);
		return (numRows > 0);
	}

	public void delete(Context context)
	{
		//Delete User From Local DB
		String uri = Provider.Uris.USERS_WITH_USER_ID + "/" + _userId;
		context.getContentResolver().delete(Uri.parse(uri), null, null);
		// Resetting _id makes isNew() true and setting the error makes ok() false, so a later save
		// would insert a new row.
		_id = Provider.BAD_ROW_ID;
		_error = "Bad User: deleted.";
	}

}
