/*
 * Publishes an update packet and checks that the app requests the agent again once and opens
 * Update, which shows the new software's name, version, notes and link. Pressing OK opens the link
 * in a browser.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	@Test
	public void anUpdatePacketDownloadsAgainAndShowsTheNewSoftware() throws Exception
	{
		Host.registered("agent-key-1");
		// The count before the packet, since registration has already sent its own request.
		final int getAgents = sentGetAgents();
		Host.publish("agents/1", "8~1~1~1~1~2~5~Agent 2.0~2.0~Bug fixes~example.org/agent.apk");
		assertTrue(Host.waitFor(() -> sentGetAgents() == getAgents + 1));
		// Robolectric only records the started activity, so Update is started by hand on the next
		// line.
		assertTrue(Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
		Update update = Host.startActivity(Update.class);
		assertEquals("Agent 2.0\n2.0\nBug fixes\nexample.org/agent.apk\nOK\nCancel\n", Host.texts(update.findViewById(android.R.id.content)));
		update.onOk(null);
		Intent browser = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/agent.apk", browser.getDataString());
	}

	/**
	 * Counts the NewPacket broadcasts whose message starts with "4~", the requests for the agent's
	 * data.
	 */
	private static int sentGetAgents()
	{
		int n = 0;
		for (Intent intent : shadowOf(Host.app()).getBroadcastIntents())
			if ("ua.NewPacket".equals(intent.getAction()) && intent.getStringExtra("arg2").startsWith("4~")) n++;
		return n;
	}
}
