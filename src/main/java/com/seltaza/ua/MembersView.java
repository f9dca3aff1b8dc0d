/*
 * Shows a dialog-styled list of members that can be picked and returns the pick to the calling
 * activity. onCreate() applies the theme and calls refresh(), which loads members joined with
 * agent data when Agent.Me is ok. MembersCursorAdapter draws each row's name, agent details and
 * connection icon. A tap reads the row's id, name and agent id, returns them as RESULT_OK extras
 * and closes the activity.
 */
package com.seltaza.ua;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.provider.MembersTable;
import com.seltaza.ua.provider.Provider;

public class MembersView extends ListActivity 
{
	private static final String TAG = "MembersList"; 
	
    private boolean mThemeIsLight = true;
    
	private Cursor mCursor;

	/**
	 * The selection fields are filled from the tapped row just before they are sent back.
	 */
	private int mSelectedId = 0;
	private String mSelectedName;
	private int mSelectedAgentId = Agent.BAD_AGENT_ID;
	
	public static final String ARG_PROFILE_ID = "ArgProfileId";
	
    @Override    
    public void onCreate(Bundle savedInstanceState) 
    {    	
    	Theme theme = new Theme(this);
        mThemeIsLight = theme.isLight();
    	// The theme is set before super.onCreate() so that the views built afterwards use it.
    	setTheme(theme.getDialogResourceId()); 
    	super.onCreate(savedInstanceState);
    	// When the intent has no profile id, the value is -1. refresh() only logs this id.
    	int profileId = getIntent().getIntExtra(ARG_PROFILE_ID,-1);
    	
    	setContentView(R.layout.members_view);
    	refresh(profileId);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result;
		switch (item.getItemId()) 			
		{
			case android.R.id.home:
				finish();
				result = true;
				break;			
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

    @Override
    protected void onDestroy() 
    { 
    	// mCursor stays null when refresh() skipped the query.
    	if(mCursor != null) mCursor.close();
    	super.onDestroy(); 
    }
    
   	
	private void refresh(int ProfileId)
	{
		Log.v(TAG,"refresh(): " + ProfileId);
		// When Agent.Me is not ok, no adapter is set and the list stays empty.
		if(Agent.Me.ok())
		{		
			mCursor = managedQuery(Uri.parse(Provider.Uris.MEMBERS_POSSIBLE_BPARTIES.toString()), MembersTable.PROJECTION_JOIN_WITH_AGENTS, null, null, null);			
			// The from and to arrays are empty because bindView() fills every view itself.
			SimpleCursorAdapter adapter = new MembersCursorAdapter(this, R.layout.member_row, mCursor, new String[] {}, new int[] {});
			setListAdapter(adapter);
		}		
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);
         
        Cursor cursor = mCursor;
        
        // The cursor is moved to the tapped row before its columns are read.
        cursor.moveToPosition(position);        
        
        mSelectedId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        mSelectedName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        mSelectedAgentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id"));  
        
        // An agent id of zero or less becomes BAD_AGENT_ID, the value used for "no agent".
        if(mSelectedAgentId <= 0) mSelectedAgentId = Agent.BAD_AGENT_ID;
        
        {
	        Intent intent = new Intent();	 
	        intent.putExtra("_id", mSelectedId);
			intent.putExtra("name", mSelectedName);			
			intent.putExtra("agent_id", mSelectedAgentId);  

			// The caller receives the extras "_id", "name" and "agent_id" with RESULT_OK.
			setResult(RESULT_OK, intent);   

	        finish();        
        }        
    }

	private class MembersCursorAdapter extends SimpleCursorAdapter
	{
	
		public MembersCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) 
		{
			super(context, layout, c, from, to);
		}
	
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			int agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id"));		
			String agent = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
			int callState = cursor.getInt(cursor.getColumnIndexOrThrow("call_state"));
			// The "connection" column holds a Connection ordinal. A value outside the enum's range
			// throws.
			Connection connectionState = Connection.values()[cursor.getInt(cursor.getColumnIndexOrThrow("connection"))];
			
			TextView nameTv = (TextView) view.findViewById(R.id.member_row_name);
			nameTv.setText(name);	
			
			TextView detailsTv = (TextView) view.findViewById(R.id.member_row_details);
			// Rows are reused, so the details text is cleared before it is set only for a
			// non-empty uri.
			detailsTv.setText("");
			
			if((agent != null) && (!agent.equals("")))
			{
				detailsTv.setText("On agent " + agent);				
			}
			
			ImageView agentStateIcon = (ImageView) view.findViewById(R.id.member_row_agent_icon);
			
			switch(connectionState)
			{
				case NULL:
				{
					// Resource id 0 clears the icon for the NULL state.
					agentStateIcon.setImageResource(0);
					break;
				}
				case AGENT_ONLINE:
				{
					agentStateIcon.setImageResource(R.drawable.agent_online);
					break;
				}
				
				case AGENT_OFFLINE: //Everything else
				default:
				{
					agentStateIcon.setImageResource(R.drawable.agent_offline);
					break;
				}				
			}
	
			// With empty mappings, the superclass binds no further views.
			super.bindView(view, context, cursor);
		}
	}
}
