/*
 * A Robolectric shadow of LocationManager that turns registering and removing a GpsStatus listener
 * into no-ops and otherwise behaves as ShadowLocationManager.
 */
package com.seltaza.ua;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part: a phone refuses the GpsStatus listener calls only to apps that target after
 * Android R, and this app targets 17; Robolectric refuses them whatever the target. Here they are
 * taken, and no GPS status is reported.
 */
@Implements(LocationManager.class)
public class ShadowTargetLocationManager extends ShadowLocationManager
{
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		// Reports success although the listener is never stored, so it is never called.
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
	}
}
