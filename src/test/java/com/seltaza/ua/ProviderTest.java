/*
 * Exercises the app's content provider through ContentResolver. It covers agent URIs for me,
 * mapped and not-me agents, and members joined with agents. It also covers services filtered by a
 * list of teams and sorted by service_order, users joined with agents with observer notification,
 * and worker and action rows selected by state or member. Each test inserts rows with values() and
 * reads one column back with rows(). That way one assertion compares the whole ordered result as a
 * single comma-joined string.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.seltaza.ua.dao.Service;
import com.seltaza.ua.provider.MembersTable;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.provider.UsersTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest
{
	private final ContentResolver mResolver = Host.app().getContentResolver();

	private static ContentValues values(Object... pairs)
	{
		// Arguments alternate key and value, and every value is stored as its string form. A null
		// value becomes "null", and an odd-length array throws ArrayIndexOutOfBoundsException.
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String)pairs[i], String.valueOf(pairs[i + 1]));
		return values;
	}

	/** The first column of each row, joined by commas. */
	private String rows(Uri uri, String column)
	{
		// Reads the named column, not the first one, using the provider's default projection.
		return rows(uri, null, column);
	}

	private String rows(Uri uri, String[] projection, String column)
	{
		// Null selection and sort order leave filtering and ordering to the URI's own handling in
		// the provider.
		Cursor c = mResolver.query(uri, projection, null, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(sb.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndexOrThrow(column)));
		c.close();
		return sb.toString();
	}

	private static Uri uri(Uri base, Object last)
	{
		// Appends one path segment. For example, AGENTS with 2 gives the AGENTS URI plus "/2", and
		// "1,2" becomes a single segment listing two teams.
		return Uri.parse(base + "/" + last);
	}

	@Test
	public void agentsAndMembersByTheirUris()
	{
		mResolver.insert(Provider.Uris.AGENTS, values("_id", 1, "is_me", 1, "member_id", 101, "connection", 3, "call_state", 0, "latitude", 0));
		mResolver.insert(Provider.Uris.AGENTS, values("_id", 2, "is_me", 0, "member_id", 103, "connection", 1, "call_state", 0, "latitude", 47));
		mResolver.insert(Provider.Uris.MEMBERS, values("_id", 101, "name", "Alice"));
		mResolver.insert(Provider.Uris.MEMBERS, values("_id", 103, "name", "Carol"));
		mResolver.insert(Provider.Uris.MEMBERS, values("_id", 104, "name", "Dan"));
		// Agent 1 is the only row with is_me 1. AGENTS_MAPPED returns only agent 2, the other
		// agent and the one at latitude 47.
		assertEquals("1", rows(Provider.Uris.AGENTS_ME, "_id"));
		assertEquals("2", rows(Provider.Uris.AGENTS_MAPPED, "_id"));
		// Members 103 and 104 are listed but member 101, which belongs to the is_me agent, is not.
		assertEquals("Carol,Dan", rows(Provider.Uris.MEMBERS_POSSIBLE_BPARTIES, MembersTable.PROJECTION_JOIN_WITH_AGENTS, "name"));
		// Update by id reports one changed row.
		assertEquals(1, mResolver.update(uri(Provider.Uris.AGENTS, 2), values("call_state", 2), null, null));
		assertEquals("2", rows(uri(Provider.Uris.AGENTS, 2), "call_state"));
		// Removes agent 2, leaving only agent 1.
		assertEquals(1, mResolver.delete(Provider.Uris.AGENTS_NOT_ME, null, null));
		assertEquals("1", rows(Provider.Uris.AGENTS, "_id"));
	}

	@Test
	public void servicesForTeamsInTheirOrder()
	{
		mResolver.insert(Provider.Uris.SERVICES, values("service_id", 11, "name", "A", "type", 1, "url", "5550101", "team_id", 1, "service_order", 1));
		mResolver.insert(Provider.Uris.SERVICES, values("service_id", 12, "name", "B", "type", 2, "url", "5550102", "team_id", 1, "service_order", 0));
		mResolver.insert(Provider.Uris.SERVICES, values("service_id", 21, "name", "C", "type", 1, "url", "5550201", "team_id", 2, "service_order", 2));
		// Team 1 comes back by service_order: B with 0 before A with 1.
		assertEquals("B,A", rows(uri(Provider.Uris.SERVICES_FOR_TEAMS, "1"), "name"));
		assertEquals("B,A,C", rows(uri(Provider.Uris.SERVICES_FOR_TEAMS, "1,2"), "name"));
		mResolver.update(uri(Provider.Uris.SERVICE_WITH_ORDER, 11), values("service_order", 5), null, null);
		// A's order becomes 5, which places it after C's 2, so the sort spans all listed teams
		// rather than grouping by team.
		assertEquals("B,C,A", rows(uri(Provider.Uris.SERVICES_FOR_TEAMS, "1,2"), "name"));
		assertEquals("C", rows(uri(Provider.Uris.SERVICES_WITH_URL, "5550201"), "name"));
		mResolver.insert(Provider.Uris.SERVICES, values("service_id", 22, "name", "D", "type", 1, "url", "+1 555-0202", "team_id", 2, "service_order", 3));
		// The lookup matches a url containing a plus sign, a space and a dash exactly as stored.
		assertEquals("D", Service.getServiceWithUrl(Host.app(), "+1 555-0202")._name);
	}

	@Test
	public void usersJoinTheirAgentsAndNotifyObservers()
	{
		final boolean[] changed = { false };
		// The flag is read right after insert, so the test needs the notification delivered before
		// insert returns.
		mResolver.registerContentObserver(Provider.Uris.USERS, true, new ContentObserver(null) {
			@Override public void onChange(boolean selfChange) { changed[0] = true; }
		});
		mResolver.insert(Provider.Uris.AGENTS, values("_id", 2, "is_me", 0, "connection", 3, "call_state", 2));
		mResolver.insert(Provider.Uris.USERS, values("service_instance_id", 7, "user_id", 5, "agent_id", 2, "member_id", 103, "name", "Carol", "final_state", 1));
		// User 6 points at agent 9, which was never inserted.
		mResolver.insert(Provider.Uris.USERS, values("service_instance_id", 8, "user_id", 6, "agent_id", 9, "member_id", 104, "name", "Dan", "final_state", -1));
		assertTrue(changed[0]);
		Cursor c = mResolver.query(Provider.Uris.USERS_JOIN_AGENTS, UsersTable.PROJECTION_JOIN_AGENTS, null, null, null);
		c.moveToFirst();
		assertEquals("Carol", c.getString(c.getColumnIndexOrThrow("name")));
		// The joined row carries agent 2's connection value 3.
		assertEquals(3, c.getInt(c.getColumnIndexOrThrow("connection")));
		c.close();
		assertEquals("Dan", rows(uri(Provider.Uris.USERS_WITH_USER_ID, 6), "name"));
		changed[0] = false;
		// Deletes every user whose service instance id is not 7. Only Dan's row (8) goes, leaving
		// Carol.
		assertEquals(1, mResolver.delete(uri(Provider.Uris.USERS_WITHOUT_SERVICE_INSTANCE_ID, 7), null, null));
		assertTrue(changed[0]);
		assertEquals("Carol", rows(Provider.Uris.USERS, "name"));
	}

	@Test
	public void workersByStateAndActionsByMember()
	{
		mResolver.insert(Provider.Uris.MQTT_WORKERS, values("state", 1));
		mResolver.insert(Provider.Uris.MQTT_WORKERS, values("state", 2));
		// Only the running worker (state 1) gets the heartbeat. The other keeps null, read back as
		// "null".
		mResolver.update(Provider.Uris.MQTT_WORKERS_RUNNING, values("heartbeat", "now"), null, null);
		assertEquals("now,null", rows(Provider.Uris.MQTT_WORKERS, "heartbeat"));
		// Removes the state-2 worker, leaving only the running one.
		mResolver.delete(Provider.Uris.MQTT_WORKERS_NOT_RUNNING, null, null);
		assertEquals("1", rows(Provider.Uris.MQTT_WORKERS, "state"));

		mResolver.insert(Provider.Uris.ACTIONS, values("action_id", 4, "member_id", 101, "final_state", -1));
		// A second row with the same action and member leaves a single row, holding the later
		// final_state 1.
		mResolver.insert(Provider.Uris.ACTIONS, values("action_id", 4, "member_id", 101, "final_state", 1));
		assertEquals("1", rows(uri(Provider.Uris.ACTIONS_WITH_MEMBER_ID, 101), "final_state"));
	}
}
