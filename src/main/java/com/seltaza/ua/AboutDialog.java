/*
 * Builds and shows an about box for the current agent. The title carries the agent id, the text
 * joins the software description with the database and data versions, and the single button
 * dismisses the dialog.
 */
package com.seltaza.ua;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaza.ua.dao.Agent;

public class AboutDialog {
	public static void show(Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.about_dialog);
		dialog.setTitle("About Agent " + Agent.Me.getId());

		// The two versions sit in parentheses right after the description, and a second fixed line
		// follows.
		String info = Agent.Me.getSoftwareDescription(context) + "(" + Agent.Me.getDatabaseVersion() + ", " + Agent.Me.getDataVersion(context) + ")" + "\n" +
				"Acme Telecom";
		TextView text = (TextView) dialog.findViewById(R.id.about_text);
		text.setText(info);
		ImageView image = (ImageView) dialog.findViewById(R.id.about_image);
		image.setImageResource(R.drawable.app_icon);
		Button dialogButton = (Button) dialog.findViewById(R.id.about_ok);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
        });
		dialog.show();
	}
}
