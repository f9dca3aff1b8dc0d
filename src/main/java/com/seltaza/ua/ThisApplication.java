/*
 * Runs once per process start, before any activity: it sets up Network, loads the agent with
 * Agent.getMe, marks it offline when Agent.Me.ok() is true, starts the MQTT monitor, and starts or
 * stops location tracking from the track-location preference. A static field also holds one
 * Activity that other code can register with setActivity and later finish through close().
 */
package com.seltaza.ua;

import android.app.Activity;
import android.app.Application;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.location.MyLocation;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.receivers.MqttWorkerMonitor;

public class ThisApplication extends Application {

	private static final String TAG = "ThisApplication";
	private static Activity mUserAgentActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		
		Trace.v(TAG, "Initialising ThisApplication");

		Network.init(this);

		Agent.getMe(this);
		Trace.v(TAG, "agent_id = " + Agent.Me.getId() + " Agent.Me.OK = " + Agent.Me.ok() + TAG);

		// Only an agent that reports ok is marked offline and updated, and this happens before the
		// MQTT monitor starts.
		if (Agent.Me.ok()) {
			Agent.Me.setConnection(Connection.AGENT_OFFLINE);
			Agent.Me.update(this);
		}

		//
		// Start MQTT monitor service
		//
		MqttWorkerMonitor.start(this);

		//
		// Start or stop location tracking
		//
		MyLocation.getLocationServices().setContext(this);
		
		if (Settings.getTrackUserLocation(this))
			MyLocation.getLocationServices().start();
		else 
			MyLocation.getLocationServices().stop();		
	}
	
	/**
	 * Holds one activity at a time, so setting a new one replaces the old; close() does nothing
	 * when none is set.
	 */
	public static void setActivity(Activity activity) {
		ThisApplication.mUserAgentActivity = activity;
	}
	
	public static Activity getActivity() {
		return ThisApplication.mUserAgentActivity;
	}
	
	public static void close() {
        if (ThisApplication.mUserAgentActivity != null ) {
        	ThisApplication.mUserAgentActivity.finish();
        }
	}
	
}
