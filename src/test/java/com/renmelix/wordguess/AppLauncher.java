/*
 * Drives the launch path with Robolectric but asserts nothing. It resolves each activity class
 * from its intent, builds it with setup() so it passes through create, start and resume, and
 * writes the result to standard output.
 */
package com.renmelix.wordguess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not a test): starts the stand-in servers, then the app from the
 * manifest's launcher intent, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Stand.servers();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.renmelix.wordguess");
		// The class comes from the launch intent rather than being named here, so the run follows
		// whatever activity the manifest declares as the launcher.
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Two seconds matches the splash delay. If less time passes, getNextStartedActivity
		// returns null and the next lookup throws NullPointerException.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// getNextStartedActivity also removes the intent from the shadow's queue.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.println("Shows: " + Stand.texts(screen.getWindow().getDecorView()));
	}
}
