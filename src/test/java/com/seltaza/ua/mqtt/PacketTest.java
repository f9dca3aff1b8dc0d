/*
 * Checks Packet's parsing and building of tilde-separated messages of the form type~token~fields.
 * Parsing takes the destination from the topic, reads fields by index and records an error on bad
 * input, which ok() then reports. Building gives the topic for each destination, pads unset fields
 * with empty strings and, for a reply, copies the request's token and type.
 */
package com.seltaza.ua.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketTest
{
	@Test
	public void parsesTypeTokenAndFields()
	{
		// The first two numbers are the type and the token, and the fields count from 0 after
		// them, so 4 is field 0 and "ok" is field 1.
		Packet packet = new Packet("agents/5", "2~7~4~ok~{\"1\":5}");
		assertEquals(Packet.Destination.AGENT, packet._destination);
		assertEquals(2, packet._type);
		assertEquals(7, packet.getToken());
		assertEquals(4, packet.getInt(0));
		assertEquals("ok", packet.getString(1));
		assertEquals("{\"1\":5}", packet.getString(2));
		assertTrue(packet.ok());

		// Empty fields are not fields; ok() is false because field 1, where "ok" would stand, is
		// empty.
		Packet agent = new Packet("agents", "10~3~9~~~~~2");
		assertTrue(agent.isField(0));
		assertFalse(agent.isField(1));
		assertEquals(2, agent.getInt(5));
		assertFalse(agent.isField(6));
		assertFalse(agent.ok());
	}

	@Test
	public void keepsEmptyTrailingFieldsAndReadsStoredEnums()
	{
		// Trailing empty fields are kept, so reading them gives "" and leaves ok() true.
		Packet reply = new Packet("agents/5", "2~7~4~ok~~~");
		assertEquals("", reply.getString(Packet.Reply.ARG3));
		assertTrue(reply.ok());
		assertEquals("MqttPacket(Sms(8), 5, , 3, ...)", new Packet("agents/5", "17~8~5~101~~3~").toString());

		Packet connection = new Packet(Packet.Destination.SERVER, Packet.Connection.TYPE);
		connection.setEnum(Connection.AGENT_ONLINE, Packet.Connection.STATE, Connection.AGENT_ONLINE.ordinal());
		assertEquals(Connection.AGENT_ONLINE, connection.getEnum(Connection.class, Packet.Connection.STATE));
	}

	@Test
	public void recordsAnErrorForBadMessagesAndFields()
	{
		// An empty message, or one whose type is not a number, gives a packet that is not ok.
		assertFalse(new Packet("agents", "").ok());
		assertFalse(new Packet("agents", "x~1~a").ok());
		Packet packet = new Packet("agents", "2~7~4~ok");
		// Reading "ok" as an int returns 0 and records the error, so ok() turns false.
		assertEquals(0, packet.getInt(1));
		assertFalse(packet.ok());
		packet = new Packet("agents", "2~7~4~ok");
		// Field 2 is missing, so null is returned and the error recorded.
		assertNull(packet.getString(2));
		assertFalse(packet.ok());
		assertEquals(Packet.Destination.BAD, Packet.getDestinationFromTopic("agentsX"));
	}

	@Test
	public void buildsMessagesForTheirTopics()
	{
		Packet login = new Packet(Packet.Destination.SERVER, 6);
		login.setInt(0, 5);
		login.setString(2, "Alice Smith");
		login.setString(3, null);
		assertEquals("uas", login.getTopicName());
		String message = login.getMessage();
		// The message has ten fields, unset ones and null strings written empty, and a generated
		// token.
		assertTrue(message, message.matches("6~\\d+~5~~Alice Smith~~~~~~"));
		assertTrue(login.isRequest());
		// A second getMessage call gives a different message, though no field changed.
		assertFalse(login.getMessage().equals(message));

		Packet request = new Packet("uas", "4~42~5");
		request._agent = 5;
		// A reply copies the request's token 42 and puts the request's type 4 in field 0 and "ok"
		// in field 1, and is addressed to the request's agent 5.
		Packet reply = new Packet(Packet.Destination.AGENT, 2, request);
		reply.setString(2, "{}");
		assertEquals("agents/5", reply.getTopicName());
		assertEquals("2~42~4~ok~{}~~", reply.getMessage());

		Packet agent = new Packet(Packet.Destination.AGENTS, 10);
		agent.setDouble(6, 47.5);
		assertEquals("agents", agent.getTopicName());
		assertTrue(agent.getMessage().endsWith("~47.5~~~"));
		assertEquals("broker", new Packet(Packet.Destination.BROKER, 1).getTopicName());
	}
}
