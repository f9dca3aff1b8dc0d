/*
 * Makes both mobile and Wi-Fi report a disconnected network and broadcasts the connectivity
 * change. A freshly set up UserAgent must then show the YesNoDialog fragment and the no-network
 * warning toast.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest
{
	@Test
	public void warnsWithoutNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager)Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// One disconnected NetworkInfo is reused for both types. Its arguments are subtype 0 and
		// available true.
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, none);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// This idle delivers the broadcast before the activity is created. The next one runs work
		// the activity posted, such as showing the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		UserAgent userAgent = Robolectric.buildActivity(UserAgent.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(userAgent.getSupportFragmentManager().findFragmentByTag("YesNoDialog"));
		assertEquals("Warning: no network available.", ShadowToast.getTextOfLatestToast());
	}
}
