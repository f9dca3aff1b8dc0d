/*
 * Sends SMS messages through SmsView and checks the toast that each send leaves: success for a
 * team or a member, and errors for an empty message or a team with no recipients. A second case
 * recreates the screen while the worker is held, so the reply arrives after the screen has turned,
 * and checks that the old dialog is gone and the new screen finishes with the success toast.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * Puts the team or member id under the given extra, sets the text, presses OK and waits until
	 * the screen finishes, then returns the latest toast; the waits keep successive sends in
	 * order.
	 */
	private static String send(String extra, int id, String message) throws Exception
	{
		Intent intent = new Intent(Host.app(), SmsView.class).putExtra(extra, id);
		final SmsView sms = Robolectric.buildActivity(SmsView.class, intent).setup().get();
		((EditText)sms.findViewById(R.id.sms_message)).setText(message);
		sms.onOk(null);
		assertTrue(Host.waitFor(() -> sms.isFinishing()));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void sendsToATeamOrAMemberAndToastsTheResult() throws Exception
	{
		Host.registered("agent-key-1");
		assertEquals("Sent Message", send(SmsView.ARG_TEAM_ID, 1, "Gate 3 needs help"));
		assertEquals("Sent Message", send(SmsView.ARG_MEMBER_ID, 103, "On my way"));
		assertEquals("Error: empty message", send(SmsView.ARG_MEMBER_ID, 103, ""));
		// Team 9 has no members in the server's data, so the send is refused even though the
		// message is not empty.
		assertEquals("Error: no recipients", send(SmsView.ARG_TEAM_ID, 9, "Anyone?"));

		// Turned while the worker sends: the old screen's dialog goes, and the new screen takes the
		// reply.
		Intent intent = new Intent(Host.app(), SmsView.class).putExtra(SmsView.ARG_TEAM_ID, 1);
		ActivityController<SmsView> controller = Robolectric.buildActivity(SmsView.class, intent).setup();
		((EditText)controller.get().findViewById(R.id.sms_message)).setText("Gate 4 too");
		// The worker runs on the looper whose thread is named "BroadcastReceiver"; pausing it
		// holds back the reply until the screen has been recreated.
		Looper worker = ShadowLooper.getAllLoopers().stream().filter(looper -> looper.getThread().getName().equals("BroadcastReceiver")).findFirst().get();
		shadowOf(worker).pause();
		controller.get().onOk(null);
		// recreate destroys the screen and builds a new one with the same intent, as turning the
		// phone does.
		final SmsView turned = controller.recreate().get();
		shadowOf(worker).unPause();
		// The latest dialog is the one that the old screen showed while sending, and it has to be
		// closed once that screen is destroyed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.waitFor(() -> turned.isFinishing()));
		assertEquals("Sent Message", ShadowToast.getTextOfLatestToast());
	}
}
