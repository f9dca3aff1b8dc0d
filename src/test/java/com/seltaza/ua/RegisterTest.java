package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltaza.ua.dao.Agent;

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

	static Register register(String key) throws Exception
	{
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Host.startWorker();
		Robolectric.buildActivity(UserAgent.class).setup();
		final Register register = Host.startActivity(Register.class);
		((EditText)register.findViewById(R.id.register_server)).setText("localhost:1883");
		((EditText)register.findViewById(R.id.register_key)).setText(key);
		((EditText)register.findViewById(R.id.register_phone_number)).setText("5550199");
		register.findViewById(R.id.register_button).performClick();
		return register;
	}

	static String status(Register register)
	{
		return ((TextView)register.findViewById(R.id.register_status)).getText().toString();
	}

	@Test
	public void registersAndReconnectsOnItsOwnTopic() throws Exception
	{
		final Register register = register("agent-key-1");
		assertTrue(Host.waitFor(() -> ((Button)register.findViewById(R.id.register_button)).getText().toString().equals("OK")));
		assertEquals("\nConnecting to server ...ok.\nRegistering key ...ok.\nSetting up agent channel ...ok.\n", status(register));
		assertTrue(Agent.Me.getRegisteredAgentId(register) > 0);
	}
}
