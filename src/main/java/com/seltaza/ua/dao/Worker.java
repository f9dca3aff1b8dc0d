/*
 * Records each MQTT worker's state, start and stop times, and error text as rows through the
 * content provider. transition(STATE_READY) creates a worker by inserting its row and taking the
 * id from the returned URI. Later transitions update that row by id. Moving to STATE_RUNNING first
 * marks every row the running URI selects as STATE_STOPPED_NOT_OK, then stamps the start time. The
 * static helpers act on all running or all not-running rows at once: heartbeat stamps a time on
 * them, and the other two either stop or delete them.
 */
package com.seltaza.ua.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.seltaza.ua.Trace;
import com.seltaza.ua.provider.MqttWorkersTable;
import com.seltaza.ua.provider.Provider;

public class Worker
{
	static public final String TAG = "Worker";

	static public final int BAD_ID = -1;

	static public final int STATE_READY = 0;
	static public final int STATE_RUNNING = 1;
	static public final int STATE_STOPPED_OK = 2;
	static public final int STATE_STOPPED_NOT_OK = 3;

	public int mId;
	public String mError;
	public String mStartedTime;
	public String mStoppedTime;
	public int mState;


	public static Worker getWorker(Context context, int workerId)
	{
		String endPointUri = Provider.Uris.MQTT_WORKERS + "/" + workerId;

		Cursor cursor = context.getContentResolver().query(
			Uri.parse(endPointUri), MqttWorkersTable.PROJECTION,
			null, null, null);

		// If no row has that id, the returned Worker keeps BAD_ID and its ok() is false.
		Worker workerEndPoint = new Worker();
		workerEndPoint.initFromCursor(context, cursor);
		if (null != cursor)
			cursor.close();
		return workerEndPoint;
	}

	// stores the heartbeat time on running workers, only when ok
	public static void heartbeat(Context context, boolean ok)
	{
		// The time string is built and the outcome logged on every call; when ok is false, nothing
		// is written.
		String heartbeat = Trace.utcToLocalTimeString(System.currentTimeMillis());
		Log.v(TAG, "Worker.heartbeat." + (ok ? "Ok" : "Error"));
		if (ok)
		{
			ContentValues values = new ContentValues();
			values.put("heartbeat", heartbeat);
			context.getContentResolver().update(
				Uri.parse(Provider.Uris.MQTT_WORKERS_RUNNING.toString()),
				values, null, null);
		}
	}

	public static void deleteNotRunningWorkers(Context context)
	{
		Uri uri = Uri.parse(Provider.Uris.MQTT_WORKERS_NOT_RUNNING.toString());
		context.getContentResolver().delete(uri, null, null);
	}

	public static void transitionRunningWorkersToStoppedNotOk(Context context)
	{
		Log.v(TAG, "Worker.transitionRunningWorkersToStoppedNotOk");
		ContentValues values = new ContentValues();
		values.put("state", STATE_STOPPED_NOT_OK);
		context.getContentResolver().update(
			Uri.parse(Provider.Uris.MQTT_WORKERS_RUNNING.toString()),
			values, null, null);
	}


	//
	//instance
	//

	public Worker()
	{
		// A new Worker has BAD_ID, so ok() is false and update() does nothing until insert has set
		// mId.
		mId = BAD_ID;
		mError = "";
		mStartedTime = "";
		mStoppedTime = "";
		mState = STATE_READY ;
	}

	public void initFromCursor(Context context, Cursor c)
	{
		if ((c != null) && (c.getCount() >= 1))
		{
			if (c.isBeforeFirst())
				c.moveToFirst();
			mId = c.getInt(c.getColumnIndex("_id"));
			mError = c.getString(c.getColumnIndex("error"));
			mStartedTime = c.getString(c.getColumnIndex("started_time"));
			mStoppedTime = c.getString(c.getColumnIndex("stopped_time"));
			mState = c.getInt(c.getColumnIndex("state"));
		}
	}

	public boolean ok()
	{
		return ((mId != BAD_ID)
			&& (mError == null
				|| mError.equals(""))
			);
	}

	public void transition(Context context, int state)
	{
		mState = state;
		// mState is set before the switch, so insert and update store the new state. An unknown
		// state is stored only in the field.
		switch (mState)
		{
			case STATE_READY:
				insert(context);
				break;
			case STATE_RUNNING:
				// This runs before the worker's own update. If this row was already running, it is
				// first marked stopped, then set back to running with the new start time.
				transitionRunningWorkersToStoppedNotOk(context);
				mStartedTime = Trace.utcToLocalTimeString(System.currentTimeMillis());
				update(context);
				break;
			case STATE_STOPPED_OK:
				mStoppedTime = Trace.utcToLocalTimeString(System.currentTimeMillis());
				update(context);
				break;
			case STATE_STOPPED_NOT_OK:
				update(context);
				break;
			default:
				break;
		}
	}

	public void insert(Context context)
	{
		ContentValues values = new ContentValues();
		values.put("error", mError);
		values.put("started_time", mStartedTime);
		values.put("stopped_time", mStoppedTime);
		values.put("state", mState);

		Uri uri = context.getContentResolver().insert(Provider.Uris.MQTT_WORKERS, values);
		// The row id that the provider returns as the URI's last segment becomes mId.
		mId = Integer.parseInt(uri.getLastPathSegment());
		Log.v(TAG, "Worker.insert<" + mId + ">");
	}

	public void update(Context context)
	{
		Log.v(TAG, "Worker.update<" + mId + ">");
		// Without a row id there is no row to address, so the update is skipped and a log line is
		// written.
		if (mId == BAD_ID)
			Trace.v(TAG, "Error: BAD_ID. Update cancelled");
		else
		{
			ContentValues values = new ContentValues();
			values.put("error", mError);
			values.put("started_time", mStartedTime);
			values.put("stopped_time", mStoppedTime);
			values.put("state", mState);

			String uri = Provider.Uris.MQTT_WORKERS + "/" + mId;
			context.getContentResolver().update(Uri.parse(uri), values, null, null);
		}
	}

	public void delete(Context context)
	{
		Uri uri = Uri.parse(Provider.Uris.MQTT_WORKERS + "/" + mId);
		context.getContentResolver().delete(uri, null, null);
		// Resetting to BAD_ID makes ok() false and turns later update calls into no-ops.
		mId = BAD_ID;
	}

}
