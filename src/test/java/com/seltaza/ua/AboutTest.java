/*
 * Opens the About dialog from UserAgent's menu and checks three things: the title carries
 * Agent.Me's id, the text begins with the agent's software description, and the about_ok button
 * closes the dialog.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.seltaza.ua.dao.Agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest
{
	@Test
	public void menuAboutShowsTheAgentAndVersions()
	{
		UserAgent userAgent = Robolectric.buildActivity(UserAgent.class).setup().get();
		shadowOf(userAgent).clickMenuItem(R.id.menu_item_about);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("About Agent " + Agent.Me.getId(), shadowOf(dialog).getTitle());
		String text = ((TextView)dialog.findViewById(R.id.about_text)).getText().toString();
		// The dialog's text is passed as the assertion message, so a failure shows what the dialog
		// said.
		assertTrue(text, text.startsWith(Agent.Me.getSoftwareDescription(userAgent) + "(1, "));
		dialog.findViewById(R.id.about_ok).performClick();
		assertTrue(!dialog.isShowing());
	}
}
