/*
 * Builds an AlertDialog with Yes and No buttons. Each click calls the listener's matching method
 * with the id given at construction, so one listener can tell several dialogs apart.
 */
package com.seltaza.ua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks a yes or no question and hands the answer, with the dialog's id, to its listener.
 */
public class YesNoDialog extends DialogFragment
{
	public interface Listener
	{
		void onYesNoDialogYes(int id);
		void onYesNoDialogNo(int id);
	}

	private int mId;
	private String mMessage;
	private Listener mListener;

	/**
	 * Empty public constructor, which the fragment framework needs to recreate the dialog.
	 */
	public YesNoDialog()
	{
	}

	public YesNoDialog(int id, String message, Listener listener)
	{
		mId = id;
		mMessage = message;
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
			.setMessage(mMessage)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Example: a dialog built with id 3 and answered Yes calls
					// onYesNoDialogYes(3).
					mListener.onYesNoDialogYes(mId);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mListener.onYesNoDialogNo(mId);
				}
			})
			.create();
	}
}
