/*
 * Drives the call tab end to end against the server script started by Host.server(). The test
 * registers, waits for a second agent, and places an outgoing call so the call tab opens. It then
 * adds members picked in MembersView and releases one, checking the row states CallFragment shows.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallTabTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	@Test
	public void addsAPickedMemberAndReleasesAUser() throws Exception
	{
		ActivityController<UserAgent> controller = Host.registered("agent-key-1");
		final UserAgent userAgent = controller.get();
		// Carol logs in on a second agent, which the app sees through the stand-in.
		Host.publish("uas", "3~1~agent-key-2~other-client~5550202");
		Host.publish("uas", "6~2~2~103~Carol White");
		Host.publish("uas", "10~3~2~5550202~103~Carol White~3~0~47.6~-122.3~1700000000000");
		// Waits until the app has stored agent 2, so that MembersView can show a member on that
		// agent.
		assertTrue(Host.waitFor(() -> com.seltaza.ua.dao.Agent.getAgent(userAgent, 2).ok()));

		// An outgoing-call broadcast followed by off-hook makes the app start UserAgent; bringUp
		// then delivers that intent to the existing activity.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550101,1234"));
		CallTest.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		CallTest.bringUp(controller);
		final View tab = userAgent.findViewById(android.R.id.content);
		// Host.texts gives the service TextView as two lines, then the button label, before any
		// user rows.
		assertTrue(Host.texts(tab).startsWith("Security desk\n5550101\nAdd user\n"));

		ShadowActivity.IntentForResult pick = clickAddUser(tab, userAgent);
		MembersView members = Robolectric.buildActivity(MembersView.class, pick.intent).setup().get();
		ListView list = members.getListView();
		assertEquals("Bob Jones\nCarol White\nOn agent 5550202\nDan Brown\n", Host.texts(list));
		// Row 1 of the member list is picked, and its result intent is handed to UserAgent as if
		// MembersView had finished with it.
		shadowOf(list).performItemClick(1);
		shadowOf(userAgent).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(members).getResultIntent());
		// The test polls because the add request goes through MqttWorker and the broker, so the
		// user row changes asynchronously.
		assertTrue(Host.waitFor(() -> Host.texts(tab).endsWith("Carol White\nConnected\n")));

		final ListView users = (ListView)tab.findViewById(android.R.id.list);
		// Tapping the first user row sends a release for that user.
		shadowOf(users).performItemClick(0);
		assertTrue(Host.waitFor(() -> Host.texts(tab).endsWith("Carol White\nDisconnected\n")));

		// Dan has no agent online: the stand-in reports him not available.
		members = Robolectric.buildActivity(MembersView.class, clickAddUser(tab, userAgent).intent).setup().get();
		// A fresh MembersView is built from a new Add user click, and its third row is picked and
		// returned the same way.
		shadowOf(members.getListView()).performItemClick(2);
		shadowOf(userAgent).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(members).getResultIntent());
		assertTrue(Host.waitFor(() -> Host.texts(tab).contains("Dan Brown\nNot available\n")));
	}

	/**
	 * Clicks every touchable Button labelled Add user, then idles so the click's
	 * startActivityForResult is recorded. It returns the recorded request after checking that it
	 * targets MembersView.
	 */
	private static ShadowActivity.IntentForResult clickAddUser(View tab, UserAgent userAgent)
	{
		for (View button : tab.getTouchables())
			if (button instanceof android.widget.Button && "Add user".equals(((android.widget.Button)button).getText().toString()))
				button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(userAgent).getNextStartedActivityForResult();
		assertEquals(MembersView.class.getName(), pick.intent.getComponent().getClassName());
		return pick;
	}
}
