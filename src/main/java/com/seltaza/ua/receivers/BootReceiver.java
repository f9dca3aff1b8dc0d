/*
 * Relaunches the UserAgent activity whenever this receiver fires, but only while kiosk mode is on
 * in Settings; otherwise the broadcast is only traced.
 */
package com.seltaza.ua.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltaza.ua.Settings;
import com.seltaza.ua.Trace;
import com.seltaza.ua.UserAgent;

public class BootReceiver extends BroadcastReceiver {
  private static final String TAG = "BootReceiver";
  
  public BootReceiver() {};
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Trace.v(TAG, "onReceive");
    
    // The setting is read on every broadcast, so a change applies at the next delivery.
    if (Settings.getKioskMode(context)) {
		Intent i = new Intent(context, UserAgent.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// need for start Activity in BOOT Action
		context.startActivity(i);
    }
  }

}
