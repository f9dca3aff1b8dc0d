/*
 * Models a service row: a name, a type (one of the TYPE_ constants), a url, a pin, a team id and a
 * display order. getServiceWithUrl looks a service up by url and fills it through initFromCursor.
 * save inserts a row at the order passed in. updateServiceOrder rewrites only the order of an
 * existing row, using the service_order field.
 */
package com.seltaza.ua.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.provider.ServicesTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Service
{

	static public final String TAG = "Service";

	static public final int TYPE_PHONE_CALL = 1;
	static public final int TYPE_SEND_MSG_TO_TEAM = 2;
	static public final int TYPE_VOICE_MESSAGE = 3;

	static public final int BAD_ID = -1;

	@Expose @SerializedName("0")
	public String _error;

	@Expose @SerializedName("1")
	public int _id;

	@Expose @SerializedName("2")
	public String _name;

	@Expose @SerializedName("3")
	public int _type;

	@Expose @SerializedName("4")
	public String _url;

	@Expose @SerializedName("5")
	public String _pin;

	@Expose @SerializedName("6")
	public int _teamId;

	@Expose @SerializedName("7")
	public int service_order;

	static public Service getServiceWithUrl(Context context, String url)
	{
		Service service = new Service();
		// Set in advance so that a null url, or a url with no matching row, returns a Service
		// whose ok() is false.
		service._id = BAD_ID;
		service._url = url;
		if (service._url != null)
		{
			// The url is appended, encoded, as the last path segment of the query URI.
			String uri = Provider.Uris.SERVICES_WITH_URL + "/" + Uri.encode(service._url);
			Cursor cursor = context.getContentResolver().query(
				Uri.parse(uri),
				ServicesTable.PROJECTION, null, null, null);
			service.initFromCursor(context, cursor);
			if (null != cursor)
				cursor.close();
		}
		return service;
	}


	public boolean ok()
	{
		return (_id != Service.BAD_ID) &&
			((_error == null) || _error.equals(""));
	}

	public String toString()
	{
		String buf = "Service" +
			"(" + _id +
			", " + _name +
			", " + _type +
			")";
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
			if (c.isBeforeFirst())
				c.moveToFirst();
			// service_order is not read here, so after a lookup it keeps its default value of 0.
			_id = c.getInt(c.getColumnIndex("_id"));
			_name = c.getString(c.getColumnIndex("name"));
			_type = c.getInt(c.getColumnIndex("type"));
			_url = c.getString(c.getColumnIndex("url"));
			_pin = c.getString(c.getColumnIndex("pin"));
			_teamId = c.getInt(c.getColumnIndex("team_id"));
		}
	}

	/**
	 * The order argument is stored, not the service_order field. The call succeeds when the last
	 * segment of the returned URI is not -1.
	 */
	public boolean save(Context context,int order)
	{
		ContentValues values = new ContentValues();
		values.put("service_id", _id);
		values.put("name", _name);
		values.put("type", _type);
		values.put("url", _url);
		values.put("pin", _pin);
		values.put("team_id", _teamId);
		values.put("service_order", order);

		Uri uri = context.getContentResolver().insert(Provider.Uris.SERVICES, values);
		return Integer.parseInt(uri.getLastPathSegment()) != Service.BAD_ID;
	}
	/**
	 * Sends only service_id and service_order to the SERVICE_WITH_ORDER URI with _id appended, for
	 * example ".../5" for service 5. The number of rows changed is not checked.
	 */
	public void updateServiceOrder(Context context)
	{
		ContentValues values = new ContentValues();
		values.put("service_id", _id);
		values.put("service_order", service_order);
		Log.v(TAG, "Service_order : " + service_order + " service_id " + _id);
		//update service_order column with service_id is _id
		Uri uri = Uri.parse(Provider.Uris.SERVICE_WITH_ORDER + "/" + _id);
		context.getContentResolver().update(uri, values, null, null);
	}

}
