/*
 * Models one agent record and moves it between JSON, the content provider tables and the Android
 * settings. Fields tagged @Expose carry numeric JSON keys. insert, update and delete write the
 * record and its related members, teams, services and events through the ContentResolver, and
 * initFromCursor reads a row back. The static Me instance holds the local device's agent and is
 * refilled in place by getMe. Runtime-only state such as connection, call state and location time
 * lives beside the serialized data. Many getters and setters go straight to Settings and never
 * touch the fields.
 */
package com.seltaza.ua.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.seltaza.ua.R;
import com.seltaza.ua.Settings;
import com.seltaza.ua.Trace;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.mqtt.Download;
import com.seltaza.ua.mqtt.OS;
import com.seltaza.ua.provider.AgentsTable;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.provider.TeamMembersTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class Agent {
	public static final String TAG = "Agent";

	/**
	 * Sentinel id: ok() and getIsRegistered both treat -1 as "no agent", so a fresh Agent is not
	 * ok() until an id is set or loaded.
	 */
	public static final int BAD_AGENT_ID = -1;
	public static final String BAD_AGENT_NAME = "BadAgent";

	public static final OS OPERATING_SYSTEM = OS.ANDROID;
	public static final int SOFTWARE_ID = 0;

	/**
	 * Default for _heartbeatInterval; insert copies the interval into Settings only when the
	 * inserted agent is Me.
	 */
	public static final int HEARTBEAT_INTERVAL = 120;

	/**
	 * Shared instance for the local agent; getMe overwrites its fields rather than replacing it,
	 * so references held elsewhere see the new data. Agent defines no equals, so the
	 * equals(Agent.Me) checks below are identity checks.
	 */
	public static Agent Me = new Agent();

	/**
	 * Plain int constants rather than an enum, because the value is stored as an int in the
	 * call_state column and read back as one.
	 */
	public static final class CallState {
		public static final int BAD                 = -1;
		public static final int IDLE                =  0;
		public static final int RINGING             =  1;
		public static final int OFF_HOOK            =  2;
		public static final int OFF_HOOK_INITIATOR  =  3;
		public static final int OFF_HOOK_UNKNOWN    =  4;

		/**
		 * Any value not listed, including -1, maps to "CallState.BAD".
		 */
		public static String toString(int call_state) {
			String string;
			switch (call_state) {
			case IDLE:             string = "CallState.IDLE";             break;
			case OFF_HOOK:         string = "CallState.OFF_HOOK";         break;
			case OFF_HOOK_INITIATOR: string = "CallState.OFF_HOOK_INITIATOR"; break;
			case OFF_HOOK_UNKNOWN: string = "CallState.OFF_HOOK_UNKNOWN"; break;
			case RINGING:          string = "CallState.RINGING";          break;
			default:               string = "CallState.BAD";               break;
			}
			return string;
		}
	}

	public synchronized void getTransientDataFrom(Agent other) {
		_isMe              = other._isMe;
		_memberIdChanged   = other._memberIdChanged;
		_connection        = other._connection;
		_callState         = other._callState;
		_locationTime      = other._locationTime;
	}

	/**
	 * Both conditions are needed: an empty error string and an id other than BAD_AGENT_ID.
	 */
	public synchronized boolean ok() {
		// Example: a new Agent has _error "" but _id -1, so this returns false; after a successful
		// initFromCursor both conditions hold.
		return (_error.equals("") && _id != BAD_AGENT_ID);
	}

	public synchronized String getError() { return _error; }
	public synchronized void setError(String error) { _error = error; }

	@SerializedName("0")
	public String _error = "";
	/**
	 * The JSON keys are the numeric strings "1" to "18", so renaming a Java field keeps the wire
	 * format, while changing a number breaks it.
	 */
	@Expose @SerializedName("1") private int    _id          = BAD_AGENT_ID;
	@Expose @SerializedName("2") private String _name        = BAD_AGENT_NAME;
	@Expose @SerializedName("3") private String _uri;
	@Expose @SerializedName("4") private String _serverKey;
	@Expose @SerializedName("5") private String _clientKey;
	@Expose @SerializedName("6") private String _softwareVersion;
	@Expose @SerializedName("7") private int    _databaseVersion;
	@Expose @SerializedName("8") private int    _dataVersion;
	@Expose @SerializedName("9") private int    _heartbeatInterval = HEARTBEAT_INTERVAL;

	@Expose @SerializedName("10") private int    _memberId;
	@Expose @SerializedName("11") private String _memberName;
	@Expose @SerializedName("12") private double _latitude;
	@Expose @SerializedName("13") private double _longitude;

	/**
	 * Member ids linked to this agent; insert writes one agent_members row for each and marks
	 * active only the one equal to _memberId.
	 */
	@Expose @SerializedName("14") private List<Integer> _agentMembers;
	@Expose @SerializedName("15") private List<Team>    _teams;
	@Expose @SerializedName("16") private List<Member>  _members;
	@Expose @SerializedName("17") private List<Service> _services;
	@Expose @SerializedName("18") private List<Event>   _events;

	// non-serialized fields

	private boolean    _isMe                = false;
	/**
	 * Set by setMemberId and cleared only by update, which rewrites the active flags when it is
	 * set.
	 */
	private boolean    _memberIdChanged     = false;
	private Connection _connection          = Connection.AGENT_OFFLINE;
	private int        _callState           = CallState.IDLE;
	/**
	 * Forced to 0 whenever the call state is IDLE; see getServiceInstanceId and
	 * setServiceInstanceId.
	 */
	private long       _serviceInstanceId   = 0;
	private long       _locationTime        = 0;

	public static void getMe(Context context) {
		Cursor cursor = context.getContentResolver().query(Provider.Uris.AGENTS_ME, AgentsTable.PROJECTION, null, null, null);

		// On a null or empty cursor only _error is set, so Me keeps its previous values but ok()
		// becomes false.
		Me.initFromCursor(context, cursor);
		// Closed after initFromCursor has finished reading; the null check matches the null case
		// initFromCursor already handles.
		if (cursor != null) cursor.close();
	}

	/**
	 * Example: agentId 7 queries the AGENTS URI plus "/7". If no row is found, the returned agent
	 * keeps id 7 but has _error set, so ok() is false.
	 */
	public static Agent getAgent(Context context, int agentId) {
		Agent agent = new Agent();

		agent._id = agentId;
		Cursor cursor = context.getContentResolver().query(
				Uri.parse(Provider.Uris.AGENTS.toString() + "/" + agent._id),
				AgentsTable.PROJECTION,
				null,
				null,
				null);

		agent.initFromCursor(context, cursor);
		if (cursor != null) cursor.close();
		return agent;
	}

	public static void deleteAllButMe(Context context) {
		// Deletes whatever rows the provider maps the AGENTS_NOT_ME URI to.
		Uri uri = Uri.parse(Provider.Uris.AGENTS_NOT_ME + "");
		context.getContentResolver().delete(uri, null, null);
	}

	// device information

	public static String getMake()      { return Build.MANUFACTURER; }
	public static String getModel()     { return Build.MODEL; }
	public static int    getOsApi()     { return Build.VERSION.SDK_INT; }
	public static String getOsVersion() { return Build.VERSION.RELEASE; }

	// connection

	public synchronized int getRegisteredAgentId(Context context) { return Settings.getRegisteredAgentId(context); }
	public synchronized void setRegisteredAgentId(Context context, int agentId) { Settings.setRegisteredAgentId(context, agentId); }

	/**
	 * Registration is judged only by the stored registered id, not by this instance's _id.
	 */
	public synchronized boolean getIsRegistered(Context context) { return (getRegisteredAgentId(context) != BAD_AGENT_ID); }

	public synchronized String getMqttServer(Context context) { return Settings.getMqttServer(context); }
	public synchronized void   setMqttServer(Context context, String mqttServer) { Settings.setMqttServer(context, mqttServer); }

	/**
	 * Builds a connection id from an "agent-<id>" prefix when registered, or from the client key
	 * when not. The prefix is cut to 19 characters, then ":" and the value from
	 * Settings.getNextConnectionId are appended.
	 */
	public synchronized String getNextConnectionId(Context context) {
		String string;

		int agentId = Settings.getRegisteredAgentId(context);
		if (agentId == BAD_AGENT_ID) {
			string = Settings.getClientKey(context);
		}
		else {
			string = "agent-" + agentId;
		}
		// Example: agent 42 gives "agent-42:" plus the counter; a 32-character client key keeps
		// only its first 19 characters.
		if (string.length() > 19) string = string.substring(0, 19);
		return string + ":" + Settings.getNextConnectionId(context);
	}

	public synchronized boolean getIsMe() { return _isMe; }
	public synchronized void setIsMe(boolean isMe) { _isMe = isMe; }

	public synchronized boolean is(Connection connection) { return (_connection == connection); }
	public synchronized Connection getConnection() { return _connection; }
	public synchronized void setConnection(Connection connection) { _connection = connection; }

	public synchronized Download getDownload(Context context) { return Settings.getDownload(context); }
	public synchronized void     setDownload(Context context, Download download) { Settings.setDownload(context, download); }

	/**
	 * Picks a drawable from the stored download state and whether _connection is AGENT_ONLINE;
	 * every other connection value counts as offline.
	 */
	public synchronized int getIcon(Context context) {
		int icon = R.drawable.agent_offline;

		Download download = this.getDownload(context);

		// Example: DOWNLOADING while not online gives agent_offline_downloading; NONE while
		// offline keeps the default agent_offline.
		switch (download) {
		case NONE:
			if (_connection == Connection.AGENT_ONLINE) icon = R.drawable.agent_online;
			break;
		case DOWNLOADING:
			icon = (_connection == Connection.AGENT_ONLINE)
			? R.drawable.agent_online_downloading
					: R.drawable.agent_offline_downloading;
			break;
		case DOWNLOAD_FAILED:
			icon = (_connection == Connection.AGENT_ONLINE)
			? R.drawable.agent_online_download_failed
					: R.drawable.agent_offline_download_failed;
			break;
		case DOWNLOAD_COMPLETE:
			icon = (_connection == Connection.AGENT_ONLINE)
			? R.drawable.agent_online_download_complete
					: R.drawable.agent_offline_download_complete;
			break;
		default:
			// A Download value not listed leaves the offline icon and only logs.
			Trace.v(TAG, "Error: fell through switch");
		}

		return icon;
	}

	public synchronized int  getCallState() { return _callState; }
	/**
	 * Does not touch _serviceInstanceId; getServiceInstanceId zeroes it lazily once the state is
	 * IDLE.
	 */
	public synchronized void setCallState(int call_state) {
		_callState = call_state;

		if (this.equals(Agent.Me)) { Trace.v(TAG, "Agent.Me[call_state] = " + CallState.toString(_callState)); }
	}

	public synchronized long getServiceInstanceId() {
		// Zeroing here means a call that has ended never returns its old instance id, even though
		// setCallState left the field alone.
		if (getCallState() == CallState.IDLE) setServiceInstanceId(0);
		return _serviceInstanceId;
	}

	/**
	 * While the call state is IDLE the argument is ignored and 0 is stored, so callers must set a
	 * non-idle call state before setting the id.
	 */
	public synchronized void setServiceInstanceId(long serviceInstanceId) {
		if (getCallState() == CallState.IDLE) {
			_serviceInstanceId = 0;
		}
		else {
			_serviceInstanceId = serviceInstanceId;
		}
	}

	// getters & setters

	public synchronized int      getId()   { return _id; }
	public synchronized void     setId(int id) { _id = id; }

	public synchronized String   getName() { return _name; }

	public synchronized String   getUri() { return _uri; }
	public synchronized void     setUri(String uri) { _uri = uri; }

	// if the user has changed the phone number, store the new number and return true

	public synchronized boolean findNewUri(Context context) {
		// Null or empty phone numbers are skipped, so a missing setting never blanks out the
		// stored uri.
		boolean changed = false;
		String  uri     = Settings.getPhoneNumber(context);

		if (uri != null
				&& !uri.isEmpty()
				&& !uri.equals(_uri)) {
			_uri    = uri;
			changed = true;

			// The row count from update is ignored, so this still returns true when no provider
			// row matched _id.
			update(context);
		}
		return changed;
	}

	public synchronized String getServerKey() { return _serverKey; }
	public synchronized void setServerKey(String serverKey) { _serverKey = serverKey; }

	/**
	 * Asymmetric pair: the getter reads Settings, while the setter writes only the serialized
	 * _clientKey field, so a value set here is not what getClientKey returns.
	 */
	public synchronized String getClientKey(Context context) { return Settings.getClientKey(context); }
	public synchronized void setClientKey(String clientKey) { _clientKey = clientKey; }

	/**
	 * Filled lazily from the package manager on the first call, or whenever the stored value is
	 * null or empty.
	 */
	public synchronized String getSoftwareVersion(Context context) {
		if (_softwareVersion == null
		|| _softwareVersion.isEmpty()) {
			setSoftwareVersion(context);
		}
		return _softwareVersion;
	}

	public synchronized void setSoftwareVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			_softwareVersion = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException except) {
			except.printStackTrace();
			// A non-empty placeholder, so later getSoftwareVersion calls do not query the package
			// manager again.
			_softwareVersion = "Bad version";
		}
	}

	public synchronized int getSoftwareId() { return SOFTWARE_ID; }

	/**
	 * Rebuilt from the package info on every call; nothing is cached.
	 */
	public synchronized String getSoftwareDescription(Context context) {
		String string;

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			string = "IM-Notify " + packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException except) {
			except.printStackTrace();
			string = "version error";
		}

		return string;
	}

	public synchronized int    getUpdateSoftwareId(Context context) { return Settings.getUpdateSoftwareId(context); }
	public synchronized void   setUpdateSoftwareId(Context context, int id) { Settings.setUpdateSoftwareId(context, id); }

	public synchronized String getUpdateSoftwareDescription(Context context) { return Settings.getUpdateSoftwareDescription(context); }
	public synchronized void   setUpdateSoftwareDescription(Context context, String description) { Settings.setUpdateSoftwareDescription(context, description); }

	public synchronized String getUpdateSoftwareUri(Context context) { return Settings.getUpdateSoftwareUri(context); }
	public synchronized void   setUpdateSoftwareUri(Context context, String uri) { Settings.setUpdateSoftwareUri(context, uri); }

	/**
	 * Always returns 1, whatever setDatabaseVersion stored in _databaseVersion.
	 */
	public synchronized int getDatabaseVersion() { return 1; }
	public synchronized void setDatabaseVersion(int databaseVersion) { _databaseVersion = databaseVersion; }

	public synchronized int getDataVersion(Context context) { return Settings.getDataVersion(context); }
	/**
	 * Writes both the serialized field and Settings; getDataVersion reads only Settings.
	 */
	public synchronized void setDataVersion(Context context, int dataVersion) {
		_dataVersion = dataVersion;
		Settings.setDataVersion(context, dataVersion);
	}

	public synchronized int getUpdateDataVersion(Context context) { return Settings.getUpdateDataVersion(context); }
	public synchronized void setUpdateDataVersion(Context context, int updateDataVersion) {
		Settings.setUpdateDataVersion(context, updateDataVersion);
	}

	public synchronized boolean needsDataVersionUpdate(Context context) {
		// Strictly greater: update 5 against current 4 gives true, while equal versions give
		// false.
		return (getUpdateDataVersion(context) > getDataVersion(context));
	}

	public synchronized int    getMemberId() { return _memberId; }
	/**
	 * Marks the id changed even when the same value is set again, so the next update rewrites the
	 * active flags anyway.
	 */
	public synchronized void   setMemberId(int memberId) {
		_memberId        = memberId;
		_memberIdChanged = true;
	}

	public synchronized String getMemberName() { return _memberName; }
	public synchronized void   setMemberName(String memberName) { _memberName = memberName; }

	public synchronized double getLatitude() { return _latitude; }
	public synchronized void   setLatitude(double latitude) { _latitude = latitude; }

	public synchronized double getLongitude() { return _longitude; }
	public synchronized void   setLongitude(double longitude) { _longitude = longitude; }

	public synchronized void setLocationTime(long time) { _locationTime = time; }
	public synchronized long getLocationTime() { return _locationTime; }
	/**
	 * _locationTime is formatted as epoch milliseconds in the device's default time zone; 0 gives
	 * the epoch instant in local time. Each call builds its own formatter, so no formatter state
	 * is shared.
	 */
	public synchronized String getLocationTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		String formattedDate = sdf.format(_locationTime);

		return formattedDate;
	}

	/**
	 * The time is always stored, but the return value is true only when latitude or longitude
	 * differs exactly. A fix at the same coordinates with a new time updates the time and returns
	 * false.
	 */
	public synchronized boolean setLocation(String tag, double latitude, double longitude, long time) {
		boolean changed = false;

		setLocationTime(time);

		if (latitude  != _latitude
		 || longitude != _longitude) {
			setLatitude(latitude);
			setLongitude(longitude);

			changed = true;

			if (this.equals(Agent.Me)) { Trace.v(tag, "Agent.Me[location] = (" + _latitude + ", " + _longitude + ")"); }
		}

		return changed;
	}

	/**
	 * Unlike the overload above, this stores all three values unconditionally and reports no
	 * change.
	 */
	public synchronized void setLocation(Location newLocation) {
		setLocationTime(newLocation.getTime());
		setLatitude(newLocation.getLatitude());
		setLongitude(newLocation.getLongitude());
		Trace.v(TAG, "Agent.Me " + "" + _id + " = (" + _latitude + ", " + _longitude + ")");
	}

	/**
	 * Returns the member's team ids as a comma list, for example rows 3 and 5 give "3,5". It
	 * returns null when _memberId is Member.BAD_ID or no rows match, and never returns an empty
	 * string.
	 */
	public synchronized String getTeams(Context context) {
		String teams = null;

		if (_memberId != Member.BAD_ID) {
			Cursor cursor = context.getContentResolver().query(
					Uri.parse(Provider.Uris.TEAM_MEMBERS_WITH_MEMBER_ID.toString() + "/" + _memberId),
					TeamMembersTable.PROJECTION,
					null,
					null,
					null);
			if (cursor.getCount() != 0) {
				teams = "";

				// i counts rows read, so every id but the first gets a leading comma.
				for (int i = 0; cursor.moveToNext(); ++i) {
					if (i > 0) teams += ",";
					teams += cursor.getInt(cursor.getColumnIndex("team_id"));
				}
			}
			cursor.close();
		}

		return teams;
	}

	public synchronized void log() {
		Log.v(TAG, "Agent(" + _id + ", " + _name + ", " + _serverKey + ", " + _clientKey + ")");
	}

	public synchronized boolean insert(Context context) {
		// Writes the agent row, then members, agent_members links, teams, ordered services and
		// events. It then reloads the event cache and, for Me only, persists the heartbeat
		// interval and data version.
		Trace.v(TAG, "Agent" + ((_isMe) ? ".Me" : "") + ".insert(" + _memberId + ", " + _memberName + ")");

		ContentValues values = new ContentValues();
		values.put("_id",           _id);
		values.put("is_me",         _isMe);
		values.put("name",          _name);
		values.put("uri",           _uri);
		values.put("member_id",     _memberId);
		values.put("member_name",   _memberName);
		values.put("connection",    _connection.getCode());
		values.put("call_state",    _callState);
		values.put("latitude",      _latitude);
		values.put("longitude",     _longitude);
		values.put("location_time", _locationTime);

		// The row id is parsed from the last segment of the returned URI. It is used only to
		// detect failure; the link rows below use _id.
		int newId = Integer.parseInt(context.getContentResolver().insert(Provider.Uris.AGENTS, values).getLastPathSegment());

		if (_members != null) {
			for (Member member : _members) {
				member.save(context);
			}
		}
		if (_agentMembers != null) {
			for (int memberId : _agentMembers) {
				values = new ContentValues();
				values.put("agent_id",  _id);
				values.put("member_id", memberId);
				// Duplicate ids in _agentMembers produce one row each.
				values.put("active",    (memberId == _memberId));

				context.getContentResolver().insert(Provider.Uris.AGENT_MEMBERS, values);
			}
		}
		if (_teams != null) {
			for (Team team : _teams) {
				team.save(context);
			}
		}
		if (_services != null) {
			ArrayList<Service>  services = new ArrayList<Service>();
			ArrayList<Service>  newServices = new ArrayList<Service>();

			// Holds each service's saved position as a string keyed by the service id's text; a
			// stored value that is not numeric makes parseInt throw.
			SharedPreferences service_order_setting = context.getSharedPreferences("service_order", Context.MODE_PRIVATE);
			Comparator<Service> comparatorSortOrder = new Comparator<Service>() {
				@Override
				public int compare(Service lhs, Service rhs) {
					int order1 = lhs.service_order;
					int order2 = rhs.service_order;

					int diff = (order1 - order2);
					// Reduces the difference to its sign, for example orders 2 and 5 give -1.
					return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
				}
			};

			// services with a stored order come first, sorted; the rest keep their received order
			for (int i = 0; i < _services.size(); ++i) {
				Service service = _services.get(i);

				String orderString = service_order_setting.getString(service._id + "", null);

				if (orderString != null) {
					service.service_order = Integer.parseInt(orderString);
					services.add(service);
				}
				else {
					newServices.add(service);
				}
			}

			// Collections.sort is stable, so services with equal stored orders keep their received
			// order.
			Collections.sort(services, comparatorSortOrder);
			services.addAll(newServices);

			// Example: received [A, B, C] with stored C=1, A=3 and none for B sorts to [C, A],
			// appends B, and saves positions C=0, A=1, B=2.
			for (int i = 0; i < services.size(); ++i) {
				Service service = services.get(i);

				service.save(context, i);
			}
		}
		if (_events != null) {
			for (Event event : _events) {
				event.save(context);
			}
		}

		// Runs after the events are saved so the cache sees the new rows.
		Event.loadLookupCache(context);

		// Skipped for other agents and when the agent row failed to insert; setDataVersion also
		// updates _dataVersion.
		if (_isMe && newId != Provider.BAD_ROW_ID) {
			Settings.setHeartbeatInterval(context, _heartbeatInterval);
			Trace.v(TAG, "setDataVersion(" + _dataVersion + ")");
			setDataVersion(context, _dataVersion);
		}
		return (newId != Provider.BAD_ROW_ID);
	}

	/**
	 * Rewrites the same columns as insert on the AGENTS row for _id and returns true when at least
	 * one row changed. Related lists are not written.
	 */
	public synchronized boolean update(Context context) {
		ContentValues values = new ContentValues();
		values.put("_id",           _id);
		values.put("is_me",         _isMe);
		values.put("name",          _name);
		values.put("uri",           _uri);
		values.put("member_id",     _memberId);
		values.put("member_name",   _memberName);
		values.put("connection",    _connection.getCode());
		values.put("call_state",    _callState);
		values.put("latitude",      _latitude);
		values.put("longitude",     _longitude);
		values.put("location_time", _locationTime);

		int rows = context.getContentResolver().update(
				Uri.parse(Provider.Uris.AGENTS + "/" + _id),
				values,
				null,
				null);

		// Clears active on every AGENT_MEMBERS row, since the where clause is null and not limited
		// by agent_id, then sets it for rows with member_id equal to _memberId. Reversing the two
		// steps would leave every row inactive.
		if (_memberIdChanged) {
			values.clear();
			values.put("active", 0);
			context.getContentResolver().update(
					Uri.parse(Provider.Uris.AGENT_MEMBERS + ""),
					values,
					null,
					null);

			values.clear();
			values.put("active", 1);
			String where2 = "member_id = " + _memberId;
			context.getContentResolver().update(
					Uri.parse(Provider.Uris.AGENT_MEMBERS + ""),
					values,
					where2,
					null);

			_memberIdChanged = false;
		}
		return (rows > 0);
	}

	/**
	 * Each delete passes a null selection, so whole tables are emptied rather than this agent's
	 * rows. Events, users, services and the link tables go first, then members, teams and agents.
	 */
	public synchronized void delete(Context context) {
		Trace.v(TAG, "Deleting agent" + _id);

		Uri uri;

		uri = Uri.parse(Provider.Uris.EVENTS + "");
		context.getContentResolver().delete(uri, null, null);

		uri = Uri.parse(Provider.Uris.USERS + "");
		context.getContentResolver().delete(uri, null, null);

		uri = Uri.parse(Provider.Uris.SERVICES + "");
		context.getContentResolver().delete(uri, null, null);

		uri = Uri.parse(Provider.Uris.AGENT_MEMBERS + "");
		context.getContentResolver().delete(uri, null, null);

		uri = Uri.parse(Provider.Uris.TEAM_MEMBERS + "");
		context.getContentResolver().delete(uri, null, null);

		uri = Uri.parse(Provider.Uris.MEMBERS + "");
		context.getContentResolver().delete(uri, null, null);

		uri = Uri.parse(Provider.Uris.TEAMS + "");
		context.getContentResolver().delete(uri, null, null);

		uri = Uri.parse(Provider.Uris.AGENTS + "");
		context.getContentResolver().delete(uri, null, null);
	}

	/**
	 * Removes only the agents row for _id; related tables are left as they are.
	 */
	public synchronized void deleteOtherAgent(Context context) {
		context.getContentResolver().delete(
				Uri.parse(Provider.Uris.AGENTS + "/" + _id),
				null,
				null);

		Trace.v(TAG, "Deleting agent" + _id);
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Agent");
		if (_isMe) sb.append(".Me");
		sb.append("(");
		sb.append(_id         ); sb.append(", ");
		sb.append(_name       ); sb.append(", ");
		sb.append(_uri        ); sb.append(", ");
		sb.append(_memberId   ); sb.append(", ");
		sb.append(_memberName ); sb.append(", ");
		sb.append(_connection ); sb.append(")");

		return sb.toString();
	}

	/**
	 * Mixes fields with Settings values; getSoftwareVersion may fill _softwareVersion as a side
	 * effect.
	 */
	public synchronized String toStringUpdateInfo(Context context) {
		StringBuilder sb = new StringBuilder();

		sb.append("Agent.Me.UpdateInfo(");
		sb.append(_id  ); sb.append(", ");
		sb.append(_name); sb.append(", ");
		sb.append(getSoftwareVersion(context)); sb.append(", ");
		sb.append("SofwareId(");            sb.append(getSoftwareId());
		sb.append(", ");                    sb.append(getUpdateSoftwareId(context));
		sb.append("), DataVersion("); sb.append(getDataVersion(context));
		sb.append(", ");                      sb.append(getUpdateDataVersion(context));
		sb.append("))");
		return sb.toString();
	}

	/**
	 * Not synchronized, unlike most methods here. It reads the cursor's current row, moving to the
	 * first row only when the cursor is still before it. On a null or empty cursor only _error
	 * changes.
	 */
	public void initFromCursor(Context context, Cursor cursor) {
		if (cursor == null || cursor.getCount() < 1) {
			_error = "Error: no agent.";
		}
		else {
			if (cursor.isBeforeFirst()) cursor.moveToFirst();

			_id            = cursor.getInt(   cursor.getColumnIndex(   "_id"));
			_isMe          = cursor.getInt(   cursor.getColumnIndex(   "is_me")) == 1;
			_name          = cursor.getString(cursor.getColumnIndex(   "name"));
			_uri           = cursor.getString(cursor.getColumnIndex(   "uri"));
			_memberId      = cursor.getInt(   cursor.getColumnIndex(   "member_id"));
			_memberName    = cursor.getString(cursor.getColumnIndex(   "member_name"));
			int connection = cursor.getInt(   cursor.getColumnIndex(   "connection"));
			// The stored integer indexes Connection.values() by ordinal, so the codes that insert
			// and update write must equal the enum ordinals for the round trip to hold; an
			// out-of-range value throws.
			_connection    = Connection.values()[connection];
			_callState     = cursor.getInt(   cursor.getColumnIndex(   "call_state"));
			_latitude      = cursor.getDouble(cursor.getColumnIndex(   "latitude"));
			_longitude     = cursor.getDouble(cursor.getColumnIndex(   "longitude"));
			_locationTime  = cursor.getLong(  cursor.getColumnIndex(   "location_time"));
			_error         = "";
		}
	}
}
