/*
 * Checks which broadcasts start the UserAgent activity. Boot completion and unlock start it only
 * after the kiosk-mode preference is set, while the call button starts it every time. Each test
 * calls a receiver's onReceive directly with the application context. It then takes the next
 * started activity from the shadow application and checks its class and the new-task flag.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.seltaza.ua.receivers.BootReceiver;
import com.seltaza.ua.receivers.CallReceiver;
import com.seltaza.ua.receivers.LockReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskTest
{
	/**
	 * onReceive runs synchronously, so any activity the receiver starts is already recorded when
	 * this returns.
	 */
	private static void receive(BroadcastReceiver receiver, String action)
	{
		receiver.onReceive(Host.app(), new Intent(action));
	}

	private static void assertUserAgentStarted()
	{
		// getNextStartedActivity consumes the recorded intent, so each call checks exactly one
		// start. It returns null when nothing is left, which would fail here with a
		// NullPointerException rather than an assertion.
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(UserAgent.class.getName(), intent.getComponent().getClassName());
		// Masking keeps only the new-task bit, so other flags on the intent don't affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void bootAndLockBringUserAgentUpOnlyInKioskMode()
	{
		receive(new BootReceiver(), Intent.ACTION_BOOT_COMPLETED);
		receive(new LockReceiver(), Intent.ACTION_USER_PRESENT);
		// With kiosk mode unset, neither the boot nor the unlock broadcast may start anything.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		// commit writes synchronously, so the receivers below read the new flag.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("settings_kiosk_mode", true).commit();
		receive(new BootReceiver(), Intent.ACTION_BOOT_COMPLETED);
		assertUserAgentStarted();
		receive(new LockReceiver(), Intent.ACTION_USER_PRESENT);
		assertUserAgentStarted();
	}

	@Test
	public void callButtonAlwaysBringsUserAgentUp()
	{
		receive(new CallReceiver(), Intent.ACTION_CALL_BUTTON);
		assertUserAgentStarted();
	}
}
