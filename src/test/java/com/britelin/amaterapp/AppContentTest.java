/*
 * Tests the content side of the application: reading the cached app JSON, walking and extending
 * its category tree by index path, the integrity check, and three settings rules. Each test starts
 * from the cleared static fields that AppTestSupport sets up, since jsonApp and demo are static
 * and would otherwise carry over.
 */
package com.britelin.amaterapp;

import static com.britelin.amaterapp.AppsBuilderApplication.ABResult.FAILED;
import static com.britelin.amaterapp.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppContentTest extends AppTestSupport {

	/**
	 * Builds a mutable index path in which each entry picks a child one level deeper, so path(0,
	 * 0) is the first category's first child.
	 */
	private static ArrayList<Integer> path(Integer... indexes) {
		return new ArrayList<Integer>(Arrays.asList(indexes));
	}

	@Test
	public void appJsonComesFromTheCacheFileAndItsTreeIsWalkedByIndexPath() throws Exception {
		writeCacheJson("{\"categories\":[{\"title\":\"Home\",\"child\":[{\"title\":\"News\"}]}],\"beacons\":[]}");
		Activity activity = newActivity();

		assertEquals("News", AppsBuilderApplication.getABCategory(activity, path(0, 0)).optString("title"));
		// An index past the end of categories gives null rather than an exception.
		assertNull(AppsBuilderApplication.getABCategory(activity, path(1)));
		// The added array becomes the children of News, so path(0, 0, 0) reaches its first entry.
		app.addContentToTree(activity, path(0, 0), new JSONArray("[{\"title\":\"Latest\"}]"));
		assertEquals("Latest", AppsBuilderApplication.getABCategory(activity, path(0, 0, 0)).optString("title"));
		assertFalse(AppsBuilderApplication.hasBeacons(activity));
	}

	@Test
	public void integrityNeedsANonEmptyCategoriesArray() throws Exception {
		Activity activity = newActivity();

		assertEquals(FAILED, app.checkForIntegrity(activity, null));
		// An empty categories array fails just like no JSON at all, while one element, even an
		// empty object, is enough.
		assertEquals(FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
		assertEquals(SUCCESS, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[{}]}")));
	}

	@Test
	public void settingsKeepTheirRules() throws Exception {
		Activity activity = newActivity();
		setStatic(AppsBuilderApplication.class, "demo", true);
		// The server set here is used only while demo is true; with demo false the baseurl
		// resource applies again.
		app.setServer(activity, "http://demo.server/");
		assertEquals("http://demo.server/", app.getServer());
		setStatic(AppsBuilderApplication.class, "demo", false);
		assertEquals(app.getString(R.string.baseurl), app.getServer());

		// The first call answers true and records the start, so the second answers false.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));

		String key = app.setNextFeed(activity, new JSONObject("{\"items\":[1,2]}"));
		assertEquals(2, app.getFeed(activity, key).getJSONArray("items").length());
		// The feed is reachable through the returned key, but that key is not stored in the shared
		// preferences.
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
	}
}
