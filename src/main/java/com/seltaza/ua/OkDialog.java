/*
 * Wraps a message in an AlertDialog whose OK button has no listener, so a click only dismisses the
 * dialog.
 */
package com.seltaza.ua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a message with a single OK button that closes it.
 */
public class OkDialog extends DialogFragment
{
	private String mMessage;

	/**
	 * Empty public constructor, which the fragment framework needs to recreate the dialog.
	 */
	public OkDialog()
	{
	}

	public OkDialog(String message)
	{
		mMessage = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
			.setMessage(mMessage)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
