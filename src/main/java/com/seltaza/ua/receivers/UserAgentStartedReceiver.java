/*
 * Sends and listens for the ua.UserAgentStarted broadcast through the context given at
 * construction. startUserAgent sends it at most once until stopUserAgent clears the flag. register
 * must run before onReceive can be delivered, and each register must be paired with an unregister
 * on the same stored context.
 */
package com.seltaza.ua.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.seltaza.ua.Settings;
import com.seltaza.ua.Trace;

// handles the UserAgentStarted broadcast

public class UserAgentStartedReceiver extends BroadcastReceiver {
  private static final String TAG = "UserAgentStartedReceiver";

  public static final String USER_AGENT_STARTED = "ua.UserAgentStarted";

  /**
   * Static, so this once-only guard is shared by every instance in the process.
   */
  private static boolean mStarted = false;
  private Context mContext;

  public UserAgentStartedReceiver(Context context) {
    mContext = context;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Trace.v(TAG, "<rcv-broadcast>" + intent.getAction() + "</rcv-broadcast>");

    if (!Settings.getTrackUserLocation(context)) return;
    // ** TODO NOT YET IMPLEMENTED **
  }

  // --------------------------
  // handler for outgoing messages
  // --------------------------
  public void startUserAgent() {
    if (mStarted) {
      Trace.v(TAG, "startUserAgent: already started");
    } else {
      Intent intent = new Intent(USER_AGENT_STARTED);
      mContext.sendBroadcast(intent);
      // The flag is set after sending, so a second call before stopUserAgent only logs.
      mStarted = true;
    }
  }

  public void stopUserAgent() {
    mStarted = false;
  }

  // --------------------------
  // register and unregister receivers
  // --------------------------
  public void register() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(USER_AGENT_STARTED);

    mContext.registerReceiver(this, filter);
  }

  public void unregister() {
    mContext.unregisterReceiver(this);
  }

}
