/*
 * Checks that the worker accepts register replies sent to the shared "agents" topic only when they
 * carry this client's key, while a reply sent to the agent's own topic is accepted whatever key it
 * carries.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Packet;
import com.seltaza.ua.service.MqttWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyFilterTest
{
	/**
	 * Counts the recorded "ua.RegisterReply" broadcasts whose "arg1" extra equals agentId; the -1
	 * default keeps intents without that extra from matching.
	 */
	private static int registerReplies(int agentId)
	{
		int n = 0;
		for (Intent intent : shadowOf(Host.app()).getBroadcastIntents())
			if ("ua.RegisterReply".equals(intent.getAction()) && intent.getIntExtra("arg1", -1) == agentId) n++;
		return n;
	}

	@Test
	public void repliesToAllAgentsAreTakenOnlyWithThisClientsKey()
	{
		MqttWorker worker = Host.startWorker();
		String key = Agent.Me.getClientKey(Host.app());
		// The third field (5, 6 or 7) is the value each reply is expected to broadcast as "arg1",
		// so the three counts below tell the replies apart.
		worker.handle(new Packet("agents", "2~1~3~ok~5~~another-key"));
		worker.handle(new Packet("agents", "2~2~3~ok~6~~" + key));
		worker.handle(new Packet("agents/7", "2~3~3~ok~7~~another-key"));
		assertEquals(0, registerReplies(5));
		assertEquals(1, registerReplies(6));
		assertEquals(1, registerReplies(7));
	}
}
