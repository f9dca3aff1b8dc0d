/*
 * Registers with one server process, replaces it with a new one, and refreshes; the new server's
 * answer must leave the app unregistered, with id -1 both stored and in Agent.Me, and close the
 * main screen.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.seltaza.ua.dao.Agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnregisterTest
{
	@Test
	public void anAgentTheServerDoesNotKnowIsUnregistered() throws Exception
	{
		Process server = Host.startServer();
		final UserAgent userAgent;
		try
		{
			userAgent = Host.registered("agent-key-1").get();
		}
		finally
		{
			// Destroyed in finally, so the first server is gone before the second starts, even if
			// registration fails.
			server.destroy();
		}
		server = Host.startServer();
		try
		{
			shadowOf(userAgent).clickMenuItem(R.id.menu_item_refresh);
			// The stored registered id is read through the screen's context and is polled, since
			// the refresh is answered on the worker thread.
			assertTrue(Host.waitFor(() -> Agent.Me.getRegisteredAgentId(userAgent) == -1));
			assertEquals(-1, Agent.Me.getId());
			assertTrue(userAgent.isFinishing());
		}
		finally
		{
			server.destroy();
		}
	}
}
