/*
 * Taps service buttons on the main screen and checks what starts: a phone call, SmsView for a
 * team, or, once the call prompt setting is on, a confirmation dialog that places the call when
 * accepted.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UseServiceTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * Clicks the service button in the list row at that position, runs the resulting main-looper
	 * work, and returns the next started activity, or null if nothing was started.
	 */
	private static Intent tap(UserAgent userAgent, int row)
	{
		ListView list = (ListView)userAgent.findViewById(android.R.id.list);
		list.getChildAt(row).findViewById(R.id.service_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(userAgent).getNextStartedActivity();
	}

	@Test
	public void servicesCallOrOpenSmsAfterThePromptIfSet() throws Exception
	{
		UserAgent userAgent = Host.registered("agent-key-1").get();
		Intent call = tap(userAgent, 0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// In a dial string a comma is a pause, so the digits after it are sent once the call
		// connects.
		assertEquals("tel:5550101,1234", call.getDataString());
		Intent sms = tap(userAgent, 1);
		assertEquals(SmsView.class.getName(), sms.getComponent().getClassName());
		assertEquals(1, sms.getIntExtra(SmsView.ARG_TEAM_ID, -1));

		// Committed before the tap, since the setting is read when the button is clicked.
		PreferenceManager.getDefaultSharedPreferences(userAgent).edit().putBoolean("settings_phone_call_prompt", true).commit();
		// Null, because the prompt is shown and the call waits for the answer.
		assertNull(tap(userAgent, 2));
		AlertDialog prompt = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals("Initiate Lock-down?", shadowOf(prompt).getMessage());
		// Pressing the positive button places the call; the looper is idled so the started
		// activity is recorded.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tel:5550103", shadowOf(userAgent).getNextStartedActivity().getDataString());
	}
}
