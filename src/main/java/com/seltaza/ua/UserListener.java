/*
 * Broadcast receiver bound to a UserAgent activity, which register() attaches to with an empty
 * intent filter and unregister() detaches from; onReceive reads the incoming intent's extras.
 */
package com.seltaza.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class UserListener extends BroadcastReceiver
{
	UserAgent mUserAgent;
	
	public UserListener(UserAgent userAgent)
	{
		super();
		mUserAgent = userAgent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
	}
	
	public void register()
	{
		IntentFilter filter = new IntentFilter();
		mUserAgent.registerReceiver(this, filter);
	}
	
	public void unregister()
	{
       mUserAgent.unregisterReceiver(this);
	}
}
