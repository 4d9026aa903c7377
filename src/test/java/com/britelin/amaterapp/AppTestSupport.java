/*
 * Base for the Robolectric tests. Before each test it starts the backend, takes the test's
 * Application and clears the static fields and SDK sessions that would otherwise pass from one
 * test to the next; after each test it resets Parse's plugin holders by reflection. Helpers write
 * the cached app JSON, build a plain activity, poll the main looper until an asynchronous result
 * shows up, and read view visibility and text by id.
 */
package com.britelin.amaterapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.parse.Parse;
import com.urbanairship.UAirship;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Starts the backend stand-in and gives each test the app as the first launch finds it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected AppsBuilderApplication app;

	@Before
	public void setUpApp() throws Exception {
		Backend.start();
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// Robolectric makes a new Application for each test but keeps the classes' static state.
		setStatic(AppsBuilderApplication.class, "jsonApp", null);
		setStatic(AppsBuilderApplication.class, "APP_ID", 0);
		setStatic(AppsBuilderApplication.class, "demo", false);
		setStatic(AppsBuilderApplication.class, "mLocationClient", null);
		// Clearing sharedAirship and the active Session makes each test build them anew instead of
		// seeing a previous test's instance.
		setStatic(UAirship.class, "sharedAirship", null);
		Session.setActiveSession(null);
	}

	@After
	public void resetParse() throws Exception {
		// onCreate initialises Parse for every Application, and a second initialize throws.
		Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
		// Reflection reaches reset on both plugin holders; the core one is an instance method, so
		// its singleton is fetched first.
		reset.setAccessible(true);
		reset.invoke(null);
		Class<?> core = Class.forName("com.parse.ParseCorePlugins");
		Method getInstance = core.getDeclaredMethod("getInstance");
		getInstance.setAccessible(true);
		Method coreReset = core.getDeclaredMethod("reset");
		coreReset.setAccessible(true);
		coreReset.invoke(getInstance.invoke(null));
		setStatic(Parse.class, "eventuallyQueue", null);
	}

	/**
	 * Writes a static field of any access level by name; a name that does not exist throws
	 * NoSuchFieldException and fails the test.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Puts the app JSON where Utilities.getCacheJsonFile reads it. */
	protected void writeCacheJson(String json) throws Exception {
		// Uses the same folder rule as getCacheJsonFile; mkdirs creates missing parents and
		// Files.write replaces any earlier file.
		File folder = new File(app.getFilesDir(), String.format(app.getString(R.string.path_cache), app.getString(R.string.app_id)));
		folder.mkdirs();
		Files.write(new File(folder, "app.json").toPath(), json.getBytes("UTF-8"));
	}

	protected Activity newActivity() {
		// setup drives the activity through create, start and resume, so its views are attached
		// when the test begins.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms make the ten seconds; each round runs the main looper's posted tasks
		// and also sleeps so background threads such as downloads can finish.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a condition still false after ten seconds fails the
		// test.
		assertTrue(condition.getAsBoolean());
	}

	protected static boolean isShown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// False both for a missing view and for one that is INVISIBLE or GONE; a view marked
		// VISIBLE inside a hidden parent still counts.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	protected static String textOf(Activity activity, int id) {
		// Throws if the id is not found or the view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
