/*
 * Launches the activity in three ways and checks what each start leaves behind: a normal start
 * with valid cached content, a push start, and a start with no cached content. The first test runs
 * onCreate again with Parse keys set, so that the installation id can be matched in the
 * registration form the backend receives.
 */
package com.britelin.amaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;

public class AppsBuilderMainTest extends AppTestSupport {

	@Test
	public void launchRegistersTheDeviceAndRunsTheStartupChain() throws Exception {
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		// The reset lets this second onCreate initialise Parse with the keys just set.
		resetParse();
		app.onCreate();
		final String parseId = ParseInstallation.getCurrentInstallation().getInstallationId();
		writeCacheJson("{\"categories\":[{\"title\":\"Home\"}]}");

		final AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

		assertEquals(app.getString(R.string.baseurl), app.getServer());
		assertNotNull(AppsBuilderApplication.mLocationClient);
		assertTrue(app.isEnabledBluetoothNotification(app));
		// the home page needs no login and the mailing list is off, so the chain reaches app 1's promo
		waitFor(() -> isShown(main, R.id.promopopupContainer));
		// Registration runs on a background thread, so the test polls until a form arrives
		// carrying the Parse installation id under parse and app_id 1.
		waitFor(() -> Backend.received("/device/register").stream().anyMatch(form -> parseId.equals(form.get("parse")) && "1".equals(form.get("app_id"))));
	}

	@Test
	public void pushLaunchShowsTheMessageAndSkipsTheSetup() {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "New offers inside");

		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();

		assertTrue(isShown(main, R.id.messageBar));
		assertEquals("New offers inside", textOf(main, R.id.mbMessage));
		// Unlike a normal launch, neither the Bluetooth notification flag nor the location client
		// is set.
		assertFalse(app.isEnabledBluetoothNotification(app));
		assertNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void launchWithInvalidContentStopsAtTheMessage() {
		// No cache JSON is written, so the integrity check fails and the chain never reaches the
		// promo popup.
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

		assertEquals("The app content is not valid.", textOf(main, R.id.mbMessage));
		assertNull(main.findViewById(R.id.promopopupContainer));
	}
}
