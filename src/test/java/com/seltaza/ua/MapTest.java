/*
 * Publishes two Agent packets to the broker and waits until they are stored. It then opens the Map
 * tab and checks that the overlay and the profile spinner each hold both agents. It switches
 * between group and profile view through the button and the spinner, then taps near the map centre
 * to open the selected marker's popup. The popup's name text, its disabled add-user button, and
 * its SMS button are checked. The SMS button must start SmsView for member 103 and hide the popup.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.google.android.maps.MapView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	@Test
	public void mappedAgentsShowAsMarkersWithAPopup() throws Exception
	{
		final UserAgent userAgent = Host.registered("agent-key-1").get();
		Host.publish("agents", "10~1~2~5550202~103~Carol White~3~2~47.6~-122.3~1700000000000");
		Host.publish("agents", "10~2~3~5550303~104~Dan Brown~1~0~47.5~-122.2~1700000000000");
		// Packets are handled asynchronously, so the test waits until the agent looked up by id 3
		// is stored before opening the map.
		assertTrue(Host.waitFor(() -> com.seltaza.ua.dao.Agent.getAgent(userAgent, 3).ok()));
		userAgent.setTabIndex(1);
		// Idling lets the tab's fragment transaction run so the map view exists.
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = (MapView)userAgent.findViewById(R.id.mapview);
		MapOverlay overlay = (MapOverlay)map.getOverlays().get(0);
		assertEquals(2, overlay.size());
		IcsSpinner spinner = (IcsSpinner)userAgent.findViewById(R.id.map_view_profile_spinner);
		assertEquals(2, spinner.getCount());

		// group view frames both agents; picking one centres the map on it in profile view
		userAgent.findViewById(R.id.session_view_on_group).performClick();
		assertEquals(MapFragment.VIEW_MODE_GROUP, Settings.getMapViewMode(userAgent));
		// Selecting index 1 and then 0 makes the spinner report a change to index 0 even if it was
		// already there. That change switches the mode to profile.
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MapFragment.VIEW_MODE_PROFILE, Settings.getMapViewMode(userAgent));

		long t = SystemClock.uptimeMillis();
		// The tap lands five pixels above the map centre, where profile view has centred the
		// selected agent's marker.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2 - 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The popup is the last child added to the map view.
		View popup = map.getChildAt(map.getChildCount() - 1);
		assertTrue(Host.texts(popup).startsWith("Carol White\n"));
		assertFalse(popup.findViewById(R.id.mapped_profile_on_add_user).isEnabled());
		popup.findViewById(R.id.mapped_profile_on_sms_user).performClick();
		Intent sms = shadowOf(userAgent).getNextStartedActivity();
		assertEquals(SmsView.class.getName(), sms.getComponent().getClassName());
		assertEquals(103, sms.getIntExtra(SmsView.ARG_MEMBER_ID, -1));
		assertEquals(View.GONE, popup.getVisibility());
	}
}
