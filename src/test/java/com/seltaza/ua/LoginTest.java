/*
 * Logs a registered agent in as the second member in the member spinner. It checks that the new
 * services appear, that Agent.Me holds the member id and name, and that the connection reaches
 * AGENT_ONLINE. It then requests a member the server does not have on this agent. That must
 * produce a refusal toast, with the connection back at AGENT_CONNECTED.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Connection;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	@Test
	public void anotherMemberInTheSpinnerLogsInAndGetsItsServices() throws Exception
	{
		final UserAgent userAgent = Host.registered("agent-key-1").get();
		IcsSpinner spinner = (IcsSpinner)userAgent.getWindow().getDecorView().findViewById(R.id.member_spinner);
		// The key offers two members; selecting index 1 picks the second.
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		assertTrue(Host.waitFor(() -> Host.texts(userAgent.getWindow().getDecorView()).contains("Maintenance desk")));
		assertEquals(102, Agent.Me.getMemberId());
		assertEquals("Bob Jones", Agent.Me.getMemberName());
		assertTrue(Host.waitFor(() -> Agent.Me.is(Connection.AGENT_ONLINE)));
		// The first member's service must no longer be shown after the switch.
		assertTrue(!Host.texts(userAgent.getWindow().getDecorView()).contains("Security desk"));

		// A member that is not on this agent: the server refuses, and the agent stays connected.
		userAgent.onMemberChanged(103, "Carol White");
		assertTrue(Host.waitFor(() -> Agent.Me.is(Connection.AGENT_CONNECTED)));
		// The toast text is the server's refusal, naming the member and agent ids.
		assertEquals("Error: member<103> not on agent<1>", ShadowToast.getTextOfLatestToast());
	}
}
