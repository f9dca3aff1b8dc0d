/*
 * Opens Settings from the main screen's menu, checks the preference types, then changes the phone
 * number and returns to the main screen. Returning must update Agent.Me's number and make the
 * worker publish an agent packet that carries the new number.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.seltaza.ua.dao.Agent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@ClassRule
	public static ExternalResource server = Host.server();

	/**
	 * findPreference belongs to the deprecated PreferenceActivity API.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void editsThePreferencesAndSendsANewPhoneNumber() throws Exception
	{
		ActivityController<UserAgent> controller = Host.registered("agent-key-1");
		UserAgent userAgent = controller.get();
		shadowOf(userAgent).clickMenuItem(R.id.menu_item_settings);
		// The started intent is kept, so the result below can be delivered for the same request.
		Intent started = shadowOf(userAgent).peekNextStartedActivityForResult().intent;
		// Robolectric only records the started intent, so Settings is started by hand.
		Settings settings = Host.startActivity(Settings.class);
		for (String key : new String[] { "phone_number", "server", "map_zoom", "update_interval", "map_view" })
			assertTrue(key, settings.findPreference(key) instanceof EditTextPreference);
		for (String key : new String[] { "settings_kiosk_mode", "settings_phone_call_prompt", "settings_track_user_location" })
			assertTrue(key, settings.findPreference(key) instanceof CheckBoxPreference);

		// The preference is written directly and committed before finishing, so it is stored when
		// the main screen reads it.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("phone_number", "5550777").commit();
		settings.finish();
		// The result is RESULT_CANCELED, yet the number must still change, so the main screen
		// reads the preference again whatever the result.
		shadowOf(userAgent).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals("5550777", Agent.Me.getUri());
		assertTrue(Host.waitFor(() -> {
			for (Intent intent : shadowOf(Host.app()).getBroadcastIntents())
				if ("ua.NewPacket".equals(intent.getAction()) && intent.getStringExtra("arg2").matches("10~\\d+~\\d+~5550777~.*"))
					return true;
			return false;
		}));
	}
}
