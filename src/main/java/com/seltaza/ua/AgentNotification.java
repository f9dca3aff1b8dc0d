/*
 * Keeps one status-bar notification that reflects the agent's connection state, network name and
 * download state. A single receiver instance, created by init and removed by cleanup, listens for
 * "ua.Connection" and "ua.Download" broadcasts. It stores the new state in static fields and then
 * calls set, which rebuilds the notification from the last known values of all three. Tapping the
 * notification opens UserAgent with its parent back stack.
 */
package com.seltaza.ua;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.mqtt.Download;

public class AgentNotification extends BroadcastReceiver
{
  public static final String TAG = "AgentNotification";

  /**
   * Fixed id, so each call to set replaces the same notification instead of adding another.
   */
  private static int AGENT_ONLINE_ID = 1;

  private static AgentNotification mInstance = null;

  /**
   * Becomes true after the first notify and is never reset, so each later set cancels before it
   * reposts.
   */
  private static boolean isNotification = false;

  /**
   * Last known state, starting from offline defaults; each broadcast changes only its own part and
   * the rest is reused.
   */
  private static Connection mConnection = Connection.NULL;
  private static String mNetwork = "No network";
  private static Download mDownload = Download.NONE;

  /**
   * Registers with the given context while constructing, so creating the instance starts delivery
   * of both actions.
   */
  private AgentNotification(Context context) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("ua.Connection");
    intentFilter.addAction("ua.Download");
    context.registerReceiver(this, intentFilter);
  }

  /**
   * The synchronized null check keeps a single registered instance; a second init only logs.
   */
  public static synchronized void init(Context context) {
    if (mInstance != null) {
    	Trace.v(TAG, "Error: agent notification initialised already"); 
    } else {
      mInstance = new AgentNotification(context);
      Trace.v(TAG, mInstance.toString());
    }
  }

  /**
   * The receiver is unregistered from the context passed here, so that context needs to be one it
   * was registered with; a second cleanup only logs.
   */
  public static synchronized void cleanup(Context context) {
    if (mInstance == null) {
    	Trace.v(TAG, "Error: network cleaned up already"); 
    } else {
      context.unregisterReceiver(mInstance);
      mInstance = null;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("ua.Connection".equals(action)) {
      // arg1 carries an enum ordinal. A missing extra reads as 0, the first Connection constant,
      // and an out-of-range value is logged and dropped without touching the notification.
      int index = intent.getIntExtra("arg1", 0);
      Connection[] connections = Connection.values();
      if (index < 0 || index >= connections.length) {
        Trace.v(TAG, "Error: invalid connection state " + index);
        return;
      }
      mConnection = connections[index];
      // A missing arg2 stores null, which then shows as "null" in the content text.
      mNetwork = intent.getStringExtra("arg2");
      Trace.v(TAG, "<rcv-broadcast>"+intent.getAction()+", "+mConnection+", "+mNetwork+"</rcv-broadcast>");

    } else if ("ua.Download".equals(action)) {
      int index = intent.getIntExtra("arg1", 0);
      Download[] downloads = Download.values();
      if (index < 0 || index >= downloads.length) {
        Trace.v(TAG, "Error: invalid download state " + index);
        return;
      }
      mDownload = downloads[index];
      Trace.v(TAG, "<rcv-broadcast>"+intent.getAction()+", "+mDownload+"</rcv-broadcast>");
    }

    set(context, mConnection, mNetwork, mDownload);
  }

  /**
   * Picks one of eight drawables: the download state chooses the group, AGENT_ONLINE chooses the
   * online variant and any other connection the offline one. For example, DOWNLOADING while
   * AGENT_ONLINE gives agent_online_downloading.
   */
  private static int getIcon(Connection connection, Download download) {
    int icon = R.drawable.agent_offline;

    switch (download) {
    case NONE:
      icon = (connection == Connection.AGENT_ONLINE)? R.drawable.agent_online : R.drawable.agent_offline;
      break;

    case DOWNLOADING:
      icon = (connection == Connection.AGENT_ONLINE)? R.drawable.agent_online_downloading : R.drawable.agent_offline_downloading;
      break;

    case DOWNLOAD_FAILED:
      icon = (connection == Connection.AGENT_ONLINE)? R.drawable.agent_online_download_failed : R.drawable.agent_offline_download_failed;
      break;

    case DOWNLOAD_COMPLETE:
      icon = (connection == Connection.AGENT_ONLINE)? R.drawable.agent_online_download_complete : R.drawable.agent_offline_download_complete;
      break;
    }

    return icon;
  }

  public static synchronized void set(Context context,
                                      Connection connection,
                                      String network,
                                      Download download) {
	  NotificationCompat.Builder mBuilder =
	    new NotificationCompat.Builder(context)
	      .setSmallIcon(getIcon(connection, download))
	      .setContentTitle("Acme Agent")
	      .setContentText(connection.toString()+" on network "+network);

	  // Creates an explicit intent for an Activity in your app
	  Intent resultIntent = new Intent(context, UserAgent.class);
	  // The stack builder object will contain an artificial back stack for the started Activity.
	  // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
	  TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
	  // Adds the back stack for the Intent (but not the Intent itself)
	  stackBuilder.addParentStack(UserAgent.class);
	  // Adds the Intent that starts the Activity to the top of the stack
	  stackBuilder.addNextIntent(resultIntent);

	  // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes it on each
	  // call.
	  PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	  mBuilder.setContentIntent(resultPendingIntent);
	  NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	  // Explicitly remove the previous notification
	  if (isNotification) {
		  mNotificationManager.cancel(AGENT_ONLINE_ID);
	  }
	  // The id allows updating the notification later on.
	  mNotificationManager.notify(AGENT_ONLINE_ID, mBuilder.getNotification());
	  isNotification = true;
  }
}
