/*
 * Simulates a process start with a stored own agent and location tracking switched on, then checks
 * what ThisApplication.onCreate does. It should load Agent.Me, mark the stored agent offline,
 * start MqttWorker, schedule the alarm for MqttWorkerMonitor and register location listeners.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.receivers.MqttWorkerMonitor;
import com.seltaza.ua.service.MqttWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void loadsMeOfflineStartsTheMonitorAndTracking()
	{
		Host.insertMe(7);
		// The tracking setting and the provider states are written before onCreate runs, so it
		// reads them at start; GPS is off and only the network provider is on.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("settings_track_user_location", true).commit();
		LocationManager location = (LocationManager)Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		while (shadowOf(Host.app()).getNextStartedService() != null);

		// The process start again: Robolectric made the application before the rows above existed.
		((ThisApplication)Host.app()).onCreate();

		// insertMe stored the agent online, so reading it back offline shows that onCreate resets
		// the connection. Because the started-service queue was drained before onCreate, the next
		// started service is the one onCreate started.
		assertEquals(7, Agent.Me.getId());
		Cursor c = Host.app().getContentResolver().query(Provider.Uris.AGENTS_ME, null, null, null, null);
		c.moveToFirst();
		assertEquals(Connection.AGENT_OFFLINE.getCode(), c.getInt(c.getColumnIndexOrThrow("connection")));
		c.close();
		assertEquals(MqttWorker.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)Host.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm's PendingIntent holds the intent it will fire, and that intent's component
		// must be the monitor receiver.
		Intent monitor = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MqttWorkerMonitor.class.getName(), monitor.getComponent().getClassName());
		assertTrue(shadowOf(location).getLocationUpdateListeners().size() > 0);
	}
}
