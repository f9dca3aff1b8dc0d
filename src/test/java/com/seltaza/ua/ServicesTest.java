/*
 * Checks that the service list keeps a drag-reordered order after a refresh downloads the agent
 * again, and that it can still be dragged afterwards.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * Idles the main looper first, so adapter changes posted after a drag or download are shown
	 * before the row texts are read.
	 */
	static String shown(UserAgent userAgent)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return Host.texts(userAgent.findViewById(android.R.id.list));
	}

	@Test
	public void aDraggedServiceKeepsItsPlaceOnTheNextDownload() throws Exception
	{
		final UserAgent userAgent = Host.registered("agent-key-1").get();
		assertEquals("Security desk\nMessage security\nLock-down\n", shown(userAgent));
		DragListViewTest.drag((ListView)userAgent.findViewById(android.R.id.list), 2, 1);
		assertEquals("Security desk\nLock-down\nMessage security\n", shown(userAgent));

		// Counts the broadcasts so far, so the wait below skips the earlier ones and is met only
		// by a GetAgentReply caused by this refresh.
		final int sent = shadowOf(Host.app()).getBroadcastIntents().size();
		shadowOf(userAgent).clickMenuItem(R.id.menu_item_refresh);
		assertTrue(Host.waitFor(() -> shadowOf(Host.app()).getBroadcastIntents().stream().skip(sent)
				.anyMatch(intent -> "ua.GetAgentReply".equals(intent.getAction()))));
		// Same order as before the refresh, so the downloaded services were sorted by the stored
		// order and not by the server's order.
		assertEquals("Security desk\nLock-down\nMessage security\n", shown(userAgent));
		DragListViewTest.drag((ListView)userAgent.findViewById(android.R.id.list), 0, 2);
		assertEquals("Lock-down\nMessage security\nSecurity desk\n", shown(userAgent));
	}
}
