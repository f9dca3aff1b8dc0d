/*
 * Saves a team row, then one team-member row for each id in mMembers.
 */
package com.seltaza.ua.dao;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.seltaza.ua.provider.Provider;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Team
{
	@Expose @SerializedName("0")
	public String mError;

	@Expose @SerializedName("1")
	public int mId;

	@Expose @SerializedName("2")
	public String mName;

	@Expose @SerializedName("3")
	public int mOrgId;

	@Expose @SerializedName("4")
	public List<Integer> mMembers;


	public boolean ok()
	{
		return (mError == null) || mError.equals("");
	}

	public String toString()
	{
		String buf = mId +
			". " + mName;
		return buf;
	}

	public boolean save(Context context)
	{
		ContentValues values = new ContentValues();
		// The team id goes directly into the "_id" column instead of being assigned by the
		// database.
		values.put("_id", mId);
		values.put("name", mName);
		Uri uri = context.getContentResolver().insert(Provider.Uris.TEAMS, values);
		// The result reflects only the team insert. The member rows are inserted afterwards
		// whatever this result is, and their own outcomes are not checked.
		boolean ok = Integer.parseInt(uri.getLastPathSegment()) != Provider.BAD_ROW_ID;

		for(int memberId : mMembers)
		{
			values = new ContentValues();
			values.put("team_id", mId);
			values.put("member_id", memberId);
			context.getContentResolver().insert(Provider.Uris.TEAM_MEMBERS, values);
		}

		return ok;
	}
}
