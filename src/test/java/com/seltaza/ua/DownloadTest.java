package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

	private static int count(android.net.Uri uri)
	{
		Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void firstResumeDownloadsTheProfileAndLogsIn() throws Exception
	{
		UserAgent userAgent = Host.registered("agent-key-1").get();
		assertEquals(101, Agent.Me.getMemberId());
		assertEquals(4, count(Provider.Uris.MEMBERS));
		assertEquals(2, count(Provider.Uris.AGENT_MEMBERS));
		assertEquals(2, count(Provider.Uris.TEAMS));
		assertEquals(4, count(Provider.Uris.SERVICES));
		assertEquals(3, count(Provider.Uris.EVENTS));
		String screen = Host.texts(userAgent.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Security desk") && !screen.contains("Maintenance desk"));
	}
}
