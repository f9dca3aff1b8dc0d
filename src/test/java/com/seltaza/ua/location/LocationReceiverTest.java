package com.seltaza.ua.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.seltaza.ua.dao.Agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest
{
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
		receiver.onLocationChanged(fix(0, 5, 1000));
		Agent.Me.setLatitude(47.6);
		Agent.Me.setLongitude(-122.3);
		assertTrue(receiver.isLocationNew(fix(9, 10, 2000)));
		assertFalse(receiver.isLocationNew(fix(9, 20, 2000)));
		assertFalse(receiver.isLocationNew(fix(9, 10, 1000)));
		assertFalse(receiver.isLocationNew(fix(2, 0, 2000)));
	}
}
