/*
 * Tests that app.onCreate starts push services from stored keys. With Parse and Urban Airship keys
 * set, the Parse installation id is saved in the app's shared preferences under service_parse, the
 * installation carries the stored AppsBuilder id, and Urban Airship takes off with user
 * notifications on. With an empty sender, shared() stays null.
 */
package com.britelin.amaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.parse.ParseInstallation;
import com.urbanairship.UAirship;

import org.junit.Test;

public class PushServicesTest extends AppTestSupport {

	@Test
	public void storedKeysStartParseAndUrbanAirship() throws Exception {
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
		AppsBuilderApplication.setAppsBuilderId(app, "ab-7");
		resetParse();

		app.onCreate();

		String recorded = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("service_parse", null);
		assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), recorded);
		assertEquals("ab-7", ParseInstallation.getCurrentInstallation().get("appsbuilderid"));
		assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
	}

	@Test
	public void noStoredKeysMeansNoTakeOff() throws Exception {
		AppsBuilderApplication.setUrbanairshipInfo(app, "", "key", "secret");
		resetParse();

		app.onCreate();

		assertNull(UAirship.shared());
	}
}
