package com.seltaza.ua.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks User.isConnectingOrConnected: a user with no final state counts whatever its event, OK
 * and IGNORED users count while their event is "Connected", and a "Disconnected" event or a FAILED
 * or ACKNOWLEDGED state does not count.
 */
public class UserTest
{
	@Test
	public void aUserConnectsUntilItFailsOrIsDisconnected()
	{
		assertTrue(User.isConnectingOrConnected(User.FINAL_STATE_NONE, "Adding user..."));
		assertTrue(User.isConnectingOrConnected(User.FINAL_STATE_OK, "Connected"));
		assertTrue(User.isConnectingOrConnected(User.FINAL_STATE_IGNORED, "Connected"));
		assertFalse(User.isConnectingOrConnected(User.FINAL_STATE_OK, "Disconnected"));
		assertFalse(User.isConnectingOrConnected(User.FINAL_STATE_ACKNOWLEDGED, "Disconnected"));
		assertFalse(User.isConnectingOrConnected(User.FINAL_STATE_FAILED, "Connected"));
	}
}
