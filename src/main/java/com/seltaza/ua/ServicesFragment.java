/*
 * Lists the services available to the current agent's teams as a draggable list of buttons and
 * starts the matching action when one is pressed. refresh queries the provider for the teams
 * string from Agent.Me and binds the rows through MyCursorAdapter, which picks each button's icon
 * by service type and attaches a MyOnClickListener holding that row's values. A press either asks
 * through YesNoDialog or acts at once: placing a call, with a PIN after a pause if one is set, or
 * opening SmsView for the team. Dropping a dragged row writes a new order for every row, through
 * Service.updateServiceOrder and the service_order preferences, then reloads the list.
 */
package com.seltaza.ua;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.dao.Service;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.provider.ServicesTable;

public class ServicesFragment 
	extends SherlockListFragment
	implements UserAgent.Fragment, DragListView.DropViewListener {
	
	public static final String TAG = "ServicesView";
	public static final String HEADER = "Services";
	
	private int server_count = 0;
	private Context mContext;
	private DragListView mListView;
	private Cursor mServicesCursor;
	/**
	 * Holds the listener of the last pressed button, so the dialog's yes callback acts on that
	 * row.
	 */
	private MyOnClickListener mOnClickListener;
	private SimpleCursorAdapter sca;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		return inflater.inflate(R.layout.services_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The cast fails unless the layout's list view is a DragListView; refresh sets the adapter
		// before super runs.
		mListView = (DragListView) getListView();
		refresh();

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
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public boolean is(String tag) {
		return tag.equals(TAG);
	}

	public void onTick(String tick) {}
	/**
	 * Only member changes reload the list; the other notifications are ignored.
	 */
	public void onMemberChanged() {refresh();}
	public void onUserChanged(boolean changed) {}
	public void onActionChanged(boolean changed) {}
	public void onAgentChanged() {}
	public void onSettingsChanged() {}
	
	
	private void refresh() {
		// Without a valid agent the list is left as it was.
		if (!Agent.Me.ok()){
			Log.v(TAG, "Error: bad agent");
		}else{
			String teams = Agent.Me.getTeams(getActivity());
			
			if (teams == null) {
				// No teams clears the fragment's adapter, while the query path sets the adapter on
				// mListView directly.
				setListAdapter(null);
			} else {
				// The old cursor is taken out of activity management and closed before a new
				// managed query replaces it.
				if (mServicesCursor != null) {
					getActivity().stopManagingCursor(mServicesCursor);
					mServicesCursor.close();
				}
				// The teams string is appended as the last path segment of the services URI.
				mServicesCursor = getActivity().managedQuery(Uri
						.parse(Provider.Uris.SERVICES_FOR_TEAMS + "/" + teams), ServicesTable.PROJECTION,
						null, null, null);
	
				String[] from = { "name" };
				int[] to = { R.id.service_button };
	
				sca = new MyCursorAdapter(getActivity(),
	
				R.layout.service_row, mServicesCursor, from, to);
	
				mListView.setAdapter(sca);
				mListView.setDropViewListener(this);
				
				sca.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void drop(int from, int to) {
		SharedPreferences service_setting_order = getActivity().getSharedPreferences("service_order", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = service_setting_order.edit();
		Cursor c = sca.getCursor();
		c.moveToPosition(from);
		// The dragged row's id is read first, because the loops below move the cursor.
		String serviceID = c.getString(c.getColumnIndexOrThrow("service_id"));
		Service service = new Service();
		service._id = Integer.parseInt(serviceID);
		service.service_order = to;
		
		// shift the services between the old and the new position by one
		if(to - from > 0){
			for(int i = to; i > from; i--){
				c.moveToPosition(i);
				updateServiceValue(c, i-1);
			}
		}else if(to - from < 0){
			for(int i = to; i < from; i++){
				c.moveToPosition(i);
				updateServiceValue(c, i+1);
			}
		}
		// the rows outside the drag keep the place they show
		for(int i = 0; i < c.getCount(); i++){
			// Rows outside the dragged range are rewritten with their shown position, so the
			// stored order matches the list.
			if(i < Math.min(from, to) || i > Math.max(from, to)){
				c.moveToPosition(i);
				updateServiceValue(c, i);
			}
		}
		// The dragged row is written last, after all the others.
		service.updateServiceOrder(mContext);
		editor.putString(serviceID, String.valueOf(to));
		editor.commit();
		
		
		refresh();
	}
	
	/**
	 * Writes one row's new order to the service record and to the service_order preferences keyed
	 * by service id; the cursor must already sit on that row, and its service_id has to parse as
	 * an int.
	 */
	private void updateServiceValue(Cursor c, int new_service_order){
		SharedPreferences service_setting_order = getActivity().getSharedPreferences("service_order", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = service_setting_order.edit();
		
		String serviceID = c.getString(c.getColumnIndexOrThrow("service_id"));
		Service service = new Service();
		service._id = Integer.parseInt(serviceID);
		service.service_order = new_service_order; 
		service.updateServiceOrder(mContext);
		editor.putString(serviceID, String.valueOf(new_service_order));
		editor.commit();
	}
	
	private class MyCursorAdapter extends SimpleCursorAdapter {

		public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		public void bindView(View view, Context ctxt, Cursor c) {
			
	        Button button = (Button) view.findViewById(R.id.service_button);
	        
	        int t = c.getInt(c.getColumnIndexOrThrow("type"));
	        // Other types leave the button's drawable untouched here.
	        switch(t) {
	            case Service.TYPE_PHONE_CALL:
	    	        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.siren_ic_72x72,  0, 0, 0);
	                break;
	            case Service.TYPE_SEND_MSG_TO_TEAM:
	    	        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.horn_ic_72x72,  0, 0, 0);
	                break;
	            case Service.TYPE_VOICE_MESSAGE:
	    	        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_ic_72x72, 0, 0, 0);
	                break;
	        }
	        // A fresh listener per bind captures this row's values, since list views are reused
	        // for other rows.
	        MyOnClickListener l = new MyOnClickListener();
	        l.mContext = ctxt;
	        l.mName = c.getString(c.getColumnIndexOrThrow("name"));
	        l.mType = c.getInt(c.getColumnIndexOrThrow("type"));
	        l.mUrl = c.getString(c.getColumnIndexOrThrow("url"));
	        l.mPin = c.getString(c.getColumnIndexOrThrow("pin"));
	        l.mTeamId = c.getInt(c.getColumnIndexOrThrow("team_id"));
	        button.setOnClickListener(l);

			// The superclass binds the name column into the button's text.
			super.bindView(view, ctxt, c);
		}
	}
	
	private class MyOnClickListener implements View.OnClickListener, YesNoDialog.Listener {
		public Context mContext;
		public String mName;
		public int mType;
		public String mUrl;
		public String mPin;
		public int mTeamId;
		
		public void onClick(View v) {
			mOnClickListener = this;
			
			// With prompting on, the action waits for the dialog's yes, which goes through
			// mOnClickListener.
			if (Settings.getPhoneCallPrompt(getActivity())) {
				YesNoDialog dialog = new YesNoDialog(3, "Initiate " + mName + "?", this);
				dialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
			} else {
				onClickConfirmed();
			}
		}
		
		public void onClickConfirmed() {
			switch(mType) {
				case Service.TYPE_PHONE_CALL:
				case Service.TYPE_VOICE_MESSAGE: {
					String s = "tel:" + mUrl;
					// A url of 5551234 with PIN 9876 dials tel:5551234,9876; the comma is the
					// pause PhoneStateReceiver cuts the number at.
					if (mPin != null && !mPin.equals("")) s += "," + mPin;
					Toast.makeText(mContext.getApplicationContext(), "Calling " + s, Toast.LENGTH_SHORT).show();
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(s));
					startActivity(callIntent);
					break;
				}
				case Service.TYPE_SEND_MSG_TO_TEAM: {
        			// The team id lets SmsView address the message to this row's team.
        			Intent callIntent = new Intent(mContext, SmsView.class);
        			callIntent.putExtra("ARG_TEAM_ID", mTeamId);
        			startActivity(callIntent);
					break;
				}
				default: {
					Toast.makeText(mContext.getApplicationContext(), "Error: bad service type: " + mType, Toast.LENGTH_SHORT).show();
					break;
				}	
			}
		}
		
		public void onYesNoDialogYes(int type) {
			Log.v(TAG, "onYesNoDialogYes");
			mOnClickListener.onClickConfirmed();
		}
		
		public void onYesNoDialogNo(int type) {
		}		
	}
	
	
	
}
