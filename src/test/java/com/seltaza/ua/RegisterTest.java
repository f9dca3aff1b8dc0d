/*
 * Registers with a valid key, then checks the three status steps, the stored agent id 1 and server
 * "localhost:1883", and that the Mqtt singleton is connected. Pressing the button again must
 * finish Register with RESULT_OK.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Mqtt;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * Package-private; RegisterErrorTest reads the status through this too.
	 */
	static String status(Register register)
	{
		return ((TextView)register.findViewById(R.id.register_status)).getText().toString();
	}

	@Test
	public void registersAndReconnectsOnItsOwnTopic() throws Exception
	{
		Register register = Host.register(Robolectric.buildActivity(UserAgent.class), "agent-key-1");
		assertEquals("\nConnecting to server ...ok.\nRegistering key ...ok.\nSetting up agent channel ...ok.\n", status(register));
		assertEquals(1, Agent.Me.getRegisteredAgentId(register));
		assertEquals("localhost:1883", Agent.Me.getMqttServer(register));
		assertTrue(Mqtt.getInstance().isConnected());
		// After a successful registration, the same button closes the activity with RESULT_OK.
		register.findViewById(R.id.register_button).performClick();
		assertTrue(register.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
	}
}
