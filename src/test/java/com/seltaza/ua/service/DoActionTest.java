/*
 * Starts the DoAction service against an HTTP server and follows the action rows it stores and the
 * ACTION_CHANGED broadcasts it sends. A reachable server moves the action through Started, In
 * progress and Done, and then polling stops. An unreachable server gives a failed row with a
 * negative id for each start. An unknown action id returns a failed Action with an error text.
 */
package com.seltaza.ua.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.seltaza.ua.ActionListener;
import com.seltaza.ua.Host;
import com.seltaza.ua.UserAgent;
import com.seltaza.ua.dao.Action;
import com.seltaza.ua.provider.Provider;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoActionTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * Runs before each test, so every test has a device id on the shadow TelephonyManager.
	 */
	@Before
	public void aPhone()
	{
		TelephonyManager phone = (TelephonyManager)Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
	}

	/**
	 * Creates the service with the action, target, member and server extras and delivers one start
	 * command, with flags 0 and start id 1.
	 */
	private static void start(String server)
	{
		Intent intent = new Intent(Host.app(), DoAction.class).putExtra(DoAction.ACTION, "lock gate")
			.putExtra(DoAction.TARGET, "Gate 3").putExtra(DoAction.MEMBER_ID, 101).putExtra(DoAction.SERVER, server);
		Robolectric.buildService(DoAction.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Formats the last action row as "action_id target member_id event final_state", or "" when
	 * there are no rows.
	 */
	private static String action()
	{
		Cursor c = Host.app().getContentResolver().query(Provider.Uris.ACTIONS, null, null, null, null);
		String row = "";
		if (c.moveToLast())
			row = c.getInt(c.getColumnIndexOrThrow("action_id")) + " " + c.getString(c.getColumnIndexOrThrow("target")) + " "
				+ c.getInt(c.getColumnIndexOrThrow("member_id")) + " " + c.getString(c.getColumnIndexOrThrow("event")) + " "
				+ c.getInt(c.getColumnIndexOrThrow("final_state"));
		c.close();
		return row;
	}

	private static int changes()
	{
		int n = 0;
		for (Intent intent : shadowOf(Host.app()).getBroadcastIntents())
			if (DoAction.ACTION_CHANGED.equals(intent.getAction())) n++;
		return n;
	}

	@Test
	public void anActionIsStoredAndPolledUntilFinished() throws Exception
	{
		// The check at the end expects an ActionListener to be registered for the change
		// broadcasts, which setting up UserAgent gives.
		Robolectric.buildActivity(UserAgent.class).setup();
		start("localhost:8088");
		assertTrue(Host.waitFor(() -> action().equals("1 Gate 3 0 Started -1")));
		assertTrue(Host.waitFor(() -> action().equals("1 Gate 3 0 In progress -1")));
		// The row stays a single row through all three states, and member_id reads 0 although 101
		// was sent.
		assertTrue(Host.waitFor(() -> action().equals("1 Gate 3 0 Done 1")));
		assertEquals(1, Action.getNumActions(Host.app()));
		// One change broadcast for each state, the last one marked FINISHED.
		assertEquals(3, changes());
		Intent last = shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1);
		assertEquals(true, last.getBooleanExtra(DoAction.FINISHED, false));
		assertTrue(shadowOf(Host.app()).getReceiversForIntent(last).get(0) instanceof ActionListener);
		// After six seconds the count must still be 3, so the finished action is no longer polled.
		Thread.sleep(6000);
		assertEquals(3, changes());
	}

	@Test
	public void aServerThatDoesNotAnswerGivesAFailedActionWithItsOwnNegativeId() throws Exception
	{
		// Port 1 does not answer, so the row gets a negative id, keeps member 101, has no event
		// and has final state 0.
		start("localhost:1");
		assertTrue(Host.waitFor(() -> action().matches("-\\d+ Gate 3 101 null 0")));
		start("localhost:1");
		// A second failure adds a second row, so each failed action gets an id of its own.
		assertTrue(Host.waitFor(() -> Action.getNumActions(Host.app()) == 2));
	}

	@Test
	public void anUnknownActionIdAnswersAnError()
	{
		DoAction doAction = Robolectric.buildService(DoAction.class).create().get();
		// Called directly on the created service; id 99 is unknown, so the Action returned is
		// failed, with event "Failed" and an error naming the id.
		Action action = doAction.callWebServiceMethodAction("localhost:8088", "", false, 99);
		assertEquals("Error: no action 99", action._error);
		assertEquals(Action.FINAL_STATE_FAILED, action._finalState);
		assertEquals("Failed", action._event);
	}
}
