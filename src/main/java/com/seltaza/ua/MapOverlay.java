/*
 * Keeps agent markers for a map view and passes taps on them to the owning fragment. add() picks a
 * marker colour from the agent's call and connection state and appends an Item to one list.
 * size(), createItem() and onTap() all index that same list. The map shows list changes only after
 * doPopulate(), so callers add, remove or clear first and then populate.
 */
package com.seltaza.ua;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Connection;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapOverlay extends ItemizedOverlay<OverlayItem>
{
	/**
	 * An item's index here is the index ItemizedOverlay passes to createItem() and onTap(), in the
	 * order add() appended the items.
	 */
	private ArrayList<Item> mOverlays = new ArrayList<Item>();
	
	Fragment mFragment;
	
	/**
	 * Carries agent details that a plain overlay item lacks, so the tap handler can read them from
	 * the tapped marker.
	 */
	public class Item extends OverlayItem
	{
		public String mMemberName;
		public String mMemberId;
		public int mAgentId = Agent.BAD_AGENT_ID;
		public String mLocationTime;
		
		public Item(GeoPoint point, String title, String snippet, int agentId, String locationTime)
		{
			super(point, title, snippet);
			mMemberName = title;
			mMemberId = snippet;
			mAgentId = agentId;	
			mLocationTime = locationTime;
		}
	}

	public MapOverlay(Drawable defaultMarker, Fragment fragment)
	{
		// boundCenterBottom anchors the default marker so that its bottom centre sits on the
		// item's point.
		super(boundCenterBottom(defaultMarker));
		mFragment = fragment;
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return mOverlays.get(i);
	}

	@Override
	public int size()
	{
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index)
	{
		// The fragment must be a MapFragment or this cast throws; returning true marks the tap as
		// handled.
		Item item = mOverlays.get(index);
		((MapFragment)mFragment).onTapProfile(item);		
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);
	}

	public void add(GeoPoint point, Agent agent)
	{
		Drawable marker;
		
		// The call state picks the colour. IDLE uses blue when the agent is online and grey
		// otherwise. Any unknown state also shows grey.
		switch(agent.getCallState())
		{			
			case Agent.CallState.IDLE:
			{				
				if(agent.is(Connection.AGENT_ONLINE)) 
					marker = mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_blue);
				else
					marker = mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_grey);
				break;
			}
			case Agent.CallState.RINGING:
			{
				marker = mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_orange);
				break;
			}
			case Agent.CallState.OFF_HOOK:
			{
				marker = mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_green);
				break;
			}
			case Agent.CallState.OFF_HOOK_INITIATOR:
			{
				marker = mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_red);
				break;					
			}
			case Agent.CallState.OFF_HOOK_UNKNOWN:
			{					
				marker = mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_black);									
				break;
			}
			default:
			{
				marker = mFragment.getResources().getDrawable(R.drawable.mapped_profile_marker_grey);
				break;
			}						
		}

		// Anchor the marker at its bottom centre
		marker.setBounds(0-marker.getIntrinsicWidth()/2, 0-marker.getIntrinsicHeight(), marker.getIntrinsicWidth()/2, 0);		
				
		// The title carries the member name and the snippet carries the member id as text, the
		// same values Item copies into its fields.
		Item overlayItem = new Item(point, agent.getMemberName(), Integer.toString(agent.getMemberId()), agent.getId(), agent.getLocationTimeString());

		overlayItem.setMarker(marker);
		
		// Resets the remembered focused index before the list grows, so no focus index from before
		// the change is kept.
		setLastFocusedIndex(-1);
		mOverlays.add(overlayItem);		
	}

	public void remove(int i)
	{
		mOverlays.remove(i);
	}

	public void clear()
	{
		mOverlays.clear();
	}

	public void doPopulate()
	{
		// populate() makes ItemizedOverlay read size() and createItem() again.
		populate();
	}
	
    public GeoPoint getCentrePoint()
    {
        // The bounds start inverted, in microdegrees, so the first point replaces all four.
        int TOP_LATITUDE = -90000000;
        int BOTTOM_LATITUDE = 90000000;
        int RIGHT_LONGITUDE = -180000000; 
        int LEFT_LONGITUDE = 180000000;
        
    	for(Item m: mOverlays)
    	{
	        final GeoPoint pos = m.getPoint();
	
	        TOP_LATITUDE = Math.max(pos.getLatitudeE6(), TOP_LATITUDE);
	        BOTTOM_LATITUDE = Math.min(pos.getLatitudeE6(), BOTTOM_LATITUDE);
	        
	        RIGHT_LONGITUDE = Math.max(pos.getLongitudeE6(), RIGHT_LONGITUDE);
	        LEFT_LONGITUDE = Math.min(pos.getLongitudeE6(), LEFT_LONGITUDE);
    	}

        // This is the centre of the bounding box, not the mean: points (10e6, 20e6) and (30e6,
        // 40e6) give (20e6, 30e6). With no items, the inverted bounds sum to zero and give (0, 0).
        final GeoPoint Pos = new GeoPoint((TOP_LATITUDE+BOTTOM_LATITUDE)/2,(LEFT_LONGITUDE + RIGHT_LONGITUDE)/2);    	    	
        
        return Pos;        
    }
}
