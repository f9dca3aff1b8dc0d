/*
 * Runs one action against the UserAgentServer REST service per intent and polls it to completion
 * on the IntentService worker thread. onHandleIntent first requests a new action built from the
 * packet, then fetches it by the returned id every five seconds. Each XML reply is parsed into an
 * Action, and sticky or failed ones are saved and announced with an ActionChanged broadcast.
 * Network and parse failures never throw out of the loop; they become Actions carrying an error,
 * which ends the polling.
 */
package com.seltaza.ua.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.seltaza.ua.dao.Action;

import java.io.StringReader;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class DoAction extends IntentService {
	private static final String TAG = "DoAction";

	public static final String 	ACTION 			= "com.seltaza.sa.DoAction.ACTION";
	public static final String 	TARGET 			= "com.seltaza.sa.DoAction.TARGET";
	public static final String 	MEMBER_ID 		= "com.seltaza.sa.DoAction.MEMBER_ID";
	public static final String 	SERVER 			= "com.seltaza.sa.DoAction.SERVER";
	
	public static final String  ACTION_CHANGED 	= "com.seltaza.sa.ActionChanged";
	public static final String  ERROR 			= "Error";
	public static final String  FINISHED 		= "Finished";

	private static final int INTERVAL = 1000 * 5;	// action polling
	
	/**
	 * Overwritten from the SERVER extra by every handled intent and shared statically.
	 */
	public static String mServer = "";
	
	// should be negative to differentiate from "real" action id
	private static int mNextBadActionId = -1;
	
	public DoAction() {
		super("DoAction");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String packet 	= intent.getStringExtra(ACTION);
		String target 	= intent.getStringExtra(TARGET);
		int memberId 	= intent.getIntExtra(MEMBER_ID, -1);
		mServer 		= intent.getStringExtra(SERVER);
		
		Log.v(TAG, packet);
		
		boolean done = false;
		boolean getNewAction = true;
		int actionId = -1; 
		// The first pass creates the action; later passes poll by the id the server returned, so
		// getNewAction and actionId are updated together below.
		while (!done) {		
			Action action = callWebServiceMethodAction(mServer, packet, getNewAction, actionId);
			
			// a failed action gets its own negative id
			if (!action.ok()) {
				// Pre-decrement: the first failure gets -2 and the next -3, so these ids never
				// clash with positive server ids.
				action._id = --mNextBadActionId;
				action._target = target;
				action._memberId = memberId;
				action._finalState = Action.FINAL_STATE_FAILED;
				// Marking it sticky makes the block below save and broadcast the failure.
				action._sticky = true;
			}
			
			// if the server returned no target, use the one from the intent
			if (action._target == null || action._target.equals("")) {
				action._target = target;
			}
			
			if (action.sticky()) {
				action.save(this);
				broadcastActionChanged(action);
			}
			
			getNewAction = false;
			actionId = action._id;
			
			// An error or a finished action stops the loop after one more wait.
			if (!action.ok() || action.finished())
				done = true;
			
			synchronized(this) {
				try {
					// Pauses for INTERVAL, 5000 ms, between requests.
					wait(INTERVAL);
				} catch(Exception e) {
					Log.v(TAG,"onHandlerIntent()::exception: " + e.toString());
				}
			}
		}
	}

	// creates a new action from the packet, or polls an existing one by its id
	Action callWebServiceMethodAction(String server, String packet, boolean getNewAction, int actionId) {
		Action action;
		
		ConnectivityManager connManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		
		// With no active or connected network, an errored Action is returned without sending a
		// request.
		if (info == null  || !info.isConnected()) {
			action = new Action();
			action._error = "Error: no network connection available";
		} else {

			TelephonyManager _telephonyMngr = 
					(TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = _telephonyMngr.getDeviceId();
			
			try {
				HttpComponentsClientHttpRequestFactory requestFactory 
					= new HttpComponentsClientHttpRequestFactory();
				
				requestFactory.setReadTimeout(1000 * 10);
				requestFactory.setConnectTimeout(1000 * 10);
				RestTemplate restTemplate = new RestTemplate(true, requestFactory);
						
				String cmd = getNewAction?"new_action":"get_action";
	
				// RestTemplate fills {device} and {action} in order from the trailing arguments,
				// for example get_action with the device id and action 7.
				String url = "http://" + server + "/UserAgentServer/services/uas/" + cmd + "/{device}/{action}";
				
				Log.v(TAG, url);
				
				// Creating sends the packet text; polling sends the numeric id.
				Object actionParameter = getNewAction ? packet : actionId;
				String result = restTemplate.getForObject(url, String.class, deviceId, actionParameter);
				
				Log.v(TAG, result);
				action = parseReply(result);
				
			} catch (Exception ex) {
				Log.v(TAG, ex.toString());
	
				action = new Action();
				action._error = "Error: " + ex.toString();
			}
		}

		return action;
	}

	synchronized private Action parseReply(String output) {
		Action reply = new Action();
		
		try {
			Serializer serializer = new Persister();
			// A non-strict read, so reply elements with no matching field are ignored.
			reply = serializer.read(Action.class, 
					new StringReader(output), false);
		} catch (Exception ex) {
			// On failure, reply is still the fresh Action created above, so only its error is set.
			reply._error = "Error: parse action reply failed";
		}
		
		return reply;
	}

	private void broadcastActionChanged(Action action) {
		Log.v(TAG, "broadcastActionChanged()");

    	Intent intent = new Intent();
    	intent.setAction(ACTION_CHANGED);

    	// Receivers get only the error text and the finished flag, not the action itself.
    	intent.putExtra(ERROR, action._error);
    	intent.putExtra(FINISHED, action.finished());

    	sendBroadcast(intent);
	}

}
