/*
 * Reads and writes event rows, each pairing a numeric event_id with a name, through the content
 * provider. It also keeps a static id-to-name cache for quick lookups. loadLookupCache has to fill
 * that cache before getName can return real names; until then getName logs that the cache is empty
 * and answers "Bad Event".
 */
package com.seltaza.ua.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.seltaza.ua.provider.EventsTable;
import com.seltaza.ua.provider.Provider;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Event
{
	static public final String TAG = "Event";

	static public final int FINISHED = 42;
	static public final int BAD_ID = -1;

	@Expose @SerializedName("0")
	public String _error;

	@Expose
	@SerializedName("1")
	public int _id;

	@Expose
	@SerializedName("2")
	public String _name;

	public Event()
	{
		_id = BAD_ID;
	}


	// lookup cache

	static final private Map<Integer, String> _lookup = new HashMap<>();

	/**
	 * Empties the cache, then refills it from every row of the events URI, keyed by event_id. It
	 * is synchronized together with getName, so a lookup never sees the map while it is half
	 * refilled.
	 */
	static public synchronized void loadLookupCache(Context context)
	{
		_lookup.clear();
		Cursor cursor = context.getContentResolver().query(
			Uri.parse(Provider.Uris.EVENTS.toString()),
			EventsTable.PROJECTION, null, null, null);
		Event event = new Event();
		while (cursor.moveToNext())
		{
			event.initFromCursor(context, cursor);
			int id = cursor.getInt(cursor.getColumnIndex("event_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			_lookup.put(id, name);
		}
		if (null != cursor)
			cursor.close();
	}

	static public synchronized String getName(int id)
	{
		if (_lookup.isEmpty())
			Log.v(TAG, "Error: Event._lookup empty");
		// An id that was not loaded, such as 7 when only 1 and 2 are cached, gives "Bad Event"
		// rather than null.
		return _lookup.containsKey(id) ?
			_lookup.get(id) :
			"Bad Event";
	}

//instance


	public boolean ok()
	{
		// A new Event starts with BAD_ID, so it counts as ok only after an id has been read from a
		// cursor or set, and only while the error text is empty.
		return (_id != Event.BAD_ID) &&
			((_error == null) || _error.equals(""));
	}

	public String toString()
	{
		String buf = "Event(" + _id + ", " + _name + ")";
		return buf;
	}

	public void initFromCursor(Context context, Cursor c)
	{
		if ((c == null) || (c.getCount() < 1))
		{
			_error = "Error: can't init service from empty cursor";
			Log.v(TAG, _error);
		}
		else
		{
			// The cursor is moved only when it still sits before the first row, so a caller that
			// is already looping over rows keeps its current position.
			if (c.isBeforeFirst())
				c.moveToFirst();
			_id = c.getInt(c.getColumnIndex("event_id"));
			_name = c.getString(c.getColumnIndex("name"));
		}
	}

	public boolean save(Context context)
	{
		ContentValues values = new ContentValues();
		values.put("event_id", _id);
		values.put("name", _name);
		Uri uri = context.getContentResolver().insert(Provider.Uris.EVENTS, values);
		// The provider returns the new row id as the URI's last segment.
		return Integer.parseInt(uri.getLastPathSegment()) != Event.BAD_ID;
	}
}
