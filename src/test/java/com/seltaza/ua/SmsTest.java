package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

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
		assertEquals("Error: no recipients", send(SmsView.ARG_TEAM_ID, 9, "Anyone?"));
	}
}
