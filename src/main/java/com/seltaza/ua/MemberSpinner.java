/*
 * Provides an action-bar spinner of agent members and reports a change of member to the hosting
 * activity. onCreateActionView() inflates the view and calls refresh(). refresh() queries the
 * members, binds their names and preselects the current member. A user selection goes through
 * onItemSelected() to onMemberSelected(), which calls the activity only when the id differs from
 * the current member.
 */
package com.seltaza.ua;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.ActionProvider;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.provider.AgentMembersTable;
import com.seltaza.ua.provider.Provider;

public class MemberSpinner extends ActionProvider implements IcsAdapterView.OnItemSelectedListener
{
	public static final String TAG = "MemberSpinner";
	
	private final Context mContext;
	private IcsSpinner mSpinner;
	
	public MemberSpinner(Context context) {
		super(context);
		mContext = context;
	}
 
	public void close() {
	}
 
	@Override
	public View onCreateActionView()
	{
		Trace.v(TAG,"mProfilesAdapter.onCreateActionView()");	
		// Inflate the action view to be shown on the action bar.
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View view = layoutInflater.inflate(R.layout.member_spinner, null);
		 		
		// mSpinner is assigned only here, so refresh() needs this method to have run first.
		mSpinner = (IcsSpinner) view.findViewById(R.id.member_spinner);
 
		refresh();
		
		return view;
	}
 
	public void refresh()
	{
		Trace.v(TAG, "refresh()");
		
		// The context must be the UserAgent activity, because both the themed context and the
		// query come from it.
		Context themedContext = ((UserAgent)mContext).getSupportActionBar().getThemedContext();
		
		Cursor cursor = ((UserAgent)mContext).managedQuery(Provider.Uris.AGENT_MEMBERS, AgentMembersTable.PROJECTION, null, null, null);
		
		Trace.v("MemberSpinner","MemberSpinner::refresh(): numrows: " + cursor.getCount());
		
		String[] from = {"name"};
		int[] to = {android.R.id.text1};
		
		SimpleCursorAdapter adapter = null;
		// The only column shown is "name", placed in text1. Each spinner item is the cursor moved
		// to that row, which is how the code below reads "_id".
		adapter = new SimpleCursorAdapter(themedContext, R.layout.sherlock_spinner_item, cursor, from, to);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		
		mSpinner.setAdapter(adapter);
		
		// The selection is made only when rows exist. A member that is not found falls back to the
		// first row.
		if(mSpinner.getCount() > 0) mSpinner.setSelection(getIndexOfActiveMember());
		mSpinner.setOnItemSelectedListener(this);
		
		adapter.notifyDataSetChanged();
	}
 
	// Position of the current member in the spinner, or 0 if not found
	private int getIndexOfActiveMember()
	{
		int i = 0;
		
		// For example, with row ids 4, 7 and 9 and the current member 7, this returns 1. When
		// Agent.Me is not ok, nothing matches and the result is 0.
		for(i = 0; i < mSpinner.getCount(); i++)
		{
			Cursor cursor = (Cursor)mSpinner.getItemAtPosition(i);
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			if(Agent.Me.ok())
			{
				if(id == Agent.Me.getMemberId())
				{
					return i;
				}
			}
		}
		
		return 0;
	}
	
	private void onMemberSelected()
	{
		int position = mSpinner.getSelectedItemPosition();
		// -1 means no row is selected.
		if(position == -1) 
		{
			Trace.v(TAG, "Error: Bad Member");
			return;
		}
		
		Cursor cursor = (Cursor)mSpinner.getItemAtPosition(position);
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));	
		
		// Selecting the member who is already current, such as the preselection from refresh(),
		// does not call the activity.
		if(Agent.Me.getMemberId() != id)
		{
			((UserAgent)mContext).onMemberChanged(id, name);
		}					
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position,
			long id) {
		Trace.v(TAG, "onItemSelected(" + position + ")");
		onMemberSelected();
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
	}
}
