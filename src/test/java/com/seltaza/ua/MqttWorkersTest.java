/*
 * Checks that a started MqttWorker service adds two threads with the worker's names and ends them
 * when destroyed. It also checks the workers list, opened from Settings. That list shows workers
 * newest first with a state icon, and drops stopped workers on clear. Thread counts are compared
 * with the count taken before starting, so threads left by other tests don't matter.
 */
package com.seltaza.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.service.MqttWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MqttWorkersTest
{
	private static String title(ListView list, int row)
	{
		// The row view is built straight from the adapter with no recycled view, so its text is
		// read without laying out the list.
		return ((TextView)list.getAdapter().getView(row, null, list).findViewById(R.id.mqtt_worker_title)).getText().toString();
	}

	private static long workerThreads()
	{
		// Counts live threads with either of the two names the worker's threads use.
		return Host.threads(name -> name.equals("MqttWorker") || name.equals("BroadcastReceiver"));
	}

	@Test
	public void aDestroyedWorkerEndsItsThreads() throws Exception
	{
		long before = workerThreads();
		ServiceController<MqttWorker> worker = Robolectric.buildService(MqttWorker.class).create().startCommand(0, 1);
		// Exactly two more matching threads must appear after start, and all must be gone after
		// destroy.
		assertTrue(Host.waitFor(() -> workerThreads() == before + 2));
		worker.destroy();
		assertTrue(Host.waitFor(() -> workerThreads() == before));
	}

	@Test
	public void listsWorkersNewestFirstAndClearsTheStoppedOnes()
	{
		ContentValues stopped = new ContentValues();
		// State 2 marks a stopped worker. It is inserted before the real worker starts, so it is
		// listed as "Worker 1" and the started one as "Worker 2".
		stopped.put("state", 2);
		stopped.put("started_time", "earlier");
		Host.app().getContentResolver().insert(Provider.Uris.MQTT_WORKERS, stopped);
		Host.startWorker();

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView preferences = settings.getListView();
		// Finds the mqtt_workers preference's row by identity and clicks it to open the workers
		// list.
		for (int row = 0; row < preferences.getCount(); row++)
			if (preferences.getItemAtPosition(row) == settings.findPreference("mqtt_workers"))
				shadowOf(preferences).performItemClick(row);
		MqttWorkersActivity activity = Host.startActivity(MqttWorkersActivity.class);
		ListView list = activity.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Worker 2", title(list, 0));
		assertEquals("Worker 1", title(list, 1));
		ImageView icon = (ImageView)list.getAdapter().getView(1, null, list).findViewById(R.id.mqtt_worker_state_icon);
		assertEquals(R.drawable.holo_dark_result_good, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Called directly with a null view. The deletion reaches the list only after the main
		// looper is idled.
		activity.onClear(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Worker 2", title(list, 0));
	}
}
