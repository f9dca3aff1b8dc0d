/*
 * Tracks the phone's call state from system broadcasts. When a call's number maps to a service
 * whose ok() is true, it records the state in Settings and on Agent.Me, sends it through
 * MqttWorker and brings up UserAgent. An outgoing-call broadcast stores the dialled number and
 * marks the call as outgoing, and PHONE_STATE broadcasts then drive the RINGING, OFFHOOK and IDLE
 * handling. The number, the outgoing flag and the service are static, so they outlive a single
 * onReceive call. fillCallInfo sets the service, and clearCallInfo resets all three on IDLE.
 */
package com.seltaza.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.dao.Service;
import com.seltaza.ua.mqtt.Packet;
import com.seltaza.ua.service.MqttWorker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneStateReceiver extends BroadcastReceiver {
	private final static String TAG = "PhoneBroadcastReceiver";

	/**
	 * Set by the outgoing-call broadcast and read on OFFHOOK to choose OFF_HOOK_INITIATOR over
	 * OFF_HOOK; cleared on IDLE.
	 */
	private static boolean mIsOutgoingCall;
	private static String mPhoneNumber;
	/**
	 * Starts as the lookup with no context and no number, the same value clearCallInfo restores;
	 * its ok() gates every state report below.
	 */
	private static Service mService = Service.getServiceWithUrl(null, null);

	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive");

		Bundle extras = intent.getExtras();
		// A broadcast without extras is ignored whatever its action.
		if (extras != null) {
			if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				handleActionNewOutgoingCall(context, intent, extras);
			} else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				handleActionPhoneStateChanged(context, intent, extras);
			}
		}
	}

	private void handleActionNewOutgoingCall(Context context, Intent intent,
			Bundle extras) {
		
		mPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

		// strip anything dialled after a pause (e.g. a PIN)
		int index = mPhoneNumber.indexOf(',');
		if (index != -1) {
			mPhoneNumber = mPhoneNumber.substring(0, index);
		}
		
		Log.v(TAG, Intent.ACTION_NEW_OUTGOING_CALL + ", mPhoneNumber: " + mPhoneNumber);
		mIsOutgoingCall = true;
	}

	private void handleActionPhoneStateChanged(Context context, Intent intent,
			Bundle extras) {

		String state = extras.getString(TelephonyManager.EXTRA_STATE);
		Log.v(TAG, "state=" + state);

		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			// IDLE is reported with the service found for the call, before clearCallInfo resets
			// it.
			if (mService.ok()) {
				Settings.setCallState(context, Agent.CallState.IDLE);
				setAgentCallState(context, Agent.CallState.IDLE);
				startCallActivity(context, Agent.CallState.IDLE);
			}
			Log.v(TAG, TelephonyManager.EXTRA_STATE_IDLE);
			
			// This number is only logged before clearCallInfo empties it.
			mPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Log.v(TAG, TelephonyManager.EXTRA_STATE_IDLE +
					", mService.ok(): " + mService.ok() + ", mPhoneNumber: " + mPhoneNumber);

			clearCallInfo();
		} else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			mPhoneNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			Log.v(TAG, TelephonyManager.EXTRA_STATE_RINGING +
					", mPhoneNumber: " + mPhoneNumber);
			// A null, empty or digit-free incoming number skips the lookup, so mService keeps its
			// last value and nothing is reported.
			if (checkPhonenumberHasInteger() && mPhoneNumber != null && !mPhoneNumber.equals("")) {
				fillCallInfo(context);

				if (mService.ok()) {
					Log.v(TAG, "Starting app for service " + mService._name);
					Settings.setCallState(context, Agent.CallState.RINGING);
					setAgentCallState(context, Agent.CallState.RINGING);
				}
			}
		} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			// OFFHOOK reuses the stored number: from the outgoing-call broadcast for a dialled
			// call, or from RINGING for an answered one.
			Log.v(TAG, TelephonyManager.EXTRA_STATE_OFFHOOK +
					", mPhoneNumber: " + mPhoneNumber);
			if (checkPhonenumberHasInteger() && mPhoneNumber != null && !mPhoneNumber.equals("")) {
				fillCallInfo(context);
				
				if (mService.ok()) {
					Settings.setCallState(context, Agent.CallState.OFF_HOOK);
					// Settings gets plain OFF_HOOK, while the agent state tells whether this phone
					// dialled.
					setAgentCallState(context, mIsOutgoingCall ? Agent.CallState.OFF_HOOK_INITIATOR : Agent.CallState.OFF_HOOK);
					startCallActivity(context, Agent.CallState.OFF_HOOK);
				}
			}
		}
	}
	
	/**
	 * True only for a non-null, non-empty number with at least one digit; "+44 20" passes,
	 * "Unknown" does not.
	 */
	private boolean checkPhonenumberHasInteger() {
		boolean hasInteger = false;
		if (mPhoneNumber != null && !mPhoneNumber.equals("")) {
			Pattern p = Pattern.compile(".*\\d+.*");
			Matcher m = p.matcher(mPhoneNumber);
			if (m.matches()) {
				hasInteger = true;
			}
		}
		return hasInteger;
	}
	
	private void fillCallInfo(Context context) {
		// Only the first plus sign is removed, so "+4420" is looked up as "4420".
		if ((mPhoneNumber.indexOf("+") != -1 )){
			int index = mPhoneNumber.indexOf("+");
			String newNumber1 = mPhoneNumber.substring(0, index);
			String newNumber2 = mPhoneNumber.substring(index + 1, mPhoneNumber.length());
			mPhoneNumber =  newNumber1+newNumber2;
		}
		mService = Service.getServiceWithUrl(context, mPhoneNumber);
		String result = mService.ok() ? "ok" : "nope";
		Log.v(TAG, "Service.getServiceWithUrl(" + mPhoneNumber + ")=" + result);
	}
	
	private void clearCallInfo() {
		mPhoneNumber = "";
		mIsOutgoingCall = false;
		mService = Service.getServiceWithUrl(null, null);
	}
	
	/**
	 * Sets the state on Agent.Me and calls update before MqttWorker is asked to send just the
	 * CALL_STATE field.
	 */
	private void setAgentCallState(Context context, int callState) {
		Log.v(TAG, "setActiveProfileCallState(" + callState + ")");
		Agent.Me.setCallState(callState);
		Agent.Me.update(context);
		MqttWorker.sendAgent(TAG, context, new int[] { Packet.Agent.CALL_STATE });
	}
	
	/**
	 * mService is read when the runnable is posted, so on IDLE the call's service is passed
	 * although clearCallInfo replaces it before the runnable runs. The Handler binds to the
	 * looper of the calling thread.
	 */
	private void startCallActivity(final Context context, final int newState) {
		final Service service = mService;
		Handler handler = new Handler();
		// UserAgent starts 500 ms later with a flag marking a call-state change plus the service's
		// name and url.
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent newIntent = new Intent(context, UserAgent.class);
				// NEW_TASK is required when starting an activity from a non-activity context such
				// as this receiver's.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.putExtra("ArgCallStateChanged", true);
				newIntent.putExtra("ArgServiceName", service._name);
				newIntent.putExtra("ArgServiceUrl", service._url);
				context.startActivity(newIntent);
			}
		}, 500);
	}
}
