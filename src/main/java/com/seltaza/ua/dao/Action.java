package com.seltaza.ua.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.seltaza.ua.provider.Provider;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "action")
public class Action {

	@Element
	public int    _id;
	@Element
	public boolean _sticky;
	@Element(required = false)
	public String _error;
	@Element
	public int    _memberId;
	@Element(required = false)
	public String _target = "";
	@Element
	public int    _finalState;
	@Element
	public String _event;
	@Element(required = false)
	public String _details = "";

	/**
	 * Get the number of actions known to us.
	 */
	public static int getNumActions(Context context) {
		String[] columns = {"_id"};
		Cursor c = context.getContentResolver().query(Provider.Uris.ACTIONS, columns, null, null, null);
		// The cursor is closed even though the count is returned from inside the try.
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	public static final int FINAL_STATE_NONE         = -1;
	public static final int FINAL_STATE_FAILED       = 0;
	public static final int FINAL_STATE_OK           = 1;
	public static final int FINAL_STATE_ACKNOWLEDGED = 2;
	public static final int FINAL_STATE_IGNORED      = 3;

	/**
	 * Return true if this action has succeeded, false otherwise.
	 */
	public boolean ok() {
		// A null or empty error both count as success.
		return ((_error == null) || (_error.equals("") == true));
	}

	/**
	 * Return true if this is a sticky action, false otherwise.
	 */
	public boolean sticky() {
		return _sticky;
	}

	/**
	 * Return true if this action is finished, false otherwise.
	 */
	public boolean finished() {
		// Any recorded outcome, including FAILED or IGNORED, counts as finished; only NONE means
		// still pending.
		return (_finalState != FINAL_STATE_NONE);
	}

	@Override
	public String toString() {
		String description = "Action " + _id + "\n";
		// Targets shorter than two characters, including the empty default, are left out of the
		// description.
		if (_target.length() > 1) {
			description += _target + ": ";
		}
		description += _event + " " + _details;
		return description;
	}

	// -------------------------------------------------------
	// Database management
	// -------------------------------------------------------
	/**
	 * Store this action through the content provider.
	 * @return True if it was stored successfully, false otherwise.
	 */
	public boolean save(Context context) {
		// Saving always inserts a new row; there is no update path.
		return insert(context);
	}

	/**
	 * Inserts this action into the database.
	 * @return True if it went through, false otherwise.
	 */
	public boolean insert(Context context) {
		ContentValues values = new ContentValues();
		values.put("action_id", _id);
		values.put("error", _error);
		values.put("member_id", _memberId);
		values.put("target", _target);
		values.put("final_state", _finalState);
		values.put("event", _event);
		values.put("details", _details);
		Uri uri = context.getContentResolver().insert(Provider.Uris.ACTIONS, values);
		// Success means the provider returned a URI whose last segment is a row number other than
		// -1; a non-numeric segment makes parseInt throw.
		return (Integer.parseInt(uri.getLastPathSegment()) != Provider.BAD_ROW_ID);
	}
}
