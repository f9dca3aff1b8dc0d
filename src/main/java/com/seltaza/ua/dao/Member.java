/*
 * Holds a member's id and name and inserts them as one row through the content provider, writing
 * the id directly into the "_id" column.
 */
package com.seltaza.ua.dao;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.seltaza.ua.provider.Provider;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Member
{
	static public final int BAD_ID = -1;

	@Expose @SerializedName("0")
	public String _error;

	@Expose
	@SerializedName("1")
	public int _id;

	@Expose
	@SerializedName("2")
	public String _name;


	public boolean ok()
	{
		// Only the error text decides the result, so a member whose id was never set still counts
		// as ok.
		return (_error == null) || _error.equals("");
	}


	public String toString()
	{
		String buf = _id + ". " + _name;
		return buf;
	}

	public boolean save(Context context)
	{
		ContentValues values = new ContentValues();
		values.put("_id", _id);
		values.put("name", _name);
		Uri uri = context.getContentResolver().insert(Provider.Uris.MEMBERS, values);
		return Integer.parseInt(uri.getLastPathSegment()) != Member.BAD_ID;
	}
}
