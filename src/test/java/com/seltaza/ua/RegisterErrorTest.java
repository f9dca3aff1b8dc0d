/*
 * Runs the Register activity against two failures: first a port with no server, then the broker
 * with a wrong key. Each attempt must re-enable the button and end the status text with an error.
 * Each must also set the button label back to Register and leave the registered agent id at -1.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.seltaza.ua.dao.Agent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterErrorTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	@Test
	public void anUnreachableServerOrAWrongKeyFailsAndReturnsToTheFirstStep() throws Exception
	{
		Host.startWorker();
		Robolectric.buildActivity(UserAgent.class).setup();
		final Register register = Host.startActivity(Register.class);
		final Button button = (Button)register.findViewById(R.id.register_button);
		((EditText)register.findViewById(R.id.register_server)).setText("localhost:1");
		button.performClick();
		// The button is re-enabled when an attempt ends, so waiting on it marks the end of the
		// failed attempt.
		assertTrue(Host.waitFor(() -> button.isEnabled()));
		// The status stops at the step that failed. Here that is the connect step, so no key step
		// is listed.
		assertEquals("\nConnecting to server ...failed.\n\nError: connect failed.", RegisterTest.status(register));
		assertEquals("Register", button.getText().toString());

		((EditText)register.findViewById(R.id.register_server)).setText("localhost:1883");
		((EditText)register.findViewById(R.id.register_key)).setText("wrong-key");
		button.performClick();
		assertTrue(Host.waitFor(() -> button.isEnabled()));
		// The connect step succeeds this time, and only key registration fails.
		assertEquals("\nConnecting to server ...ok.\nRegistering key ...failed.\n\nError: bad registration key", RegisterTest.status(register));
		assertEquals("Register", button.getText().toString());
		assertEquals(-1, Agent.Me.getRegisteredAgentId(register));
	}
}
