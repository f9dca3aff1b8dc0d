/*
 * Checks UserAgent's main screen: the Services and Map tabs with their fragments, and the titles
 * in the options menu. When a simulated call state is stored in preferences before the activity is
 * built, a Call tab appears at index 0. Switching tabs detaches one fragment and attaches the
 * other, and returning brings back the same fragment instance.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@Test
	public void showsServicesAndMapTabsAndTheMenu()
	{
		Host.startWorker();
		UserAgent userAgent = Robolectric.buildActivity(UserAgent.class).setup().get();
		ActionBar bar = userAgent.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Services", bar.getTabAt(0).getText());
		assertEquals("Map", bar.getTabAt(1).getText());
		assertTrue(userAgent.getSupportFragmentManager().findFragmentByTag("Services") instanceof ServicesFragment);

		// The menu resource is inflated into a RoboMenu directly, so titles are checked without
		// going through the activity's own menu creation.
		RoboMenu menu = new RoboMenu(userAgent);
		userAgent.getMenuInflater().inflate(R.menu.user_agent_menu, menu);
		assertEquals("Member", menu.findItem(R.id.menu_item_member_spinner).getTitle());
		assertEquals("Refresh", menu.findItem(R.id.menu_item_refresh).getTitle());
		assertEquals("Settings", menu.findItem(R.id.menu_item_settings).getTitle());
		assertEquals("About", menu.findItem(R.id.menu_item_about).getTitle());
	}

	@Test
	public void aCallUpShowsTheCallTabWhenNoServiceIsGiven()
	{
		// 2 is the stored call state that PhoneStateReceiverTest shows after an off-hook service
		// call. It is written before the activity is built, so creation sees it.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt(Settings.SIMULATED_CALL_STATE, 2).commit();
		UserAgent userAgent = Robolectric.buildActivity(UserAgent.class).setup().get();
		assertEquals("Call", userAgent.getSupportActionBar().getTabAt(0).getText());
		// With no service given, the Call tab's content starts with the add-user action.
		assertTrue(Host.texts(userAgent.findViewById(android.R.id.content)).startsWith("\n\nAdd user\n"));
	}

	@Test
	public void aRingingCallShowsTheCallTabAndKeepsMapSelectedWhenTurned()
	{
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt(Settings.SIMULATED_CALL_STATE, 1).commit();
		ActivityController<UserAgent> controller = Robolectric.buildActivity(UserAgent.class).setup();
		// The tab is selected by index before recreating the activity, as a rotation would. After
		// recreation, Call must be at index 0 and Map still selected.
		controller.get().setTabIndex(1);
		ActionBar bar = controller.recreate().get().getSupportActionBar();
		assertEquals("Call", bar.getTabAt(0).getText());
		assertEquals("Map", bar.getSelectedTab().getText());
	}

	@Test
	public void tabsAttachTheirOwnFragmentsAgain()
	{
		UserAgent userAgent = Robolectric.buildActivity(UserAgent.class).setup().get();
		Fragment services = userAgent.getSupportFragmentManager().findFragmentByTag("Services");
		userAgent.setTabIndex(1);
		// Fragment transactions commit asynchronously, so the main looper is idled before looking
		// fragments up.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment map = userAgent.getSupportFragmentManager().findFragmentByTag("Map");
		assertTrue(map instanceof MapFragment);
		// Services is detached rather than removed, which keeps the instance in the manager. That
		// is why the same object is found again below.
		assertTrue(services.isDetached());
		userAgent.setTabIndex(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(services, userAgent.getSupportFragmentManager().findFragmentByTag("Services"));
		assertTrue(!services.isDetached() && map.isDetached());
		assertNotSame(services, map);
	}
}
