/*
 * Drives a registered app through a real MQTT broker and server process, publishing packets as the
 * server would and waiting for their effects. Connection packets move Agent.Me's connection state,
 * agent packets add and remove rows in the provider, and user packets add, update and remove
 * users. It then checks the worker's behaviour around the broker itself: it pings while the screen
 * is off, it recovers when another client takes its client id, and it logs in again after the
 * server process drops off the broker and returns. Every check polls with Host.waitFor because
 * packets are handled on the worker's own thread.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.dao.User;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.service.MqttWorker;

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
public class ServerPacketsTest
{
	/**
	 * As a class rule, Host.server() wraps the whole class, so the one test below shares a single
	 * server.
	 */
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * Returns the column from the first row, or null when the query gives no rows, which is how a
	 * deleted row is detected below.
	 */
	private static String column(Uri uri, String column)
	{
		Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null);
		String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		c.close();
		return value;
	}

	@Test
	public void serverPacketsChangeTheAgentsUsersAndConnection() throws Exception
	{
		Host.registered("agent-key-1");
		Host.publish("agents/1", "5~1~~~4~server offline");
		assertTrue(Host.waitFor(() -> Agent.Me.is(Connection.SERVER_OFFLINE)));
		Host.publish("agents/1", "5~2~~~5~server online");
		assertTrue(Host.waitFor(() -> Agent.Me.is(Connection.AGENT_ONLINE)));

		Uri agent9 = Uri.parse(Provider.Uris.AGENTS + "/9");
		// A type 10 packet on the shared topic creates or updates agent 9; the wait is on
		// call_state because the row is written asynchronously.
		Host.publish("agents", "10~3~9~5550900~103~Carol White~3~2~47.6~-122.3~1700000000000");
		assertTrue(Host.waitFor(() -> "2".equals(column(agent9, "call_state"))));
		assertEquals("Carol White", column(agent9, "member_name"));
		// A type 9 packet for agent 9 deletes the row, so the query turns empty and column returns
		// null.
		Host.publish("agents", "9~4~9");
		assertTrue(Host.waitFor(() -> column(agent9, "_id") == null));

		Uri users = Provider.Uris.USERS;
		Host.publish("agents/1", "16~5~77~5~9~103~Carol White~1~~1");
		assertTrue(Host.waitFor(() -> "Connected".equals(column(users, "event"))));
		// Waiting on user_id 6 shows that this packet changed the user row that the previous
		// packet created.
		Host.publish("agents/1", "15~6~5~6");
		assertTrue(Host.waitFor(() -> "6".equals(column(users, "user_id"))));
		Host.publish("agents/1", "11~7~78~11~1");
		assertTrue(Host.waitFor(() -> User.getNumUsers(Host.app()) == 0));
		Host.publish("agents/1", "16~8~78~8~9~103~Carol White~1~~1");
		assertTrue(Host.waitFor(() -> User.getNumUsers(Host.app()) == 1));
		Host.publish("agents/1", "14~9~1~8");
		assertTrue(Host.waitFor(() -> User.getNumUsers(Host.app()) == 0));

		// While the screen is off the worker pings the broker.
		final List<String> pings = new CopyOnWriteArrayList<String>();
		// A separate Paho client subscribed to the "broker" topic records what the app publishes
		// there; pings are messages of type 1, so they start with "1~".
		MqttClient broker = new MqttClient("tcp://localhost:1883", "broker-watch", new MemoryPersistence());
		broker.connect();
		broker.subscribe("broker", (topic, message) -> pings.add(new String(message.getPayload())));
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(Host.waitFor(() -> pings.size() == 1 && pings.get(0).startsWith("1~")));
		broker.disconnect();
		broker.close();

		// Another client takes the connection over: the app loses it, reconnects and logs in. The
		// screen is still off, so it pings again, and the delayed reconnect leaves no thread behind.
		long pools = Host.threads(name -> name.startsWith("pool-"));
		// The app's client id is "agent-1:" followed by the stored connection sequence. Under
		// MQTT, a second client connecting with the same id makes the broker drop the first, which
		// forces the app to lose its connection.
		int connection = PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("ConnectionIdSequence", 0);
		MqttClient takeOver = new MqttClient("tcp://localhost:1883", "agent-1:" + connection, new MemoryPersistence());
		takeOver.connect();
		assertTrue(Host.waitFor(() -> !Agent.Me.is(Connection.AGENT_ONLINE)));
		takeOver.disconnect();
		takeOver.close();
		assertTrue(Host.waitFor(() -> Agent.Me.is(Connection.AGENT_ONLINE)));
		AlarmManager alarms = (AlarmManager)Host.app().getSystemService(Context.ALARM_SERVICE);
		// The PING alarm must still be scheduled after the reconnect, since the screen has not
		// been turned back on.
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(
				alarm -> MqttWorker.Broadcast.PING.equals(shadowOf(alarm.operation).getSavedIntent().getAction())));
		// Threads named "pool-" must fall back to at most the count taken before the takeover, so
		// the delayed reconnect did not leave an executor thread running.
		assertTrue(Host.waitFor(() -> Host.threads(name -> name.startsWith("pool-")) <= pools));

		// The stand-in is taken off the broker and comes back: its will says the server is offline,
		// its return that it is online, and the app logs in again by itself.
		MqttClient standIn = new MqttClient("tcp://localhost:1883", "uas", new MemoryPersistence());
		standIn.connect();
		assertTrue(Host.waitFor(() -> Agent.Me.is(Connection.SERVER_OFFLINE)));
		assertTrue(Host.waitFor(() -> Agent.Me.is(Connection.AGENT_ONLINE)));
		// The server has taken its client id back by now, so the broker has already dropped this
		// client and close needs no disconnect first.
		standIn.close();
	}
}
