package com.seltaza.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Single broadcast receiver that tracks Wi-Fi and mobile connectivity. State and listeners are
 * static, so they outlive cleanup.
 */
public class Network extends BroadcastReceiver 
{
	public static final String TAG = "Network";
	
	private static Network mInstance = null;
	private Network()
	{
	}
	   
	/**
	 * Both start OFF, so the first refresh from init reports any network that is already up.
	 */
	private static State mWifiState = State.OFF;
	private static State mMobileState = State.OFF;
 

	 // Create a new instance of Network   
	 public static synchronized void init(Context context)
	 {
		 // A second init is ignored so the receiver is never registered twice.
		 if(null != mInstance)
		 {
			 Trace.v(TAG,"Error: network initialised already");
			 return;
		 }
		 
		 mInstance = new Network();		 
		 
		 // Register as a broadcast watcher for the specific action that will trigger our network change
		 IntentFilter n = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		 context.registerReceiver(mInstance, n);
		 
		 	
		 mInstance.refresh(context);
	 }
	 
	 public static synchronized void cleanup(Context context)
	 {
		 if(null == mInstance)
		 {
			 Trace.v(TAG,"Error: network cleaned up already");
			 return;
		 }
		 
		 // unregisterReceiver throws IllegalArgumentException for a receiver that is not
		 // registered. It is caught so the instance is still cleared.
		 try
		 {
			 context.unregisterReceiver(mInstance);
		 }
		 catch (IllegalArgumentException e) 
		 {
			 Trace.v(TAG,"Error: receiver not registered?");
		 }
		 
		 mInstance = null;
	 }
	 
	 
	 /** Listener Interface **/
	 public interface Listener
	 {
	  public void onNetworkChanged(Type type, State state);
	 }
	 
	 // Keep a static list of our listeners
	 private static ArrayList<Listener> mListeners = new ArrayList<Listener>();
	 
	 /** add a listener instance **/
	 public static synchronized void setListener(Listener listener)
	 {
	  // This adds rather than replaces. A listener added twice is called twice, and nothing
	  // removes listeners.
	  mListeners.add(listener);
	 }

	 /** Types and States **/
	 public static enum Type {NONE, WIFI, MOBILE};
	 public enum State {ON, OFF};
	 
	 // Return WIFI if Wifi is in the given state, MOBILE if Mobile is, NONE otherwise
	 public static synchronized Type getType(State whichever)
	 {
		 // Wi-Fi is checked first, so when both states match, WIFI wins.
		 return (mWifiState == whichever) ? Type.WIFI 
			: ((mMobileState == whichever) ? Type.MOBILE : Type.NONE);		 
	 }		 
	 
	 private static synchronized boolean wifi(State state)
	 {
		 return (mWifiState == state);
	 }
	
	 private static synchronized boolean mobile(State state)
	 {
		 return(mMobileState ==  state);
	 }
	 
	/**
	 * Both networks on at once counts as a handover still in progress.
	 */
	private static synchronized boolean movingBetweenNetworkTypes()
	{
		return wifi(State.ON) && mobile(State.ON);
	}
	
	public static synchronized boolean ok()
	{
		// True only when exactly one of the two networks is on.
		return !movingBetweenNetworkTypes() && ((mWifiState == State.ON) || (mMobileState == State.ON));
	}
		 
	 // The network state has changed, update the values, work out which one changed, and call every available listener.
	  private synchronized void refresh(Context context)
	  {
		 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 
		 State newWifi = (wifi != null && wifi.isConnected()) ? State.ON : State.OFF;
		 
		 NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		 State newMobile = (mobile != null && mobile.isConnected()) ? State.ON : State.OFF;
		  
		 // Test if anything actually changed just in case the device told us there's been a change but didn't actually change anything
		 boolean somethingChanged = false;
		 boolean wifiChanged = false;
		 boolean mobileChanged = false;
		 if (newWifi != mWifiState) 
		 {
			 mWifiState = newWifi;
			 wifiChanged = true;
			 somethingChanged = true;
		 }
		 if (newMobile != mMobileState) 
		 {
			 mMobileState = newMobile;
			 mobileChanged = true;
			 somethingChanged = true;
		 }
		  
		 if (somethingChanged) 
		 {
			 Trace.v(TAG,toString());
			 // Something did change so call our listeners
			 if(!movingBetweenNetworkTypes()) //don't inform while we are on the move - wait for the network to settle on one network type
			 {
				   for (Listener listener: mListeners) 
				   {					   
					   // The type reported is the one now on. When both are off, the changed one
					   // is reported with OFF; if both dropped together, wifiChanged makes it
					   // WIFI.
					   if		 (wifi(State.ON)) 	listener.onNetworkChanged(Type.WIFI, mWifiState);
					   else if(mobile(State.ON)) 	listener.onNetworkChanged(Type.MOBILE, mMobileState);
					   else						listener.onNetworkChanged((wifiChanged) ?  Type.WIFI : Type.MOBILE, State.OFF);
				   }
			 }
		 }
	 }
	  
	 @Override
	 public void onReceive(Context context, Intent intent) 
	 {
	  	 // Runs for every connectivity broadcast; refresh drops broadcasts that change neither
	  	 // state.
	  	 refresh(context);
	 }
	  

	@Override
	public String toString()
	{
		return "Network(Wifi." + mWifiState + ", Mobile." + mMobileState + ")";
	}

}
