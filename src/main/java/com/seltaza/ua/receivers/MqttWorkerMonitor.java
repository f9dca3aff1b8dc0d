/*
 * Keeps the MQTT worker running through a self-renewing one-shot alarm. start checks the worker at
 * once, then schedules a broadcast back to this receiver, whose onReceive calls start again, so
 * each firing both checks and re-arms.
 */
package com.seltaza.ua.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltaza.ua.Settings;
import com.seltaza.ua.Trace;
import com.seltaza.ua.service.MqttWorker;

public class MqttWorkerMonitor extends BroadcastReceiver {
	private static final String TAG = "MqttWorkerMonitor";
	
	public static final long HEARTBEAT = 1000L * 30;   // every 30 seconds
	
	@Override
	public void onReceive(Context context, Intent intent) {
	  start(context);
	}
	
	private static synchronized void heartbeat(Context context) {
	  // The worker is restarted only when its heartbeat check returns false.
	  if (!MqttWorker.heartbeat(context)) {
	    MqttWorker.start(context);
	  }
	}
	
	public static synchronized void start(Context context) {
	  // start the MqttWorker immediately
	  heartbeat(context);
	
	  // set up the alarm for when next to check
	  Intent intent = new Intent(context, MqttWorkerMonitor.class);
	  PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
	  AlarmManager aMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	  // The same intent and request code 0 match any earlier PendingIntent, so cancelling first
	  // leaves a single alarm pending.
	  aMgr.cancel(sender);
	  Trace.v(TAG, "heartbeatInterva=" + Settings.getHeartbeatInterval(context));
	  // The setting is in seconds, so 30 becomes 30000 ms from now.
	  long interval = Settings.getHeartbeatInterval(context) * 1000;
	  aMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, sender);
	}

}
