/*
 * Gives Robolectric tests the steps a device performs around the app. It starts the services and
 * activities the app requested, runs a server script against a local MQTT broker, registers and
 * logs in, publishes packets, and polls the main looper until a condition holds. register and
 * registered chain these steps in a fixed order, and texts flattens a view tree into lines for
 * assertions.
 */
package com.seltaza.ua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltaza.ua.dao.Agent;
import com.seltaza.ua.mqtt.Connection;
import com.seltaza.ua.provider.Provider;
import com.seltaza.ua.service.MqttWorker;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * The host's part, as a phone does it: builds the services and activities that the app starts.
 */
public class Host
{
	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the server stand-in, stubs/server.py, on the broker at localhost:1883. */
	public static Process startServer() throws Exception
	{
		// Inherits IO so the script's output appears with the test output, then sleeps one second
		// so the process is running before a test connects or publishes.
		Process server = new ProcessBuilder("/usr/bin/python3", "stubs/server.py").inheritIO().start();
		Thread.sleep(1000);
		return server;
	}

	/** The server stand-in for a test class: @ClassRule public static ExternalResource server = Host.server(); */
	public static ExternalResource server()
	{
		// before starts the process once for the test class and after kills it, so each class
		// using the rule gets its own server process.
		return new ExternalResource() {
			private Process mServer;
			@Override protected void before() throws Throwable { mServer = startServer(); }
			@Override protected void after() { mServer.destroy(); }
		};
	}

	/** Stores this device's own agent, online, as a download leaves it. */
	public static void insertMe(int id)
	{
		ContentValues me = new ContentValues();
		me.put("_id", id);
		me.put("is_me", 1);
		me.put("member_id", 101);
		me.put("connection", Connection.AGENT_ONLINE.getCode());
		me.put("call_state", 0);
		app().getContentResolver().insert(Provider.Uris.AGENTS, me);
	}

	/** Builds the MqttWorker that ThisApplication's monitor started. */
	public static MqttWorker startWorker()
	{
		// Takes the next started service from the shadow queue, then creates that service and
		// delivers one start command with flags 0 and start id 1.
		Intent intent = shadowOf(app()).getNextStartedService();
		return Robolectric.buildService(MqttWorker.class, intent).create().startCommand(0, 1).get();
	}

	/** Builds the next activity that the app started, up to resumed. */
	public static <T extends Activity> T startActivity(Class<T> type)
	{
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// Started activities are consumed in order; intents for other classes, or without a
		// component, are dropped until one for type is found, and if none is found the method
		// fails.
		while (intent != null && !type.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()))
			intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null) throw new AssertionError("not started: " + type.getName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Starts the app and registers it with the stand-in's key on the Register screen that
	 * UserAgent opens; returns that screen once it shows OK.
	 */
	public static Register register(ActivityController<UserAgent> userAgent, String key) throws Exception
	{
		// Setting the system property trace sends Robolectric's log to standard output.
		if (System.getProperty("trace") != null) ShadowLog.stream = System.out;
		startWorker();
		// UserAgent is set up, paused and stopped, and startActivity then picks up the Register
		// screen it started, skipping other started activities.
		userAgent.setup().pause().stop();
		Register register = startActivity(Register.class);
		((EditText)register.findViewById(R.id.register_server)).setText("localhost:1883");
		((EditText)register.findViewById(R.id.register_key)).setText(key);
		((EditText)register.findViewById(R.id.register_phone_number)).setText("5550199");
		final Button button = (Button)register.findViewById(R.id.register_button);
		button.performClick();
		// Polls for up to ten seconds for the button text to become OK.
		if (!waitFor(() -> button.getText().toString().equals("OK"))) throw new AssertionError("not registered");
		return register;
	}

	/**
	 * Registers, closes the Register screen with OK and brings UserAgent back, which downloads the
	 * profile and logs the member in.
	 */
	public static ActivityController<UserAgent> registered(String key) throws Exception
	{
		ActivityController<UserAgent> userAgent = Robolectric.buildActivity(UserAgent.class);
		register(userAgent, key).findViewById(R.id.register_button).performClick();
		// restart then resume replays the return to the foreground; the method then polls until
		// Agent.Me is online.
		userAgent.restart().resume();
		if (!waitFor(() -> Agent.Me.is(Connection.AGENT_ONLINE))) throw new AssertionError("not logged in");
		return userAgent;
	}

	/** Publishes a packet to the broker as the server would. */
	public static void publish(String topic, String message) throws Exception
	{
		// Each publish uses a fresh client id from System.nanoTime, because an MQTT broker drops
		// an existing connection when a second client connects with the same id. QoS 2 asks for
		// exactly-once delivery, and the message is not retained.
		MqttClient client = new MqttClient("tcp://localhost:1883", "test-" + System.nanoTime(), new MemoryPersistence());
		client.connect();
		client.publish(topic, message.getBytes(), 2, false);
		client.disconnect();
		client.close();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		return waitFor(10, condition);
	}

	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception
	{
		// Each round idles the main looper, checks the condition, then sleeps 50 ms, so the
		// 10-second default allows 200 rounds. A condition that is already true returns after the
		// first idle, and an exception thrown by the condition propagates.
		for (int i = 0; i < seconds * 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** How many live threads have a name that passes the test. */
	public static long threads(Predicate<String> name)
	{
		// Counts across every thread alive at the moment of the call.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> name.test(t.getName())).count();
	}

	/** Every text shown under a view, one a line. */
	public static String texts(View view)
	{
		StringBuilder sb = new StringBuilder();
		// An invisible or gone view contributes nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) return "";
		// Empty TextViews are skipped, and Buttons are TextViews, so their labels appear. Children
		// follow their parent depth-first; for example, CallFragment's tab gives the two service
		// lines, then Add user, then the two lines of each list row.
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			sb.append(((TextView)view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				sb.append(texts(((ViewGroup)view).getChildAt(i)));
		return sb.toString();
	}

	/** Draws an activity's window into a PNG file. */
	public static void png(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Width and height are at least 1 because Bitmap.createBitmap rejects a zero size, which a
		// window not yet laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// The quality argument is ignored for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
