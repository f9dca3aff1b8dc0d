/*
 * Builds the call tab in code: the call's service name and URL from the fragment arguments, an Add
 * user button that opens MembersView for a result, and a list of users joined with their agents,
 * read through the content provider. A member returned from MembersView goes to
 * MqttWorker.requestAddUser, and tapping a listed user sends its user id to requestReleaseUser.
 * The list is queried again whenever the activity calls onUserChanged; the other
 * UserAgent.Fragment callbacks do nothing.
 */
package com.seltaza.ua;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.provider.UsersTable;
import com.seltaza.ua.service.MqttWorker;

/**
 * The "Call" tab: the service of the call and the users on it. A member picked in MembersView is
 * added to the call, and tapping a user releases it.
 */
public class CallFragment extends SherlockListFragment implements UserAgent.Fragment
{
	public static final String TAG = "CallFragment";
	/**
	 * Request code that ties the result in onActivityResult to the MembersView started by the Add
	 * user button.
	 */
	private static final int ACTIVITY_MEMBERS = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Activity activity = getActivity();
		Bundle args = getArguments();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView service = new TextView(activity);
		// With no arguments the text is empty; otherwise the name and URL each default to an empty
		// string and show as two lines joined by a newline.
		service.setText(args == null ? "" : args.getString(UserAgent.ARG_SERVICE_NAME, "") + "\n" + args.getString(UserAgent.ARG_SERVICE_URL, ""));
		layout.addView(service);
		Button add = new Button(activity);
		add.setText("Add user");
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), MembersView.class), ACTIVITY_MEMBERS);
			}
		});
		layout.addView(add);
		ListView list = new ListView(activity);
		// The list needs the id android.R.id.list so that the list fragment uses it as its own
		// list and setListAdapter fills it.
		list.setId(android.R.id.list);
		layout.addView(list);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The list is filled only once the activity exists, because refresh queries through
		// getActivity().
		refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == ACTIVITY_MEMBERS && resultCode == Activity.RESULT_OK)
		{
			// The picked row's _id, name and agent_id extras go to the worker, and a missing
			// agent_id becomes Agent.BAD_AGENT_ID; a non-null return is an error message, shown as
			// a long toast.
			String error = MqttWorker.requestAddUser(TAG, getActivity(), intent.getIntExtra("_id", -1),
					intent.getStringExtra("name"), intent.getIntExtra("agent_id", Agent.BAD_AGENT_ID));
			if (error != null)
				Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The adapter's item is its cursor moved to the tapped row, so the user id is read from
		// that row.
		Cursor c = (Cursor)l.getItemAtPosition(position);
		MqttWorker.requestReleaseUser(TAG, getActivity(), c.getInt(c.getColumnIndexOrThrow(UsersTable.Cols.USER_ID)));
	}

	private void refresh()
	{
		// managedQuery ties the cursor's life to the activity; each refresh replaces the adapter
		// with one on a fresh cursor, showing each user's name and event as the two lines of a
		// row.
		Cursor c = getActivity().managedQuery(Provider.Uris.USERS_JOIN_AGENTS, UsersTable.PROJECTION_JOIN_AGENTS, null, null, null);
		setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, c,
				new String[] { UsersTable.Cols.NAME, UsersTable.Cols.EVENT }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	/**
	 * Lets the activity find this fragment by comparing a tag with TAG.
	 */
	public boolean is(String tag) { return tag.equals(TAG); }
	public void onUserChanged(boolean restart) { refresh(); }
	public void onActionChanged(boolean restart) {}
	public void onAgentChanged() {}
	public void onTick(String strTime) {}
	public void onSettingsChanged() {}
	public void onMemberChanged() {}
}
