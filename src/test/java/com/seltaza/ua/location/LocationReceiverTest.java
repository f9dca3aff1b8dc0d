/*
 * Checks when LocationReceiver treats a fix as new compared with its last fix and Agent.Me's
 * position, and that GPS updates stay registered after the receiver's delayed check once a fix has
 * reported satellites.
 */
package com.seltaza.ua.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.seltaza.ua.dao.Agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest
{
	/**
	 * Builds a network fix north of the point 47.6, -122.3; 111195 metres per degree of latitude
	 * follows from the Earth's mean radius, so 9 metres adds about 0.000081 degrees.
	 */
	private static Location fix(double metresNorth, float accuracy, long time)
	{
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(47.6 + metresNorth / 111195.0);
		location.setLongitude(-122.3);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	@Test
	public void aFixIsNewOnlyWhenNewerAndFartherThanItsAccuracy()
	{
		LocationReceiver receiver = new LocationReceiver();
		// The first fix, at time 1000 with accuracy 5, becomes the receiver's last fix, and
		// Agent.Me is then placed at the same point.
		receiver.onLocationChanged(fix(0, 5, 1000));
		Agent.Me.setLatitude(47.6);
		Agent.Me.setLongitude(-122.3);
		// Nine metres away, time 2000 and accuracy 10 gives a new fix; each later case changes one
		// of these values: accuracy 20, time 1000 or distance 2 m.
		assertTrue(receiver.isLocationNew(fix(9, 10, 2000)));
		assertFalse(receiver.isLocationNew(fix(9, 20, 2000)));
		assertFalse(receiver.isLocationNew(fix(9, 10, 1000)));
		assertFalse(receiver.isLocationNew(fix(2, 0, 2000)));
	}

	@Test
	public void satelliteFixesKeepGpsInUsePastTheCheck() throws Exception
	{
		LocationManager manager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LocationReceiver receiver = new LocationReceiver();
		receiver.init(RuntimeEnvironment.getApplication());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		Bundle extras = new Bundle();
		// A "satellites" count in the extras marks the fix as coming from satellites.
		extras.putInt("satellites", 7);
		fix.setExtras(extras);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// Real time, since the check is timed on the wall clock; the looper is idled again
		// afterwards so the check's callback runs before the assertion.
		Thread.sleep(31000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		// Stops the receiver, so its listeners and timer do not outlive the test.
		receiver.stop();
	}
}
