/*
 * Drives location reporting: it starts and stops the shared LocationReceiver according to the
 * tracking setting and, on a Timer, copies the receiver's latest fix into the agent record and
 * sends it over MQTT. LOCATION_SEND_INTERVAL doubles as the on/off flag, with TRACKING_OFF meaning
 * stopped. setContext must come first; start does nothing without a context.
 */
package com.seltaza.ua.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.seltaza.ua.Settings;
import com.seltaza.ua.Trace;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Packet;
import com.seltaza.ua.service.MqttWorker;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation extends BroadcastReceiver {
	private static final int TRACKING_OFF = -1;
	private static Context _context = null;
	private static Timer _scheduler = null;
	private static MyLocation _this = new MyLocation();
	private static int LOCATION_SEND_INTERVAL = TRACKING_OFF;

	public static MyLocation getLocationServices() {
		return _this;
	}

	public void setContext(Context context) {
		_context = context;
	}

	public void start() {
		Trace.v("Location Service", "Initialising");
		if (_context != null) {
			new LocationReceiver().init(_context);
			updateTimerFrequency();
		}
	}

	public void stop() {
		Trace.v("Location Service", "stopping");
		LOCATION_SEND_INTERVAL = TRACKING_OFF;
		new LocationReceiver().stop();
		locationTimerStop();
		// The empty location has time 0, which updateAgentLocation always sends.
		updateAgentLocation(new Location(LocationManager.PASSIVE_PROVIDER));
	}

	public void update() {
		if (Settings.getTrackUserLocation(_context)
				&& LOCATION_SEND_INTERVAL == TRACKING_OFF) {
			start();
		} else if (!Settings.getTrackUserLocation(_context)
				&& LOCATION_SEND_INTERVAL != TRACKING_OFF) {
			stop();
		}
		// Right after start the interval equals the setting, so this runs only for a frequency
		// change while tracking.
		if (LOCATION_SEND_INTERVAL != Settings.getMapUpdateFrequency(_context)
				&& LOCATION_SEND_INTERVAL != TRACKING_OFF) {
			Trace.v("Location Service", "updating");
			new LocationReceiver().update();
			updateTimerFrequency();
		}

	}

	private void locationTimerStop() {
		if (_scheduler != null) {
			_scheduler.cancel();
		}
	}

	private void updateTimerFrequency() {
		LOCATION_SEND_INTERVAL = Settings.getMapUpdateFrequency(_context);
		locationTimerStop();
		// A cancelled Timer cannot be scheduled again, so a new one is made; the first report runs
		// at once, then once each interval in milliseconds.
		_scheduler = new Timer("reportLocation");
		_scheduler.scheduleAtFixedRate(getTimerTask(), 0,
				LOCATION_SEND_INTERVAL);
	}

	private TimerTask getTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				Trace.v("Location Service", "updating agent");
				updateAgentLocation(new LocationReceiver().getLastKnownLocation());
			}
		};
	}

	private void updateAgentLocation(Location location) {
		// Skips a fix no newer than the agent's stored time, except time 0: with agent time 5000,
		// a fix at 5000 is skipped and a fix at 0 is sent.
		if (location.getTime() <= Agent.Me.getLocationTime()
				&& location.getTime() != 0) {
			Trace.v("Location Service",
					"same location not sending agent location time = "
							+ Agent.Me.getLocationTime() + " update time = "
							+ location.getTime());
		} else {
			Agent.Me.setLocation(location);
			MqttWorker.sendAgent("Location.Me", _context, new int[] { Packet.Agent.LATITUDE, Packet.Agent.LONGITUDE, Packet.Agent.LOCATION_TIME });
		}
	}

	@Override
	public void onReceive(Context context, Intent i) {
		String action = i.getAction();
		if (action != null) {
			// Provider changes while tracking are passed on as UNKNOWN_PROVIDER, which lets the
			// receiver end a GPS pause and choose its provider again.
			if (i.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)
					&& LOCATION_SEND_INTERVAL != TRACKING_OFF) {
				Trace.v("Location Service", "provider changed?");
				new LocationReceiver().onProviderEnabled(LocationReceiver.UNKNOWN_PROVIDER);
			}
		}
	}
}
