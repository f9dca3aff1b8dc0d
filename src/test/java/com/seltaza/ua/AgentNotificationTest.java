/*
 * Checks that AgentNotification, once initialised, keeps a single notification in step with the
 * ua.Connection and ua.Download broadcasts. A connection code with a network name sets both text
 * and icon. A download failure changes only the icon. A connection broadcast with code 9 leaves
 * the icon as it was.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.mqtt.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentNotificationTest
{
	private static Notification notification()
	{
		// Idling the main looper delivers pending broadcasts to their receivers before the
		// notification manager is read; the helper then requires exactly one notification and
		// returns the one with id 1.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager)Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void followsTheConnectionAndDownloadBroadcasts()
	{
		AgentNotification.init(Host.app());
		Host.app().sendBroadcast(new Intent("ua.Connection").putExtra("arg1", Connection.AGENT_ONLINE.getCode()).putExtra("arg2", "WIFI"));
		Notification notification = notification();
		assertEquals("AGENT_ONLINE on network WIFI", shadowOf(notification).getContentText());
		assertEquals(R.drawable.agent_online, notification.icon);

		Host.app().sendBroadcast(new Intent("ua.Download").putExtra("arg1", Download.DOWNLOAD_FAILED.getCode()));
		notification = notification();
		// The text still names the connection, so the download broadcast replaced only the icon.
		assertEquals("AGENT_ONLINE on network WIFI", shadowOf(notification).getContentText());
		assertEquals(R.drawable.agent_online_download_failed, notification.icon);

		Host.app().sendBroadcast(new Intent("ua.Connection").putExtra("arg1", 9));
		assertEquals(R.drawable.agent_online_download_failed, notification().icon);
	}
}
