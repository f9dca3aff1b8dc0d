/*
 * A preference screen built from the settings XML resource, plus static accessors that the rest of
 * the app calls with any Context to read and write the app's default SharedPreferences. The screen
 * and the accessors share that one preference store, and every setter here saves with commit(),
 * which writes synchronously before returning. Two identifiers, the UUID and the client key, are
 * generated on first use, persisted, and then cached in static fields for the life of the process.
 * Two counters, for service and connection ids, roll over at a fixed modulus, and getUserAgentId
 * uses up one connection id on every call. Setting the call state also changes Agent.Me and
 * publishes that field through MqttWorker.
 */
package com.seltaza.ua;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Download;
import com.seltaza.ua.mqtt.Packet;
import com.seltaza.ua.service.MqttWorker;

import java.util.UUID;

public class Settings extends SherlockPreferenceActivity {

    public static final String TAG = "Settings";
    
    /**
     * Public so other code can size connection ids; it matches the three digits that
     * CONNECTION_ID_SEQUENCE_MAX allows, since the largest id getNextConnectionId returns is 999.
     */
    public static final int CONNECTION_ID_MAX_DIGITS = 3;

    /**
     * Modulus applied when storing the service id sequence: stored values stay in 0..98 while the
     * returned id ranges 1..99, see getNextServiceId.
     */
    private static final int SERVICE_ID_SEQUENCE_MAX = 99;
    /**
     * Modulus for the connection id sequence: stored values stay in 0..998 and returned ids range
     * 1..999.
     */
    private static final int CONNECTION_ID_SEQUENCE_MAX = 999;
    
	/**
	 * In-memory copies of the persisted identifiers; null until the first getUUID or getClientKey
	 * call in this process, then reused by every later call.
	 */
	private static String mUUID = null;
	private static String mClientKey = null;
	
    private static final String ACTIVE_PROFILE = "ActiveProfile";
    private static final String IS_TRACK_USER_LOCATION_ON = "IsTrackUserLocationOn";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate and before any preference views are
    	// inflated, otherwise the screen is drawn with the default theme.
    	Theme theme = new Theme(this);

		setTheme(theme.getResourceId());
		super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);
        
        // The home arrow enabled here arrives in onOptionsItemSelected as android.R.id.home, which
        // closes this screen.
        ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);		// enable "home arrow"
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home finishes the activity and reports the item as handled; every other item is left to
	    // the superclass, whose result is returned.
	    boolean success = true;

	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	        	success = super.onOptionsItemSelected(item);
	    }
	    return success;
	}
	
	/**
	 * False until setIsRegistered stores a value, so a fresh install reads as not registered.
	 */
	static public boolean getIsRegistered(Context ctx) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean is_registered = defaultPrefs.getBoolean("is_registered", false);
		return is_registered;
	}
	
	static public void setIsRegistered(Context ctx, boolean is_registered) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putBoolean("is_registered", is_registered);
		editor.commit();
	}
	
	/**
	 * Returns Agent.BAD_AGENT_ID when no id has been stored yet, letting callers tell an
	 * unregistered install from a real id.
	 */
	static public int getRegisteredAgentId(Context ctx) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int agent_id = defaultPrefs.getInt("registered_agent_id", Agent.BAD_AGENT_ID);
		return agent_id;
	}

	static public void setRegisteredAgentId(Context ctx, int registered_agent_id) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putInt("registered_agent_id", registered_agent_id);
		editor.commit();
	}


	/**
	 * Empty string, not null, when no server has been stored.
	 */
	static public String getMqttServer(Context ctx) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String mqtt_server = defaultPrefs.getString("mqtt_server", "");
		return mqtt_server;
	}
	
	static public void setMqttServer(Context ctx, String mqtt_server) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putString("mqtt_server", mqtt_server);
		editor.commit();
	}

	/**
	 * Reads the device id straight from TelephonyManager on each call and stores nothing; the
	 * platform needs the phone-state permission for this and can return null on devices without
	 * telephony.
	 */
	static public String device(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	static public String getUUID(Context ctx) {
		// Keep the UUID in memory so the preferences store is read only once
		if (mUUID != null) return mUUID;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// Null as the default separates a missing key from a stored value; once the key exists the
		// stored UUID is cached and returned without any write.
		mUUID = settings.getString("UniversallyUniqueIdentifier", null);
		if (mUUID != null) 	return mUUID;	

		// Create a UUID
		mUUID = UUID.randomUUID().toString();

		// Store new / changed preferences
		Editor editor = settings.edit();
		editor.putString("UniversallyUniqueIdentifier", mUUID);
		// commit() writes synchronously, so the new UUID is saved before it is returned and the
		// next process start finds the same value instead of generating another.
		editor.commit();

		return mUUID;
		
	}
	
	/**
	 * Same three steps as getUUID (memory, preferences, generate and store) but under its own key,
	 * so the client key is a separate random UUID, unrelated to the identifier from getUUID.
	 */
	static public String getClientKey(Context ctx) {
		// Keep the Client Key in memory so the preferences store is read only once
		if (mClientKey != null) return mClientKey;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		mClientKey = settings.getString("ClientKey", null);
		if (mClientKey != null) 	return mClientKey;	

		// Create a Client Key 
		mClientKey = UUID.randomUUID().toString();
		
		// Store new / changed preferences
		Editor editor = settings.edit();
		editor.putString("ClientKey", mClientKey);
		editor.commit();
		
		return mClientKey;
	}

    // Service Id is the last service Id used
	// A value of zero indicates a service id has never been used.
	// The next service Id is always +1.
	static public int getServiceId(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Reads without incrementing, so repeated calls return the same value until
		// getNextServiceId runs.
		int serviceIdSequence = settings.getInt("ServiceIdSequence", 0);
		return serviceIdSequence;
	}

	/**
	 * Pre-increment happens before the modulus, so the returned and stored values differ at the
	 * wrap: stored 5 returns 6 and stores 6, but stored 98 returns 99 and stores 0, so the call
	 * after that returns 1. The returned id is never 0.
	 */
	static public int getNextServiceId(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int serviceIdSequence = settings.getInt("ServiceIdSequence", 0);

		// Increment
		Editor editor = settings.edit();
		// Max two digits then roll over
		editor.putInt("ServiceIdSequence", ++serviceIdSequence % SERVICE_ID_SEQUENCE_MAX );
		editor.commit();

		return serviceIdSequence;
	}

	/**
	 * Same scheme as getNextServiceId with modulus 999: stored 41 returns 42 and stores 42; stored
	 * 998 returns 999 and stores 0, so the sequence continues from 1.
	 */
	static public int getNextConnectionId(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int connectionIdSequence = settings.getInt("ConnectionIdSequence", 0);

		// Increment
		Editor editor = settings.edit();
		// Max three digits then roll over
		editor.putInt("ConnectionIdSequence", ++connectionIdSequence % CONNECTION_ID_SEQUENCE_MAX );
		editor.commit();

		return connectionIdSequence;
	}
	
	/*
	 * Builds the user agent id from the phone number, the next connection id and the UUID.
	 */
	static public String getUserAgentId(Context ctx) {
		// Every call uses up a connection id, so two calls give different strings. getPhoneNumber
		// can return an empty string, giving a result such as -7- followed by the UUID, and it may
		// also store a number it fetched from the system.
		return getPhoneNumber(ctx) + "-" + getNextConnectionId(ctx) + "-" + getUUID(ctx);
	}

	/**
	 * Returns 0 when unset; this and the description and uri accessors below use the key constants
	 * declared further down in the class.
	 */
	static public int getUpdateSoftwareId(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int updateSoftwareId = settings.getInt(UPDATE_SOFTWARE_ID, 0);
		return updateSoftwareId;
	}

	static public void setUpdateSoftwareId(Context ctx, int updateSoftwareId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = settings.edit();
		editor.putInt(UPDATE_SOFTWARE_ID, updateSoftwareId);
		editor.commit();
	}

	static public String getUpdateSoftwareDescription(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		String updateSoftwareDescription = settings.getString(UPDATE_SOFTWARE_DESCRIPTION, "No description available");
		return updateSoftwareDescription;
	}

	static public void setUpdateSoftwareDescription(Context ctx, String updateSoftwareDescription) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = settings.edit();
		editor.putString(UPDATE_SOFTWARE_DESCRIPTION, updateSoftwareDescription);
		editor.commit();
	}

	static public String getUpdateSoftwareUri(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		String updateSoftwareUri = settings.getString(UPDATE_SOFTWARE_URI, "No uri available");
		return updateSoftwareUri;
	}

	static public void setUpdateSoftwareUri(Context ctx, String updateSoftwareUri) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = settings.edit();
		editor.putString(UPDATE_SOFTWARE_URI, updateSoftwareUri);
		editor.commit();
	}


	/**
	 * -1 when never stored, so any version actually stored, 0 included, can be told apart from no
	 * version at all.
	 */
	static public int getDataVersion(Context ctx) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int data_version = defaultPrefs.getInt("DATA_VERSION", -1);
		return data_version;
	}

	static public void setDataVersion(Context ctx, int data_version) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putInt("DATA_VERSION", data_version);
		editor.commit();
	}

	/**
	 * Defaults to 0 rather than the -1 used by getDataVersion, so an unset update version reads as
	 * 0.
	 */
	static public int getUpdateDataVersion(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int updateDataVersion = settings.getInt(UPDATE_DATA_VERSION, 0);
		return updateDataVersion;
	}

	static public void setUpdateDataVersion(Context ctx, int updateDataVersion) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = settings.edit();
		editor.putInt(UPDATE_DATA_VERSION, updateDataVersion);
		editor.commit();
	}

	/**
	 * Only the int from download.getCode() is persisted; a missing key reads as code 0, which
	 * Download.get maps back.
	 */
	static public Download getDownload(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int code = settings.getInt(DOWNLOAD, 0);
		return Download.get(code);
	}

	/**
	 * download must not be null, since getCode() is called on it.
	 */
	static public void setDownload(Context ctx, Download download) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = settings.edit();
		editor.putInt(DOWNLOAD, download.getCode());
		editor.commit();
	}

	/**
	 * Falls back to HEARTBEAT_INTERVAL_DEFAULT (120) when no interval has been stored.
	 */
	static public int getHeartbeatInterval(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int interval = settings.getInt(HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL_DEFAULT);
		return interval;
	}

	static public void setHeartbeatInterval(Context ctx, int interval) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = settings.edit();
		editor.putInt(HEARTBEAT_INTERVAL, interval);
		editor.commit();
	}

	
	/**
	 * Public entry point that routes through setSimulatedCallState, so every call both changes
	 * Agent.Me and publishes before the value is persisted.
	 */
	static public void setCallState(Context ctx, int callState) {
		Settings.setSimulatedCallState(ctx, callState);
	}

	/**
	 * Returns the last value passed to setCallState, or Agent.CallState.BAD if none was ever
	 * stored; this is the raw stored value, so OFF_HOOK comes back as OFF_HOOK even though
	 * Agent.Me was given OFF_HOOK_INITIATOR.
	 */
	static public int getCallState(Context ctx) {
		return Settings.getSimulatedCallState(ctx);
	}

	static final public String SIMULATED_CALL_STATE = "SimulatedCallState";
	
	static private int getSimulatedCallState(Context ctx) { 
	    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	    int simulatedCallState = defaultPrefs.getInt(SIMULATED_CALL_STATE, Agent.CallState.BAD);
	    return simulatedCallState; 
	}	

	static private void setSimulatedCallState(Context ctx, int callState) {
		// The agent is changed and published first, then the raw callState is stored; if
		// setAgentCallState throws, the stored value is left unchanged.
		setAgentCallState(ctx, callState);
	    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putInt(SIMULATED_CALL_STATE, callState);
        editor.commit();

	}	

	/**
	 * Maps the requested state onto Agent.Me: IDLE stays IDLE, OFF_HOOK becomes
	 * OFF_HOOK_INITIATOR, and any other value, BAD included, falls back to IDLE. Being public, it
	 * can also be called on its own without storing the simulated state.
	 */
	static public void setAgentCallState(Context ctx, int callState) {
		switch(callState) {
		case Agent.CallState.IDLE:
			Agent.Me.setCallState(Agent.CallState.IDLE);
			break;
		case Agent.CallState.OFF_HOOK:
			Agent.Me.setCallState(Agent.CallState.OFF_HOOK_INITIATOR);
			break;
		default:
			Agent.Me.setCallState(Agent.CallState.IDLE);
		}
		
		Agent.Me.update(ctx);

		// publish the changed agent field
		MqttWorker.sendAgent("Settings", ctx, new int[]{ Packet.Agent.CALL_STATE } );
		
	}

	public static final String DATA_VERSION = "DataVersion";
	public static final String UPDATE_SOFTWARE_ID = "UpdateSoftwareId";
	public static final String UPDATE_SOFTWARE_DESCRIPTION = "UpdateSoftwareDescription";
	public static final String UPDATE_SOFTWARE_URI = "UpdateSoftwareUri";
	public static final String DOWNLOAD = "Download";

	public static final String UPDATE_DATA_VERSION = "UpdateDataVersion";
	private static final String UNIVERSALLY_UNIQUE_IDENTIFIER = "UniversallyUniqueIdentifier";
	private static final String CLIENT_KEY = "ClientKey";
	private static final String SERVICE_ID_SEQUENCE = "ServiceIdSequence";
	private static final String CONNECTION_ID_SEQUENCE = "ConnectionIdSequence";
	
	/**
	 * Used by getHeartbeatInterval when no interval has been stored.
	 */
	public static final int HEARTBEAT_INTERVAL_DEFAULT = 120;
	public static final String HEARTBEAT_INTERVAL = "HeartbeatInterval";

	/**
	 * False unless the setting has been turned on; this class has no setter for this key.
	 */
	static public boolean getKioskMode(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("settings_kiosk_mode", false);
	}

    /**
     * Prefers the stored number and asks TelephonyManager for the line-1 number only when it is
     * empty. A non-null result is stored and read back, so later calls skip the system lookup; a
     * null result stores nothing and returns an empty string, and an empty result is stored as
     * empty, so the lookup repeats on the next call.
     */
    static public String getPhoneNumber(Context ctx) {
        String phoneNumber = "";
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        phoneNumber = defaultPrefs.getString("phone_number", "");
        Trace.v("Settings", "phoneNumber<" + phoneNumber + ">");
        if (phoneNumber.equals("")) { 
            Trace.v("Settings", "phoneNumber: fetch from system service");
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String line1Number =  telephonyManager.getLine1Number();
            if (line1Number != null) { 
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putString("phone_number", line1Number);  
                editor.commit();
                phoneNumber = defaultPrefs.getString("phone_number", "");
                Trace.v("Settings", "phoneNumber<" + phoneNumber + ">");
            }
        }
        return phoneNumber;
    }

    static public void setPhoneNumber(Context ctx, String phoneNumber) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = settings.edit();
        editor.putString("phone_number", phoneNumber);
        editor.commit();
    }

    static public boolean getPhoneCallPrompt(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("settings_phone_call_prompt", false);
    }

    /**
     * Empty string when no server has been stored; getPhoneCallPrompt above likewise reads false
     * when unset.
     */
    static public String server(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("server", "");
    }

    static public void setServer(Context ctx, String server) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = settings.edit();
        editor.putString("server", server);      
        editor.commit();
    }

    /**
     * Empty string when no profile id has been set.
     */
    static public String getActiveProfile(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(ACTIVE_PROFILE, "");
    }

    static public void setActiveProfile(Context ctx, String id) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = settings.edit();
        editor.putString(ACTIVE_PROFILE, id);      
        editor.commit();
    }
    
	/**
	 * Reads IsTrackUserLocationOn, which is separate from the settings_track_user_location key
	 * read by getTrackUserLocation; setting one does not change the other.
	 */
	static public boolean getIsTrackUserLocationOn(Context ctx) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean is_on = defaultPrefs.getBoolean(IS_TRACK_USER_LOCATION_ON, false);
		return is_on;
	}

	static public void setIsTrackUserLocationOn(Context ctx, boolean isOn) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = defaultPrefs.edit();
		editor.putBoolean(IS_TRACK_USER_LOCATION_ON, isOn);
		editor.commit();
	}



    /**
     * False when unset; ThisApplication reads this flag at startup to decide whether to start or
     * stop location services.
     */
    static public boolean getTrackUserLocation(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("settings_track_user_location", false);
    }
    
    //
    // Maps
    //
    
    static public int getMapZoom(Context ctx) {
        // Zoom is kept as a string and parsed on each read; unset gives 17, and a stored value
        // that is not an integer makes parseInt throw NumberFormatException.
        String zoom = PreferenceManager.getDefaultSharedPreferences(ctx).getString("map_zoom", "17");
        return Integer.parseInt(zoom);
    }

    // Returns the update interval in milliseconds
    static public int getMapUpdateFrequency(Context ctx) {
        // Example: stored "20" (also the default) gives 20, then 20000 ms. A non-numeric value
        // throws NumberFormatException, and int multiplication overflows for stored values above
        // 2147483.
        String frequency = PreferenceManager.getDefaultSharedPreferences(ctx).getString("update_interval", "20");
        int value = Integer.parseInt(frequency);
    	int returnValue = value * 1000;
	    Trace.v("Settings", "get update freqency: <" + value + ">");
        return returnValue;
    }

	static public void setMapUpdateFrequency(Context ctx, int frequency) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = settings.edit();
		// stored as a string, as read by getMapUpdateFrequency()
		editor.putString("update_interval", String.valueOf(frequency));
	    Trace.v("Settings", "get update freqency: <" + frequency + ">");
		editor.commit();
	}

    /**
     * String preference parsed to an int, 1 when unset; separate from map_view_mode, which is
     * stored as an int.
     */
    static public int getMapViewType(Context ctx) {
        String view = PreferenceManager.getDefaultSharedPreferences(ctx).getString("map_view", "1");
        return Integer.parseInt(view);
    }
    
    
    //
    // Current Map View Mode 
    //

    static public void setMapViewMode(Context ctx, int mapviewMode) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = settings.edit();
		editor.putInt("map_view_mode", mapviewMode);
		editor.commit();
	}
	    
	/**
	 * Defaults to 1 when never set.
	 */
	static public int getMapViewMode(Context ctx) {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
	    int mapviewMode = settings.getInt("map_view_mode", 1);
	    return mapviewMode;
	}

}
