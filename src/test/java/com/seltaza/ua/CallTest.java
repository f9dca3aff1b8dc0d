/*
 * Checks the path of an outgoing call. The call and phone-state broadcasts change both the stored
 * and the in-memory call state, and a packet goes out through ua.NewPacket. UserAgent, brought up
 * with the call's intent, shows a Call tab whose label counts the call time. Returning to idle
 * brings back the Services and Map tabs.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.actionbarsherlock.app.ActionBar;
import com.seltaza.ua.dao.Agent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * Sends a phone-state broadcast and advances the main looper's clock by 600 ms, so work the
	 * receivers posted with a delay of up to 600 ms runs before the caller checks the state.
	 */
	static void phoneState(String state, String number)
	{
		Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The host's part: UserAgent keeps one instance, so the call's intent reaches onNewIntent. */
	static void bringUp(ActivityController<UserAgent> userAgent)
	{
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(UserAgent.class.getName(), intent.getComponent().getClassName());
		userAgent.pause().newIntent(intent).resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aServiceCallShowsTheCallTabWithItsClock() throws Exception
	{
		ActivityController<UserAgent> controller = Host.registered("agent-key-1");
		ActionBar bar = controller.get().getSupportActionBar();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550101,1234"));
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// Both the value kept by Settings and Agent.Me's call state must change once off-hook
		// follows an outgoing call.
		assertEquals(2, Settings.getCallState(Host.app()));
		assertEquals(Agent.CallState.OFF_HOOK_INITIATOR, Agent.Me.getCallState());
		// Polls the broadcast log for a ua.NewPacket whose arg2 matches the pattern, because the
		// packet is sent asynchronously.
		assertTrue(Host.waitFor(() -> {
			for (Intent sent : shadowOf(Host.app()).getBroadcastIntents())
				if ("ua.NewPacket".equals(sent.getAction()) && sent.getStringExtra("arg2").matches("10~\\d+~1~~~~~3~*")) return true;
			return false;
		}));
		bringUp(controller);
		assertEquals(0, bar.getSelectedNavigationIndex());
		// The label shows elapsed minutes and seconds: it starts at 00:01, and after 65 more
		// seconds of looper time it reads 01:06, since 1 s + 65 s = 66 s.
		assertEquals("Call  00:01", bar.getTabAt(0).getText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		assertEquals("Call  01:06", bar.getTabAt(0).getText());
		// TabListener registered the Call tab's fragment under the tag Call.
		assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("Call") instanceof CallFragment);

		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(0, Settings.getCallState(Host.app()));
		assertEquals(Agent.CallState.IDLE, Agent.Me.getCallState());
		// After the return to idle, a second bringUp delivers the new intent, and then the tabs
		// change back.
		bringUp(controller);
		assertEquals("Services", bar.getTabAt(0).getText());
		assertEquals("Map", bar.getTabAt(1).getText());
	}
}
