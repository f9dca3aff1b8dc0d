/*
 * Receiver bound to a UserAgent, which both hosts its registration and gets each action change.
 * register must run before unregister, because Android throws IllegalArgumentException when
 * unregistering a receiver it does not hold.
 */
package com.seltaza.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Forwards "com.seltaza.sa.ActionChanged" broadcasts to the UserAgent. Intents with no extras are
 * ignored, and a missing "Finished" extra counts as false.
 */
public class ActionListener extends BroadcastReceiver {
    UserAgent mUserAgent;

    public ActionListener(UserAgent userAgent) { 
        mUserAgent = userAgent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the presence of extras is checked here; the flag itself is then read from the
        // intent.
        Bundle bundle = intent.getExtras(); 
        if (bundle != null) {
            boolean finished = intent.getBooleanExtra("Finished", false);
            mUserAgent.onActionChanged(finished);
        }
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seltaza.sa.ActionChanged");
        
        mUserAgent.registerReceiver(this, filter);
    }

    public void unregister() {
        mUserAgent.unregisterReceiver(this);  
    }
}
