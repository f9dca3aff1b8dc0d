/*
 * Reopens the UserAgent activity on each broadcast while kiosk mode is enabled in Settings, and
 * does nothing otherwise.
 */
package com.seltaza.ua.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltaza.ua.Settings;
import com.seltaza.ua.UserAgent;

public class LockReceiver extends BroadcastReceiver {
    private static final String TAG = "LockReceiver";
    
    public LockReceiver() {}
  
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Settings.getKioskMode(context)) {
		Intent i = new Intent(context, UserAgent.class);
		// Needed since the activity is started from a receiver context rather than an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
    }
  }

}
