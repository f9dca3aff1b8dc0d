/*
 * Shows YesNoDialog and OkDialog in a fresh UserAgent and presses their buttons. It checks the
 * message, the id handed back with each answer, and that OK dismisses the dialog.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	/**
	 * Collects answers in click order, so Yes on dialog 3 followed by No on dialog 4 gives
	 * yes3no4.
	 */
	private final StringBuilder mAnswers = new StringBuilder();

	private AlertDialog show(android.support.v4.app.DialogFragment dialog)
	{
		UserAgent userAgent = Robolectric.buildActivity(UserAgent.class).setup().get();
		// Idling after show runs the fragment transaction, so the dialog is created and becomes
		// the latest AlertDialog.
		dialog.show(userAgent.getSupportFragmentManager(), "dialog");
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void yesNoDialogAnswersWithItsId()
	{
		YesNoDialog.Listener listener = new YesNoDialog.Listener() {
			public void onYesNoDialogYes(int id) { mAnswers.append("yes" + id); }
			public void onYesNoDialogNo(int id) { mAnswers.append("no" + id); }
		};
		AlertDialog dialog = show(new YesNoDialog(3, "Initiate Security desk?", listener));
		assertEquals("Initiate Security desk?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each call to show builds its own UserAgent, so the second dialog lives in a new
		// activity.
		show(new YesNoDialog(4, "?", listener)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("yes3no4", mAnswers.toString());
	}

	@Test
	public void okDialogShowsItsMessageAndCloses()
	{
		AlertDialog dialog = show(new OkDialog("Warning: no network available"));
		assertEquals("Warning: no network available", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, dialog.isShowing());
	}
}
