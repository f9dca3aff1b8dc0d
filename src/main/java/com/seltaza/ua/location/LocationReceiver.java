/*
 * Chooses a location provider, registers for its updates, caches the newest accepted fix and
 * switches between GPS, network and passive as providers change. All state is static, so every
 * instance made with new shares one cache, one provider choice and one registered listener, _this.
 * init must run first, because the other methods read the context and the GPS check task it sets.
 * While GPS is the provider, a check every 30 seconds looks for a fix; a tick without one pauses
 * GPS, falls back to another provider and schedules a retry after a growing wait.
 */
package com.seltaza.ua.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltaza.ua.Settings;
import com.seltaza.ua.Trace;
import com.seltaza.ua.dao.Agent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LocationReceiver implements LocationListener {

	/**
	 * The placeholder from the passive provider has time 0, which makes getLastKnownLocation
	 * reload from the system.
	 */
	private static Location _lastKnownLocation = new Location(
			LocationManager.PASSIVE_PROVIDER);
	private static int TIME_BETWEEN_UPDATES = 0;
	private static int TIME_BETWEEN_GPS_UPDATES = 0;
	private static Context _context = null;
	private static String _strCurrentProvider = null;
	private static GpsStateReceiver _gpsState = null;
	private static LocationReceiver _this = new LocationReceiver();
	private static GPSCheckTask _GPSCheckTask = null;
	final float MIN_DISTANCE_CHANGE = 3; // metres
	final float MIN_DISTANCE_BEFORE_AUTO_UPDATE = 100; // metres
	private final String BAD_PROVIDER = "bad provider";

	public static final String UNKNOWN_PROVIDER = "unknown";

	/**
	 * The old task's executor is shut down before replacing it, so its checks stop. The task must
	 * exist before getBestProvider, which reads its pause flag. The task's Handler binds to the
	 * calling thread's Looper, so the caller needs one.
	 */
	public void init(Context context) {
		Trace.v("Location Service", "init using LocationReceiver " + _this);
		_context = context;
		if (_GPSCheckTask != null) _GPSCheckTask.GpsChecker.shutdownNow();
		_GPSCheckTask = new GPSCheckTask();
		setUpdateIntervals();
		getLastKnownLocation();
		_strCurrentProvider = getBestProvider();
		requestLocationUpdatesForCurrentProviders();
	}

	public void stop() {
		Trace.v("Location Service", "stopping LocationReceiver " + _this);
		removeLocationUpdates();
		// This runs after removeLocationUpdates, whose cancelAllChecks keeps a pending retry while
		// paused; resetChecks clears the pause and cancels that retry.
		if (_GPSCheckTask != null) _GPSCheckTask.resetChecks();
		setLocation(new Location(LocationManager.PASSIVE_PROVIDER));
	}

	public void update() {
		if (TIME_BETWEEN_GPS_UPDATES != Settings.getMapUpdateFrequency(_context)) {
			Trace.v("Location Service", "reseting mapping refresh intervals");
			setUpdateIntervals();
			removeLocationUpdates();
			requestLocationUpdatesForCurrentProviders();
		}
	}

	private void setUpdateIntervals() {
		// Non-GPS providers get a third of the setting, in milliseconds as requestLocationUpdates
		// takes them: a setting of 60000 gives 20000 for network and 60000 for GPS.
		TIME_BETWEEN_UPDATES = Settings.getMapUpdateFrequency(_context) / 3;
		TIME_BETWEEN_GPS_UPDATES = Settings.getMapUpdateFrequency(_context);
	}

	@Override
	public void onLocationChanged(Location location) {
		Trace.v("Location Service", "rx new location");
		if (isLocationNew(location)) {
			setLocation(location);
		}
		// A fix with a satellites extra counts as GPS success for the 30-second check, even when
		// isLocationNew rejects it.
		if (location.getExtras() != null) {
			if (location.getExtras().containsKey("satellites")) {
				_GPSCheckTask.setGPSLocFound(true);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		String strNS = (status == LocationProvider.AVAILABLE) ? " now available"
				: " not available";
		Trace.v("Location Service", "rx changed status on " + provider + strNS);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Trace.v("Location Service", "rx new provider " + provider
				+ " to listen on");
		// UNKNOWN_PROVIDER comes from the providers-changed broadcast. When GPS is paused while on
		// network and GPS is enabled, clearing the pause lets getBestProvider pick GPS again
		// below.
		if (provider.equals(UNKNOWN_PROVIDER)) {
			if (_strCurrentProvider.equals(LocationManager.NETWORK_PROVIDER)
					&& _GPSCheckTask.getGPSPause() && isGPSAvailable()) {
				_GPSCheckTask.resetChecks();
			}
		}
		// Switches only when the best provider changed and one exists; each getBestProvider call
		// queries the system again.
		if (!getBestProvider().equals(_strCurrentProvider)
				&& !getBestProvider().equals(BAD_PROVIDER)) {
			removeLocationUpdates();
			_strCurrentProvider = getBestProvider();
			requestLocationUpdatesForCurrentProviders();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Trace.v("Location Service", "rx provider " + provider
				+ " not enabled, removing listener");
		// Updates are removed for the whole listener; it registers again only when the disabled
		// provider was the current one and another provider is left.
		removeLocationUpdates();
		if (_strCurrentProvider.equals(provider)) {
			_strCurrentProvider = getBestProvider();
			if (!_strCurrentProvider.equals(BAD_PROVIDER)) {
				requestLocationUpdatesForCurrentProviders();
			}
		}
	}

	/**
	 * Accepts a fix only if, after subtracting half its accuracy, it lies more than 3 m from both
	 * the agent's stored position and the cached fix, and it is newer. Example: with accuracy 10
	 * m, 12 m from the agent gives 7 > 3, but 6 m from the cache gives 1, so it is rejected.
	 */
	public synchronized boolean isLocationNew(Location newLocation) {
		boolean isNew = false;

		if (_lastKnownLocation == null) {
			isNew = true;
		} else {
			float[] distanceLastAgent = { 0, 0, 0 };
			float[] distance = new float[3];
			distance[0] = 0;
			distance[1] = 0;
			distance[2] = 0;
			Location.distanceBetween(Agent.Me.getLatitude(),
					Agent.Me.getLongitude(), newLocation.getLatitude(),
					newLocation.getLongitude(), distanceLastAgent);
			Location.distanceBetween(_lastKnownLocation.getLatitude(),
					_lastKnownLocation.getLongitude(),
					newLocation.getLatitude(), newLocation.getLongitude(),
					distance);
			if (distance != null && distance.length > 0) {
				Trace.v("Location Service", "Last know point distance change = "
						+ distance[0] + "m accuracy = "
						+ newLocation.getAccuracy());
				if (distanceLastAgent != null && distanceLastAgent.length > 0) {
					Trace.v("Location Service",
							"Last Agent location distance change = "
									+ distanceLastAgent[0] + "m");
					if ((distanceLastAgent[0] - (newLocation.getAccuracy() / 2)) > MIN_DISTANCE_CHANGE) {
						if ((distance[0] - (newLocation.getAccuracy() / 2)) > MIN_DISTANCE_CHANGE) {
							if (newLocation.getTime() > _lastKnownLocation
									.getTime()) {
								isNew = true;
							}
						}
					}
				} else {
					if ((distance[0] - newLocation.getAccuracy()) > MIN_DISTANCE_CHANGE) {
						if (newLocation.getTime() > _lastKnownLocation
								.getTime()) {
							isNew = true;
						}
					}
				}
			}
		}
		return isNew;
	}

	private synchronized void setLocation(Location newLocation) {
		_lastKnownLocation = newLocation;
	}

	/**
	 * Reloads only when the cache is null or has time 0. It takes the network fix and replaces it
	 * with the GPS fix when that one is newer, so a GPS fix is used only when a network fix
	 * exists. Returns a copy so callers cannot change the cache.
	 */
	public synchronized Location getLastKnownLocation() {
		if (_lastKnownLocation == null || _lastKnownLocation.getTime() == 0) {
			LocationManager locMngr = (LocationManager) _context
					.getSystemService(Context.LOCATION_SERVICE);
			Location tempLocNet = locMngr
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location tempLocGPS = locMngr
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (tempLocNet != null) { // network last
				_lastKnownLocation = tempLocNet;
				if (tempLocGPS != null) {
					if (tempLocGPS.getTime() > tempLocNet.getTime()) { // GPS
																		// last
						_lastKnownLocation = tempLocGPS;
					}
				}
			}
		}
		return new Location(_lastKnownLocation);
	}

	private boolean isGPSAvailable() {
		LocationManager locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsStatus = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return gpsStatus;
	}

	private boolean isNetworkAvailable() {
		LocationManager locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean status = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return status;
	}

	private boolean isPassiveAvailable() {
		LocationManager locationManager = (LocationManager) _context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean status = locationManager
				.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
		return status;
	}

	/**
	 * Does nothing when no provider is enabled. For GPS it also attaches a fresh GpsStateReceiver
	 * and starts the 30-second check, which reads that receiver.
	 */
	private void requestLocationUpdatesForCurrentProviders() {
		if (!_strCurrentProvider.equals(BAD_PROVIDER)) {
			LocationManager locMngr = (LocationManager) _context
					.getSystemService(Context.LOCATION_SERVICE);
			Trace.v("Location Service", "Listening on " + _strCurrentProvider
					+ " with LocationReceiver " + _this);
			int period = 0;
			if (_strCurrentProvider.equals(LocationManager.GPS_PROVIDER)) {
				period = TIME_BETWEEN_GPS_UPDATES;
			} else {
				period = TIME_BETWEEN_UPDATES;
			}
			locMngr.requestLocationUpdates(_strCurrentProvider, period,
					MIN_DISTANCE_CHANGE, _this);
			if (_strCurrentProvider.equals(LocationManager.GPS_PROVIDER)) {
				_gpsState = new GpsStateReceiver(_context);
				locMngr.addGpsStatusListener(_gpsState);
				_GPSCheckTask.checkStatusOneMinute();
			}
		}
	}

	private void removeLocationUpdates() {
		if (_context != null) {
			Trace.v("Location Service",
					"removing location updates for LocationReceiver " + _this);
			LocationManager locMngr = (LocationManager) _context
					.getSystemService(Context.LOCATION_SERVICE);
			locMngr.removeUpdates(_this);
			locMngr.removeGpsStatusListener(_gpsState);
			_GPSCheckTask.cancelAllChecks();
		}
	}

	/**
	 * Preference is GPS unless paused, then network, then passive; BAD_PROVIDER means none is
	 * enabled.
	 */
	private String getBestProvider() {
		String best = BAD_PROVIDER;
		if (isGPSAvailable() && !_GPSCheckTask.getGPSPause()) {
			best = LocationManager.GPS_PROVIDER;
		} else if (isNetworkAvailable()) {
			best = LocationManager.NETWORK_PROVIDER;
		} else if (isPassiveAvailable()) {
			best = LocationManager.PASSIVE_PROVIDER;
		}
		Trace.v("Location Service", "best provider is " + best);
		return best;
	}

	/**
	 * Runs the GPS check on a one-thread scheduler and passes results to _controlGPS, so provider
	 * switches run on the Handler's thread, not the scheduler's. _Checker holds whichever timer
	 * was scheduled last, the 30-second check or the retry.
	 */
	private class GPSCheckTask {

		private boolean _GPSLocFound = false;
		private boolean _GPSPause = false;
		ScheduledFuture<?> _Checker = null;
		private final ScheduledExecutorService GpsChecker = Executors
				.newScheduledThreadPool(1);
		private final int STOP_GPS = 1;
		private final int RETRY_GPS = 2;
		private final int[] PAUSE_TIMEOUT = { 1, 2, 3, 4, 5 }; // minutes
		private int _pausePointer = 0;
		private int MAX_GPS_RUN_TIME_BEFORE_CANCEL = 30; // 30 seconds
		/**
		 * STOP_GPS sets the pause first so getBestProvider in the disabled handler skips GPS, then
		 * schedules the retry. RETRY_GPS clears the pause, cancels the retry timer and calls
		 * onProviderEnabled, which switches back when GPS is enabled.
		 */
		private Handler _controlGPS = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == STOP_GPS) {
					setGPSPause(true);

					onProviderDisabled(LocationManager.GPS_PROVIDER);
					retryGPSTimeout();
				} else if (msg.arg1 == RETRY_GPS) {
					setGPSPause(false);

					_Checker.cancel(true);
					if (isGPSAvailable()) {
						onProviderEnabled(LocationManager.GPS_PROVIDER);
					}
				}
			}
		};

		/**
		 * Sets a repeating timer that checks whether GPS has run, every
		 * MAX_GPS_RUN_TIME_BEFORE_CANCEL seconds.
		 */
		public void checkStatusOneMinute() {
			final Runnable check = new Runnable() {

				@Override
				public void run() {
					// The first tick comes 30 seconds after scheduling. A tick that sees a fix or
					// a stop event clears the found flag and the backoff; a tick with neither asks
					// the Handler to stop GPS and cancels this timer.
					if (!getGPSLocFound()) {
						Trace.v("Location Service", "Checker Tick. GPS found? "
								+ getGPSLocFound());
						Message m = new Message();
						m.arg1 = STOP_GPS;
						_controlGPS.sendMessage(m);
						_Checker.cancel(true);
					} else {
						setGPSLocFound(false);
						_pausePointer = 0;
					}
				}

			};
			_Checker = GpsChecker.scheduleAtFixedRate(check,
					MAX_GPS_RUN_TIME_BEFORE_CANCEL,
					MAX_GPS_RUN_TIME_BEFORE_CANCEL, TimeUnit.SECONDS);
		}

		private void retryGPSTimeout() {
			final Runnable check = new Runnable() {

				@Override
				public void run() {
					Trace.v("Location Service",
							"GPS timeout initiated period finished");
					Message m = new Message();
					m.arg1 = RETRY_GPS;
					_controlGPS.sendMessage(m);
				}

			};
			// The pointer keeps rising past the last index, so it is pulled back each time:
			// failures in a row wait 1, 2, 3, 4, 5, then 5 minutes.
			if(_pausePointer >= PAUSE_TIMEOUT.length) {
				_pausePointer = PAUSE_TIMEOUT.length -1;
			}
			Trace.v("Location Service", "GPS timeout initiated period = "
					+ PAUSE_TIMEOUT[_pausePointer]);
			// After the first wait the retry message repeats every 5 minutes until the RETRY_GPS
			// handling cancels it.
			_Checker = GpsChecker.scheduleAtFixedRate(check,
					PAUSE_TIMEOUT[_pausePointer++], 5, TimeUnit.MINUTES);

		}

		public synchronized void setGPSLocFound(boolean state) {
			_GPSLocFound = state;
		}

		/**
		 * True after a satellite fix, or else once per stop event: the receiver's one-shot flag,
		 * which each call clears.
		 */
		private synchronized boolean getGPSLocFound() {
			return _GPSLocFound || _gpsState.hasGpsRun();
		}

		private synchronized void setGPSPause(boolean state) {
			_GPSPause = state;
		}

		public synchronized boolean getGPSPause() {
			return _GPSPause;
		}

		public void cancelAllChecks() {
			Trace.v("Location Service", "cancelling all GPS checks");
			// A pending GPS retry is kept while GPS is paused; resetChecks cancels it.
			if (_Checker != null && !getGPSPause()) {
				_Checker.cancel(true);
			}
		}

		/**
		 * Clearing the pause first lets cancelAllChecks cancel a pending retry; the backoff
		 * restarts at 1 minute.
		 */
		public void resetChecks() {
			Trace.v("Location Service", "resetting all GPS checks");
			setGPSPause(false);
			cancelAllChecks();
			setGPSLocFound(false);
			_pausePointer = 0;
		}
	}
}
