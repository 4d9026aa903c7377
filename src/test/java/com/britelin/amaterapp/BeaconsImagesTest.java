/*
 * Checks two application services: beacons read from the app JSON into SQLite, and images loaded
 * through Volley with its in-memory cache. The beacon test reads the table directly through
 * DBBeaconsAdapter to see which rows were updated and which were only disabled. The image test
 * expects the backend to serve a logo sixteen pixels wide and then expects a second request for it
 * to be answered from the cache.
 */
package com.britelin.amaterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class BeaconsImagesTest extends AppTestSupport {

	/**
	 * Builds one beacon's JSON with a value for each table column; minor takes the id so the two
	 * beacons differ.
	 */
	private static String beacon(int id, String message) {
		return "{\"id\":" + id + ",\"enabled\":true,\"uuid\":\"u\",\"major\":1,\"minor\":" + id
				+ ",\"longitude\":9.19,\"latitude\":45.46,\"message\":\"" + message + "\",\"redirect_url\":\"\",\"distance\":\"near\",\"timeout\":30}";
	}

	@Test
	public void beaconsAreStoredThenUpdatedOrLeftDisabled() throws Exception {
		Activity activity = newActivity();
		final List<Object> results = new CopyOnWriteArrayList<Object>();
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[" + beacon(1, "Welcome") + "," + beacon(2, "Exit") + "]}"));
		// Each beacons call reports through results::add, so two calls must give two results.
		app.beacons(activity, results::add);
		// The second JSON lists only beacon 1, with a new message.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":[" + beacon(1, "Hello again") + "]}"));
		app.beacons(activity, results::add);
		assertEquals(2, results.size());

		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor c = db.getAllBeacons();
		// getAllBeacons orders by _id, so beacon 1 comes first.
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(c.getColumnIndex("enabled")));
		assertEquals("Hello again", c.getString(c.getColumnIndex("message")));
		assertTrue(c.moveToNext());
		// Beacon 2 stays stored with its old message but disabled, since the second JSON no longer
		// lists it.
		assertEquals(0, c.getInt(c.getColumnIndex("enabled")));
		assertEquals("Exit", c.getString(c.getColumnIndex("message")));
		c.close();
		db.close();
	}

	@Test
	public void imagesComeFromTheBackendThenFromTheMemoryCache() throws Exception {
		Activity activity = newActivity();
		final List<ImageLoader.ImageContainer> loaded = new CopyOnWriteArrayList<ImageLoader.ImageContainer>();
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					loaded.add(response);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		String url = app.getServer() + "files/logo.png";
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		// The first bitmap comes asynchronously from the backend, so the test waits for it.
		waitFor(() -> !loaded.isEmpty());
		assertEquals(16, loaded.get(0).getBitmap().getWidth());

		// A cached bitmap is delivered during get itself, so the count is already two without
		// waiting.
		AppsBuilderApplication.getImageLoader(activity).get(url, listener);
		assertEquals(2, loaded.size());
	}
}
