/*
 * Exercises the login through facebookLoginClicked and the logout through onClickLogout,
 * collecting each reported result in a list. The three tests cover a login the backend accepts, a
 * backend address whose reply carries no profile, and a device with no network. The accepted login
 * must leave a stored profile that contains the session's access token, and logout must close the
 * session.
 */
package com.britelin.amaterapp;

import static com.britelin.amaterapp.AppsBuilderApplication.ABResult.FAILED;
import static com.britelin.amaterapp.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.britelin.amaterapp.AppsBuilderApplication.ABResult;
import com.facebook.Session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class FacebookTest extends AppTestSupport {
	/**
	 * CopyOnWriteArrayList, so results added from another thread are seen by waitFor on the test
	 * thread.
	 */
	private final List<ABResult> results = new CopyOnWriteArrayList<ABResult>();

	@Test
	public void loginRegistersTheTokenAndLogoutEndsIt() throws Exception {
		Activity activity = newActivity();
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		waitFor(() -> !results.isEmpty());
		assertEquals(List.of(SUCCESS), results);

		// the backend's profile is made from the token that it received
		String token = Session.getActiveSession().getAccessToken();
		assertTrue(app.enabledUserProfile(app));
		assertTrue(app.getUserProfile(app).contains(token));
		assertTrue(app.getFacebookAuthenticate());

		app.onClickLogout(activity);
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.getFacebookAuthenticate());
	}

	@Test
	public void replyWithoutProfileFailsTheLogin() throws Exception {
		// demo must be true for setServer to take effect, as AppContentTest also shows.
		setStatic(AppsBuilderApplication.class, "demo", true);
		Activity activity = newActivity();
		app.setServer(activity, "http://localhost:8089/none/");
		// The reply from this path carries no profile, so the login reports FAILED and no profile
		// is enabled.
		app.facebookLoginClicked(activity, "fb-app", null, results::add);
		waitFor(() -> !results.isEmpty());

		assertEquals(List.of(FAILED), results);
		assertFalse(app.enabledUserProfile(app));
	}

	@Test
	public void loginWithoutNetworkAsksToCheckTheConnection() {
		// With no active network the login stops at the message bar: no session opens and no
		// result is reported.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity activity = newActivity();
		app.facebookLoginClicked(activity, "fb-app", null, results::add);

		assertEquals("Check your internet connection", textOf(activity, R.id.mbMessage));
		assertFalse(Session.getActiveSession().isOpened());
		assertTrue(results.isEmpty());
	}
}
