/*
 * Registers, which downloads the profile, then counts the rows stored under each provider URI and
 * checks the screen. After the services are deleted, menu Refresh must download them again and put
 * them back on screen.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.provider.Provider;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * Returns the row count of a full query on uri and closes the cursor.
	 */
	private static int count(android.net.Uri uri)
	{
		Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void firstResumeAndMenuRefreshDownloadTheProfile() throws Exception
	{
		final UserAgent userAgent = Host.registered("agent-key-1").get();
		assertEquals(101, Agent.Me.getMemberId());
		assertEquals(4, count(Provider.Uris.MEMBERS));
		assertEquals(2, count(Provider.Uris.AGENT_MEMBERS));
		assertEquals(2, count(Provider.Uris.TEAMS));
		assertEquals(4, count(Provider.Uris.SERVICES));
		assertEquals(3, count(Provider.Uris.EVENTS));
		String screen = Host.texts(userAgent.getWindow().getDecorView());
		// The screen text is the assertion message, so a failure shows what was on screen.
		assertTrue(screen, screen.contains("Security desk") && !screen.contains("Maintenance desk"));

		// menu Refresh
		Host.app().getContentResolver().delete(Provider.Uris.SERVICES, null, null);
		shadowOf(userAgent).clickMenuItem(R.id.menu_item_refresh);
		// The test polls because the refresh download completes asynchronously.
		assertTrue(Host.waitFor(() -> count(Provider.Uris.SERVICES) == 4));
		assertTrue(Host.waitFor(() -> Host.texts(userAgent.getWindow().getDecorView()).contains("Security desk")));
	}
}
