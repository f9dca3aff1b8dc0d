/*
 * Starts a server process, then either registers with the key given in the "key" system property
 * or starts the worker and the main screen bare. Each screen shown is printed as text and saved as
 * an image, and the server is always destroyed at the end.
 */
package com.seltaza.ua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.seltaza.ua.dao.Agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a phone does, hosted by Robolectric: ThisApplication, then UserAgent, and
 * whatever screen the app opens over it, with the server stand-in running. Prints the texts of
 * each screen and writes it as a PNG under target/. With -Dkey=KEY it registers with that key on
 * the Register screen first. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// Started before anything else and destroyed in the finally block, even when registration
		// or rendering throws.
		Process server = Host.startServer();
		try
		{
			String key = System.getProperty("key");
			if (key != null)
			{
				show(Host.registered(key).get(), "user_agent");
				System.out.println("Agent " + Agent.Me.getId() + ": " + Agent.Me.getConnection());
				// With a key, the registered main screen is the only one shown.
				return;
			}
			Host.startWorker();
			show(Robolectric.buildActivity(UserAgent.class).setup().get(), "user_agent");
			// Robolectric only records the screen that UserAgent starts, so a pending start is
			// taken to mean that registration is needed, and Register is started by hand.
			if (shadowOf(Host.app()).peekNextStartedActivity() != null)
				show(Host.startActivity(Register.class), "register");
		}
		finally
		{
			server.destroy();
		}
	}

	private static void show(Activity activity, String name) throws Exception
	{
		// Runs pending main-looper work first, so the printed texts and the image show the settled
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getSimpleName() + "\n" + Host.texts(activity.getWindow().getDecorView()));
		Host.png(activity, new File("target/" + name + ".png"));
	}
}
