/*
 * Drives PhoneStateReceiver with phone-state and outgoing-call intents for an agent with one
 * service at number 5550101. A call matching that service moves both the stored call state and
 * Agent.Me's call state through ringing, off-hook and idle, and going off-hook starts an activity
 * carrying the service name. An outgoing call still matches once the text after its comma is
 * dropped. Other numbers leave the stored state at -1 and start nothing.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.provider.Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest
{
	@Before
	public void anAgentWithAService()
	{
		Host.insertMe(5);
		Agent.getMe(Host.app());
		ContentValues service = new ContentValues();
		service.put("service_id", 11);
		service.put("name", "Security desk");
		service.put("type", 1);
		service.put("url", "5550101");
		Host.app().getContentResolver().insert(Provider.Uris.SERVICES, service);
	}

	private static void receive(String action, String state, String number)
	{
		// Each intent carries the state and the number under both the incoming and the outgoing
		// extras, so one helper serves both actions.
		Intent intent = new Intent(action).putExtra(TelephonyManager.EXTRA_STATE, state)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		new PhoneStateReceiver().onReceive(Host.app(), intent);
		// idleFor advances the main looper clock by one second, so delayed posts from the receiver
		// run before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void phone(String state, String number)
	{
		receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED, state, number);
	}

	@Test
	public void anIncomingServiceCallRingsThenIsAnswered()
	{
		// The leading plus doesn't prevent the match with the service url "5550101".
		phone(TelephonyManager.EXTRA_STATE_RINGING, "+5550101");
		assertEquals(1, Settings.getCallState(Host.app()));
		assertEquals(Agent.CallState.RINGING, Agent.Me.getCallState());
		// Off-hook arrives without a number, so the match made while ringing carries over.
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals(2, Settings.getCallState(Host.app()));
		assertEquals(Agent.CallState.OFF_HOOK, Agent.Me.getCallState());
		assertEquals("Security desk", shadowOf(Host.app()).getNextStartedActivity().getStringExtra(UserAgent.ARG_SERVICE_NAME));
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(0, Settings.getCallState(Host.app()));
		assertEquals(Agent.CallState.IDLE, Agent.Me.getCallState());
	}

	@Test
	public void anOutgoingCallIsMatchedWithoutItsPin()
	{
		// Only the part before the comma has to match the service. Dialling out and then going
		// off-hook gives OFF_HOOK_INITIATOR rather than OFF_HOOK.
		receive(Intent.ACTION_NEW_OUTGOING_CALL, null, "5550101,1234");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals(Agent.CallState.OFF_HOOK_INITIATOR, Agent.Me.getCallState());
	}

	@Test
	public void otherCallsLeaveTheCallStateAlone()
	{
		phone(TelephonyManager.EXTRA_STATE_RINGING, "Unknown");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		// -1 is the stored call state when no service call has been seen.
		assertEquals(-1, Settings.getCallState(Host.app()));
		assertEquals(Agent.CallState.IDLE, Agent.Me.getCallState());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}
}
