/*
 * Registers an agent, requests logout through MqttWorker, and waits for the agent to drop back to
 * AGENT_CONNECTED, so the link stays up after logout.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertTrue;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.service.MqttWorker;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	@Test
	public void logoutTakesTheAgentBackToConnected() throws Exception
	{
		Host.registered("agent-key-1");
		// The request itself must return true. The state change arrives asynchronously, hence the
		// wait below.
		assertTrue(MqttWorker.requestLogout("LogoutTest", Host.app()));
		assertTrue(Host.waitFor(() -> Agent.Me.is(Connection.AGENT_CONNECTED)));
	}
}
