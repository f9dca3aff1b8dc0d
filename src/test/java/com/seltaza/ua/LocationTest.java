/*
 * Exercises location tracking against the broker on localhost. A second MQTT client subscribes to
 * the "agents" topic, and a registered UserAgent is switched to tracking through a Settings round
 * trip. A network-provider fix is then simulated, and the published Agent packet carrying its
 * coordinates, accuracy and time must arrive. Turning tracking off must publish a packet with
 * zeroed position fields. A second test checks that a provider-change broadcast adds no location
 * listeners while tracking is off.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/** Turns tracking on or off in Settings and comes back to UserAgent. */
	private static void track(UserAgent userAgent, boolean on)
	{
		// The preferences are written before the Settings round trip, so whatever UserAgent does
		// when the result returns sees the new values. The canceled result carries no data of its
		// own.
		PreferenceManager.getDefaultSharedPreferences(userAgent).edit()
			.putBoolean("settings_track_user_location", on).putString("update_interval", "1").commit();
		shadowOf(userAgent).clickMenuItem(R.id.menu_item_settings);
		// receiveResult needs the original request intent to route the result back to the matching
		// request.
		Intent settings = shadowOf(userAgent).getNextStartedActivityForResult().intent;
		shadowOf(userAgent).receiveResult(settings, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void newFixesReachTheOtherAgentsAndStoppingClearsThem() throws Exception
	{
		// Copy-on-write because the MQTT callback thread appends while the test thread iterates in
		// token().
		final List<String> seen = new CopyOnWriteArrayList<String>();
		MqttClient other = new MqttClient("tcp://localhost:1883", "other-agent", new MemoryPersistence());
		other.connect();
		other.subscribe("agents", (topic, message) -> seen.add(new String(message.getPayload())));
		try
		{
			UserAgent userAgent = Host.registered("agent-key-1").get();
			LocationManager manager = (LocationManager)userAgent.getSystemService(Context.LOCATION_SERVICE);
			// Only the network provider is enabled, matching the provider of the simulated fix.
			shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			track(userAgent, true);
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(47.6);
			fix.setLongitude(-122.3);
			fix.setAccuracy(10);
			fix.setTime(1700000000000L);
			shadowOf(manager).simulateLocation(fix);
			// The packet is "10~", then a token, then the fields. token() extracts the token from
			// any message ending in these fields, so the expected string is rebuilt around it. For
			// example, "10~T~1~~~~~~47.6~-122.3~1700000000000" yields "T".
			assertTrue(Host.waitFor(() -> seen.contains("10~" + token(seen, "~1~~~~~~47.6~-122.3~1700000000000") + "~1~~~~~~47.6~-122.3~1700000000000")));

			track(userAgent, false);
			// After tracking stops, a packet whose latitude, longitude and time are all zero must
			// arrive.
			assertTrue(Host.waitFor(() -> token(seen, "~1~~~~~~0.0~0.0~0") != null));
		}
		finally
		{
			// Runs even when an assertion fails, so the extra client never stays connected to the
			// shared class-rule broker.
			other.disconnect();
			other.close();
		}
	}

	@Test
	public void switchingAProviderOnWhileNotTrackingRequestsNoUpdates()
	{
		LocationManager manager = (LocationManager)Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host.app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		// Idling the main looper delivers the broadcast to registered receivers before the
		// listener check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	/** The token of the Agent packet seen with these fields, or null. */
	private static String token(List<String> seen, String fields)
	{
		// Returns the text between the three-character "10~" prefix and the given suffix of the
		// first matching message. With no match it returns null, which keeps waitFor polling.
		for (String message : seen)
			if (message.startsWith("10~") && message.endsWith(fields))
				return message.substring(3, message.length() - fields.length());
		return null;
	}
}
