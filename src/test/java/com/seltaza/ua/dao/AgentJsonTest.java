/*
 * Parses the server's agent JSON with Gson and inserts it as this agent, then reads back the
 * provider tables and settings it fills. A stored service order is set first, so the test also
 * checks that stored positions come before the server's own order.
 */
package com.seltaza.ua.dao;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.seltaza.ua.Settings;
import com.seltaza.ua.provider.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentJsonTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Joins the column's value from every row with commas, in the order the query returns them,
	 * and gives "" when there are no rows.
	 */
	private String rows(Uri uri, String column)
	{
		Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(sb.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndexOrThrow(column)));
		c.close();
		return sb.toString();
	}

	@Test
	public void theServersJsonFillsTheTablesWithStoredServiceOrderFirst()
	{
		// Going by the assertions, key "1" is the agent id 5, "8" the data version 3, "9" the
		// heartbeat interval 60, "14" the agent's members, "15" the teams with their member ids,
		// "16" the members, "17" the services and "18" the event names.
		String json = "{\"1\":5,\"2\":\"agent5\",\"3\":\"555\",\"8\":3,\"9\":60,\"10\":101,\"11\":\"Alice\",\"14\":[101,102],"
			+ "\"15\":[{\"1\":1,\"2\":\"Security\",\"3\":1,\"4\":[101,103]}],"
			+ "\"16\":[{\"1\":101,\"2\":\"Alice\"},{\"1\":102,\"2\":\"Bob\"},{\"1\":103,\"2\":\"Carol\"}],"
			+ "\"17\":[{\"1\":11,\"2\":\"A\",\"3\":1,\"4\":\"1\",\"5\":\"\",\"6\":1},{\"1\":12,\"2\":\"B\",\"3\":2,\"4\":\"2\",\"5\":\"\",\"6\":1},"
			+ "{\"1\":13,\"2\":\"C\",\"3\":3,\"4\":\"3\",\"5\":\"\",\"6\":1}],"
			+ "\"18\":[{\"1\":2,\"2\":\"Disconnected\"}]}";
		// Stores position 0 for service 13, named "C", so it leads team 1's services, and the
		// others follow in server order: "C,A,B".
		mContext.getSharedPreferences("service_order", Context.MODE_PRIVATE).edit().putString("13", "0").commit();
		// Only fields marked @Expose are read, so the JSON keys map to annotated fields alone.
		Agent agent = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, Agent.class);
		// Without this the agent is not stored as this one; AGENTS_ME returns id 5 below.
		agent.setIsMe(true);
		agent.insert(mContext);

		assertEquals("C,A,B", rows(Uri.parse(Provider.Uris.SERVICES_FOR_TEAMS + "/1"), "name"));
		assertEquals("Alice,Bob,Carol", rows(Provider.Uris.MEMBERS, "name"));
		assertEquals("Alice,Bob", rows(Provider.Uris.AGENT_MEMBERS, "name"));
		// Member 103 belongs only to team 1, going by its member list [101,103].
		assertEquals("1", rows(Uri.parse(Provider.Uris.TEAM_MEMBERS_WITH_MEMBER_ID + "/103"), "team_id"));
		// Of the agent's members 101 and 102, only 101, which also appears under key "10", is
		// active.
		assertEquals("1,0", rows(Provider.Uris.AGENT_MEMBERS, "active"));
		assertEquals("Disconnected", Event.getName(2));
		assertEquals(60, Settings.getHeartbeatInterval(mContext));
		assertEquals(3, Settings.getDataVersion(mContext));
		assertEquals("5", rows(Provider.Uris.AGENTS_ME, "_id"));
	}
}
