/*
 * Tests MapOverlay on its own, built with the blue marker drawable and the Services fragment of a
 * freshly set up UserAgent. One test adds agents in different call and connection states and
 * checks which marker drawable each item gets. The other checks the centre point over all added
 * points, including the empty case.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.google.android.maps.GeoPoint;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapOverlayTest
{
	/**
	 * JUnit creates a new instance for each test method, so each test builds its own activity
	 * here.
	 */
	private final Fragment mFragment = Robolectric.buildActivity(UserAgent.class).setup().get()
		.getSupportFragmentManager().findFragmentByTag("Services");

	private static Agent agent(int callState, Connection connection)
	{
		Agent agent = new Agent();
		agent.setCallState(callState);
		agent.setConnection(connection);
		agent.setMemberName("member");
		return agent;
	}

	@Test
	public void markersAreColouredByCallAndConnectionState()
	{
		MapOverlay overlay = new MapOverlay(mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_blue), mFragment);
		// Each row holds a call state, a Connection ordinal and the expected marker resource. Call
		// state 7, outside the coloured states, falls back to grey, as does ordinal 2 with call
		// state 0.
		int[][] cases = {
			{ 0, 3, R.drawable.mapped_profile_marker_blue }, { 0, 2, R.drawable.mapped_profile_marker_grey },
			{ 1, 3, R.drawable.mapped_profile_marker_orange }, { 2, 3, R.drawable.mapped_profile_marker_green },
			{ 3, 3, R.drawable.mapped_profile_marker_red }, { 4, 3, R.drawable.mapped_profile_marker_black },
			{ 7, 3, R.drawable.mapped_profile_marker_grey } };
		for (int[] c : cases)
			overlay.add(new GeoPoint(0, 0), agent(c[0], Connection.values()[c[1]]));
		// doPopulate runs after all adds, so createItem sees every item.
		overlay.doPopulate();
		for (int i = 0; i < cases.length; i++)
			assertEquals("case " + i, cases[i][2], shadowOf(overlay.createItem(i).getMarker(0)).getCreatedFromResId());
	}

	@Test
	public void theCentreIsTheMiddleOfAllMarkers()
	{
		MapOverlay overlay = new MapOverlay(mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_blue), mFragment);
		// With no points, the centre latitude is 0.
		assertEquals(0, overlay.getCentrePoint().getLatitudeE6());
		overlay.add(new GeoPoint(10000000, -122000000), agent(0, Connection.AGENT_ONLINE));
		overlay.add(new GeoPoint(20000000, -121000000), agent(0, Connection.AGENT_ONLINE));
		overlay.add(new GeoPoint(12000000, -121500000), agent(0, Connection.AGENT_ONLINE));
		GeoPoint centre = overlay.getCentrePoint();
		// The centre is the middle of the bounding box, not the mean. Latitudes 10, 20 and 12
		// million give (10+20)/2 = 15 million, where the mean would be 14 million. Longitudes -122
		// and -121 million give -121.5 million.
		assertEquals(15000000, centre.getLatitudeE6());
		assertEquals(-121500000, centre.getLongitudeE6());
	}
}
