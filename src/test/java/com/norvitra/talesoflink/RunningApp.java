/*
 * Every subclass test starts with the group and all its children already created through setup.
 * The Engine calls made during that start are kept in started and then cleared, so a test's own
 * assertions see only the calls the test causes.
 */
package com.norvitra.talesoflink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import engine.Engine;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does: SplashActivity, then the group that it opens. The engine
 * stand-in's record starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
	protected ActivityController<ActivityGroupActivity> groupController;
	protected ActivityGroupActivity group;
	// What the engine was told during the start, in order.
	protected String started;

	@Before
	public void startApp() {
		// Cleared first so calls left over from an earlier test do not enter started.
		Engine.clear();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		groupController = Robolectric.buildActivity(ActivityGroupActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		group = groupController.get();
		started = names();
		Engine.clear();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T child(String id) {
		// Returns null for an id the group did not start. The cast is unchecked, so a wrong type
		// only fails where the caller uses it.
		return (T) group.getLocalActivityManager().getActivity(id);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String names() {
		StringBuilder text = new StringBuilder();
		for (Engine.Call call : Engine.calls()) {
			text.append(call.name).append(' ');
		}
		return text.toString().trim();
	}
}
