/*
 * Shows mapped agents as markers on a map view owned by the hosting UserAgent activity, with a
 * spinner listing the same agents. refresh queries the mapped agents, fills the overlay and binds
 * the spinner to the same cursor. Choosing an entry stores it in the static selected agent, and
 * refreshView then either centres on it or, in group mode, fits all markers. Tapping a marker
 * opens a popup to add that user, send an SMS or close. Map type, zoom, view mode and call state
 * come from Settings.
 */
package com.seltaza.ua;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.provider.AgentsTable;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.service.MqttWorker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Implementing UserAgent.Fragment lets the activity forward agent and settings changes to this
 * fragment.
 */
public class MapFragment extends SherlockFragment implements UserAgent.Fragment, IcsAdapterView.OnItemSelectedListener {
	/**
	 * is() compares against this value, not against the class name.
	 */
	public static final String TAG = "SessionsView";
	public static final String HEADER = "Map";

	/**
	 * Kept in Settings: VIEW_MODE_GROUP fits every marker, while VIEW_MODE_PROFILE follows the
	 * selected agent.
	 */
	public static final int VIEW_MODE_PROFILE = 1;
	public static final int VIEW_MODE_GROUP = 2;

	/**
	 * Values read from Settings; any other value is treated as the normal map.
	 */
	private static final int VIEW_TYPE_NORMAL = 1;
	private static final int VIEW_TYPE_SATELLITE = 2;
	/**
	 * Owned by the activity and returned from onCreateView, so the same views are reused each time
	 * this fragment's view is recreated.
	 */
	private View mMapViewContainer;
	private MapView mMapView;
	private MapController mMapController;
	private LinearLayout mMappedProfile;

	private IcsSpinner mSpinner;
	/**
	 * Set by refresh and cleared by onItemSelected; while it is set, a selection does not switch
	 * the view mode to profile.
	 */
	private boolean mRefreshInProgress = false;

	private MapOverlay mSessionsOverlay;
	/**
	 * Static, so the chosen agent survives fragment recreation and is shared by every instance.
	 */
	private static Agent mSelectedAgent = new Agent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mMapViewContainer = ((UserAgent)getActivity()).mMapViewContainer;

		/*
		 * MapView
		 */
		mMapView = (MapView)mMapViewContainer.findViewById(R.id.mapview);
		if (mMapView != null) {
			mMapView.setBuiltInZoomControls(true);
			setMapViewType();
			mMapController = mMapView.getController();
			// Start centre in microdegrees, since GeoPoint takes degrees times one million; the
			// zoom level comes from Settings.
			mMapController.animateTo(new GeoPoint(47594991, -122331182));
			mMapController.setZoom(Settings.getMapZoom(getActivity()));
		
			// MapOverlay
			List<Overlay> overlays = mMapView.getOverlays();
			// The container and its map view outlive this fragment view, so clearing first keeps a
			// recreated view from stacking a second overlay.
			overlays.clear();
			Drawable marker = getResources().getDrawable(R.drawable.mapped_profile_marker_blue);
			mSessionsOverlay = new MapOverlay(marker, this);
			overlays.add(mSessionsOverlay);
			Log.v(TAG, "<*-*-*-*-*-*-*> onCreateView: overlays.size()="+overlays.size());
		}

		/*
		 * Profile spinner
		 */
		mSpinner = (IcsSpinner)mMapViewContainer.findViewById(R.id.map_view_profile_spinner);
		mSpinner.setOnItemSelectedListener(this);

		refresh();
		setOnClickListeners();

		return mMapViewContainer;
	}

	private void setOnClickListeners() {
		ImageButton ib;
		ib = (ImageButton)mMapViewContainer.findViewById(R.id.session_view_on_group);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGroup(v);
			}
		});
		ib.setClickable(true);
		ib.setEnabled(true);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A view can have only one parent, so detaching the shared container here lets the next
		// onCreateView hand it back without an IllegalStateException.
		ViewGroup parentViewGroup = (ViewGroup) mMapViewContainer.getParent();
		if (parentViewGroup != null){
			parentViewGroup.removeView(mMapViewContainer);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/******************************************************************************/
	public boolean is(String tag) { return tag.equals(TAG); }

	/**
	 * Callbacks of UserAgent.Fragment that this map ignores.
	 */
	public void onTick(String s) {}
	public void onMemberChanged() {}
	public void onUserChanged(boolean b) {}
	public void onActionChanged(boolean b) {}

	/**
	 * Reloads the markers, then schedules a redraw two seconds later.
	 */
	public void onAgentChanged() {
		refresh();
		mMapView.postInvalidateDelayed(2000);
	}

	/**
	 * Reapplies map type and zoom from Settings without reloading the agents.
	 */
	public void onSettingsChanged() {
		setMapViewType();
		mMapController.setZoom(Settings.getMapZoom(getActivity()));
		mMapView.postInvalidateDelayed(2000);
	}

	private void setMapViewType() {
		switch (Settings.getMapViewType(getActivity())) {
		case VIEW_TYPE_NORMAL:
			mMapView.setSatellite(false);
			break;

		case VIEW_TYPE_SATELLITE:
			mMapView.setSatellite(true);
			break;

		default: 
			mMapView.setSatellite(false);
			break;
		}
	}
	
	public void toggleButton(ImageButton button, boolean on) {
		button.setBackgroundColor(on? getResources().getColor(R.color.app_green) : Color.BLACK);
	}

	/*******************************************************************************/
	private void onAddUser(View view, String target, int id, int agentId) {
		mMappedProfile.setVisibility(View.GONE);
		Log.v(TAG, "onAddUser("+target+", "+id+","+agentId+")");

		// A non-null return is an error message, shown as a toast; null switches the activity to
		// tab 0.
		String error = MqttWorker.requestAddUser(TAG, getActivity().getApplicationContext(), id, target, agentId);
		if (error != null) {
			Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_LONG).show();
		} else {
			((UserAgent)getActivity()).setTabIndex(0);
		}

	}

	/**
	 * Opens SmsView with the server, the own member id as initiator and the tapped member id.
	 */
	private void onSmsUser(View view, int memberId) {
		mMappedProfile.setVisibility(View.GONE);
		Intent intent = new Intent(getActivity(), SmsView.class);
		intent.putExtra("ARG_SERVER", Settings.server(getActivity()));
		intent.putExtra("ARG_INITIATOR_ID", Agent.Me.getMemberId());
		intent.putExtra("ARG_MEMBER_ID", memberId);
		startActivity(intent);
	}

	private void onClose(View view) {
		mMappedProfile.setVisibility(View.GONE);
	}

	public void onGroup(View view) {
		int viewMode = Settings.getMapViewMode(getActivity());
		// Flips between group and profile mode and repositions the map at once.
		Settings.setMapViewMode(getActivity(), viewMode == VIEW_MODE_GROUP? VIEW_MODE_PROFILE : VIEW_MODE_GROUP);
		refreshView();
	};

	/*
	 * Popup for a tapped profile
	 */
	public void onTapProfile(MapOverlay.Item item) {
		final String target = item.getTitle();
		// The snippet holds the member id as digits; parseInt throws NumberFormatException on
		// anything else.
		final int memberId = Integer.parseInt(item.getSnippet());
		final int agentId = item.mAgentId;

		// Hides any earlier popup before the field is pointed at the new one.
		if (mMappedProfile != null){
			mMappedProfile.setVisibility(View.GONE);
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated against the map view to get its layout params but not attached; addView below
		// attaches it.
		mMappedProfile = (LinearLayout)inflater.inflate(R.layout.mapped_profile, mMapView, false);

		TextView textView;
		textView = (TextView)mMappedProfile.findViewById(R.id.mapped_profile_name);
		textView.setText(item.getTitle());

		textView = (TextView)mMappedProfile.findViewById(R.id.mapped_agent_location_time);
		textView.setText(item.mLocationTime);

		// (-) add user
		ImageButton ib;
		ib = (ImageButton)mMappedProfile.findViewById(R.id.mapped_profile_on_add_user);
		ib.setOnClickListener(new View.OnClickListener() {
			private String mTarget;
			private int mMemberId;
			private int mAgentId;

			{
				// The instance initializer copies the captured finals into the listener's own
				// fields.
				mTarget = target;
				mMemberId = memberId;
				mAgentId = agentId;
			}

			@Override
			public void onClick(View v) {
				onAddUser(v, mTarget, mMemberId, mAgentId);
			}
		});
		// Adding is enabled only while the stored call state is OFF_HOOK. Otherwise the button is
		// disabled and darkened with a black multiply filter.
		boolean b = Settings.getCallState(getActivity()) == Agent.CallState.OFF_HOOK;
		ib.setClickable(b);
		ib.setEnabled(b);
		if (!b) {
			ib.setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
		}

		// (-) sms user
		ib = (ImageButton)mMappedProfile.findViewById(R.id.mapped_profile_on_sms_user);
		ib.setOnClickListener(new View.OnClickListener() {
			private int mMemberId;

			{
				mMemberId = memberId;
			}

			@Override
			public void onClick(View v) {
				onSmsUser(v, memberId);
			}
		});
		ib.setClickable(true);
		ib.setEnabled(true);

		ib = (ImageButton)mMappedProfile.findViewById(R.id.mapped_profile_on_close);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose(v);
			}
		});
		ib.setClickable(true);
		ib.setEnabled(true);

		// Anchored at the marker's point with BOTTOM_CENTER, so the popup sits just above it, with
		// 10 pixels of padding on each side.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		mMappedProfile.setLayoutParams(params);
		mMappedProfile.setPadding(10, 0, 10, 0);
		mMapView.addView(mMappedProfile);
		// Measures the map view with unspecified specs so the newly added popup gets a size before
		// it is made visible.
		mMapView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mMappedProfile.setVisibility(View.VISIBLE);
	}

	/*******************************************************************************/
	private void refresh() {
		Trace.v(TAG, "MapFragment.refresh()");
		mRefreshInProgress = true;

		// Fill the overlay with the mapped agents
		Cursor c = getActivity().managedQuery(Provider.Uris.AGENTS_MAPPED, AgentsTable.PROJECTION, null, null, null);

		// Spinner position of the previously selected agent, matched by id; it stays 0 when that
		// agent is no longer mapped.
		int selection = 0;
		int i = 0;
		// One Agent object is refilled from each row before being passed to the overlay.
		Agent agent = new Agent();
		mSessionsOverlay.clear();
		// managedQuery lets the activity manage the cursor, and the same cursor feeds both the
		// overlay here and the spinner below.
		while (c.moveToNext()) {
			agent.initFromCursor(getActivity(), c);
			if (mSelectedAgent.getId() == agent.getId()) {
				selection = i;
			}

			// Degrees to microdegrees, truncated toward zero; for example, latitude 47.5 becomes
			// 47500000.
			GeoPoint point = new GeoPoint((int)(agent.getLatitude()*1e6), (int)(agent.getLongitude()*1e6));
			mSessionsOverlay.add(point, agent);
			i++;
		}
		// Called once, after all rows are added.
		mSessionsOverlay.doPopulate();
		mMapView.postInvalidate();

		// Set up the profile association for the spinner
		String[] keys = {"member_name"};
		int[] ids = {android.R.id.text1};
		// Shows the member_name column of each row as the spinner text.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
							R.layout.sherlock_spinner_item,
							c,
							keys,
							ids);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);

		// Reselects the previous agent so a refresh does not change the spinner choice.
		mSpinner.setSelection(selection);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
		Log.v(TAG, "onItemSelected("+position+", "+id+")");
		// For a cursor adapter the item is the cursor moved to that row, so the selected agent is
		// read from it.
		Cursor c = (Cursor)parent.getItemAtPosition(position);
		mSelectedAgent.initFromCursor(getActivity(), c);
		// An unusable row returns before the flag is cleared or the map moves.
		if (!mSelectedAgent.ok()) {
			Log.v(TAG, "ERR: mselectedAgent.ok == false");
			return;
		}

		// Only a selection made outside refresh forces profile mode; the one made during refresh
		// keeps the stored mode.
		if (!mRefreshInProgress) {
			Settings.setMapViewMode(getActivity(), VIEW_MODE_PROFILE);
		}

		mRefreshInProgress = false;
		refreshView();
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {}

	private void refreshView() {
		int viewMode = Settings.getMapViewMode(getActivity());
		toggleButton((ImageButton)mMapViewContainer.findViewById(R.id.session_view_on_group),
				viewMode == VIEW_MODE_GROUP);

		// Group mode with at least two markers centres on them and zooms to their spans widened by
		// 1.5, so a latitude span of 20000 becomes 30000. Otherwise, including group mode with
		// fewer markers, the map centres on the selected agent.
		if (viewMode != VIEW_MODE_PROFILE && mSessionsOverlay.size() >= 2) {
			double fit = 1.5;
			mMapController.animateTo(mSessionsOverlay.getCentrePoint());
			mMapController.zoomToSpan((int)(mSessionsOverlay.getLatSpanE6()*fit), (int)(mSessionsOverlay.getLonSpanE6()*fit));

		} else if (mSelectedAgent != null && mSelectedAgent.ok()) {
			GeoPoint point = new GeoPoint((int)(mSelectedAgent.getLatitude()*1e6), (int)(mSelectedAgent.getLongitude()*1e6));
			mMapController.animateTo(point);
		}
	}
	
	/**
	 * Formats epoch milliseconds in the device's default time zone; for example, 0 gives
	 * 1970-01-01 00:00:00 when that zone is UTC.
	 */
	private String utcToLocalTime(long utc) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(utc);
	}

}
