/*
 * Brings up the UserAgent activity on every broadcast it receives, with no kiosk mode or other
 * settings check.
 */
package com.seltaza.ua.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltaza.ua.UserAgent;

public class CallReceiver extends BroadcastReceiver {
	public CallReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("CALL_BUTTON", "onReceive");
		Intent i = new Intent(context, UserAgent.class);
		// Required because a receiver's context is not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
