/*
 * Lists the MQTT worker records, newest first, with each worker's start time, last heartbeat and a
 * tinted state icon. onCreate() applies the theme, enables the up button and calls refresh().
 * refresh() binds a managed query of the workers table to WorkersCursorAdapter, which fills every
 * row view itself in bindView(). onClear() deletes the workers that are not running, and the up
 * button closes the activity.
 */
package com.seltaza.ua;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.seltaza.ua.dao.Worker;
import com.seltaza.ua.provider.MqttWorkersTable;
import com.seltaza.ua.provider.Provider;

public class MqttWorkersActivity extends SherlockListActivity
{
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        Theme theme = new Theme(this);        
		// The theme must be set before super.onCreate() so that the content view is built with it.
		setTheme(theme.getResourceId());
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.mqtt_workers);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Mqtt Workers");

        refresh();		
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// result starts as true, so the home case reports the item as handled without assigning
		// it.
		boolean result = true;
		switch (item.getItemId()) 
		{		
			 case android.R.id.home: 				 
			 		finish();
					break;						
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	private void refresh()
	{
		// Sorting by "_id DESC" puts the most recently inserted worker first. managedQuery ties
		// the cursor to this activity's lifecycle.
		mCursor = managedQuery(Provider.Uris.MQTT_WORKERS, MqttWorkersTable.PROJECTION, null, null , "_id DESC");
		
		// The from and to arrays are empty because bindView() sets the title, text and icon
		// directly.
		SimpleCursorAdapter adapter = new WorkersCursorAdapter(this, R.layout.mqtt_worker_row, mCursor, new String[] {}, new int[] {});
		
		setListAdapter(adapter);
	}
	
	/**
	 * Takes a View so it can serve as a click handler. The deletion goes through Worker with this
	 * activity as context.
	 */
	public void onClear(View v)
	{
		Worker.deleteNotRunningWorkers(this);
	}
	
	private class WorkersCursorAdapter extends SimpleCursorAdapter
	{
		public WorkersCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
		{
			super(context, layout, c, from, to);
		}
	
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id")); 			
			@SuppressWarnings("unused")
			String error = cursor.getString(cursor.getColumnIndexOrThrow("error"));			
			int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
			String started = cursor.getString(cursor.getColumnIndexOrThrow("started_time"));
			String heartbeat = cursor.getString(cursor.getColumnIndexOrThrow("heartbeat"));
			@SuppressWarnings("unused")
			String stopped = cursor.getString(cursor.getColumnIndexOrThrow("stopped_time"));			
			TextView titleTv = (TextView) view.findViewById(R.id.mqtt_worker_title);
			// The title shows the row's _id, for example "Worker 12".
			titleTv.setText("Worker " + id);
	
			TextView textTv = (TextView) view.findViewById(R.id.mqtt_worker_text);
			String text = "";
			// The text is two lines: the start time, then the last heartbeat, both exactly as
			// stored.
			text += "Started:    " + started;
			text += "\nHeartbeat:  " + heartbeat;
			textTv.setText(text);
						
					
			ImageView icon = (ImageView) view.findViewById(R.id.mqtt_worker_state_icon);
	
	        // READY shows pending in green, RUNNING good in green, STOPPED_OK good in grey. Any other value
	        // shows bad in red. Every case ends in break, so the place of default does not matter.
	        switch (state) 
	        {
            	case Worker.STATE_READY:             
		        {
		        	icon.setImageResource(R.drawable.holo_dark_result_pending);
		        	int myColor = MqttWorkersActivity.this.getResources().getColor(R.color.app_green);
		        	// MULTIPLY tints the white parts of the drawable with the chosen colour and
		        	// keeps transparent areas clear.
		        	icon.setColorFilter(myColor, PorterDuff.Mode.MULTIPLY);
		            break;
		        }            
	
		        case Worker.STATE_RUNNING:             
		        {
		        	icon.setImageResource(R.drawable.holo_dark_result_good);
		        	int myColor = MqttWorkersActivity.this.getResources().getColor(R.color.app_green);
		        	icon.setColorFilter(myColor, PorterDuff.Mode.MULTIPLY);
		            break;
		        } 
	
	        	default:	        		
		        {
		        	icon.setImageResource(R.drawable.holo_dark_result_bad);
		        	int myColor = MqttWorkersActivity.this.getResources().getColor(R.color.app_red);
		        	icon.setColorFilter(myColor, PorterDuff.Mode.MULTIPLY);
		            break;
		        }  
		        
	        	case Worker.STATE_STOPPED_OK:
		        {
		        	icon.setImageResource(R.drawable.holo_dark_result_good);
		        	int myColor = MqttWorkersActivity.this.getResources().getColor(R.color.grey05);
		        	icon.setColorFilter(myColor, PorterDuff.Mode.MULTIPLY);
		            break;
		        } 
	        }
			
			// With empty mappings, the superclass binds no further views.
			super.bindView(view, context, cursor);		
		}
	}
	
}
