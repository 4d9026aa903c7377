/*
 * Tests page-level login, logout and the message bar. askLogin passes a page JSON with
 * pageoption.auth.enable set to checkAuthApp, with results::add as the callback, and idles the
 * main looper so the login view is in place. Credentials go to the backend, which answers
 * asynchronously, so tests wait for either the message bar or a SUCCESS result. Logout state
 * (timeout, logout-button flags) is checked right after each call, before any backend answer.
 */
package com.britelin.amaterapp;

import static com.britelin.amaterapp.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.britelin.amaterapp.AppsBuilderApplication.ABResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class PageLoginTest extends AppTestSupport {
	private static final String PROTECTED_PAGE = "{\"pageoption\":{\"auth\":{\"enable\":true}}}";

	private final List<ABResult> results = new CopyOnWriteArrayList<ABResult>();

	private void askLogin(Activity activity, boolean isHome) throws Exception {
		// A bare View stands for the page being opened; isHome tells checkAuthApp whether that
		// page is the home page.
		app.checkAuthApp(activity, new View(activity), new JSONObject(PROTECTED_PAGE), results::add, isHome);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void login(Activity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.email)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.confirm).performClick();
	}

	@Test
	public void protectedPageAsksUntilTheBackendAcceptsTheCredentials() throws Exception {
		final Activity activity = newActivity();
		askLogin(activity, true);
		assertTrue(isShown(activity, R.id.login));

		// A wrong password shows the message bar, keeps the login open and reports nothing.
		login(activity, "demo", "wrong");
		waitFor(() -> isShown(activity, R.id.messageBar));
		assertTrue(isShown(activity, R.id.login));
		assertTrue(results.isEmpty());

		login(activity, "demo", "demo123");
		waitFor(() -> results.contains(SUCCESS));
		assertFalse(isShown(activity, R.id.login));
		// A successful login on the home page turns on both logout flags and the user profile.
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));
		assertTrue(app.enabledUserProfile(activity));
	}

	@Test
	public void logoutEndsTheLoginAndThePageAsksAgain() throws Exception {
		Activity activity = newActivity();
		// With the timeout set and logout buttons on, the protected page passes at once with
		// SUCCESS and no login view.
		app.setTimeoutAuthentication(activity);
		app.setButtonLogout(activity, true, false);
		askLogin(activity, false);
		assertEquals(List.of(SUCCESS), results);
		assertFalse(isShown(activity, R.id.login));

		final List<String> answers = new CopyOnWriteArrayList<String>();
		app.logout(activity, response -> answers.add(response._result));
		// Logout resets the timeout to -1 and clears the logout button synchronously, before the
		// backend's reply.
		assertEquals(-1, app.getTimeoutAuthentication(activity));
		assertFalse(app.getButtonLogoutEnabled(activity));
		waitFor(() -> !answers.isEmpty());
		// The backend answers logout paths with a body holding "ok".
		assertTrue(answers.get(0).contains("ok"));

		// After logout the same page must ask for credentials again.
		askLogin(activity, false);
		assertTrue(isShown(activity, R.id.login));
	}

	@Test
	public void checkForAuthClearsTheLogoutFlagsOnAPageWithoutAuth() throws Exception {
		Activity activity = newActivity();
		app.setButtonLogout(activity, true, true);
		// The page option has no auth entry, which checkForAuth must treat as an unprotected page.
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"pageoption\":{}}"));

		app.checkForAuth(activity);

		assertFalse(app.getButtonLogoutEnabled(activity) || app.isButtonMenuLogoutHome(activity));
	}

	@Test
	public void messageBarButtonHidesItAndCallsTheListener() {
		Activity activity = newActivity();
		final boolean[] clicked = { false };
		app.getAbMessageBar(activity, true).show("Saved", "OK", -1, () -> clicked[0] = true);
		assertEquals("OK", textOf(activity, R.id.mbButton));

		activity.findViewById(R.id.mbButton).performClick();
		assertFalse(isShown(activity, R.id.messageBar));
		assertTrue(clicked[0]);

		// A bar with a null listener must still hide on its button.
		app.getAbMessageBar(activity, false).show("Failed", "RETRY", -1, null);
		activity.findViewById(R.id.mbButton).performClick();
		assertFalse(isShown(activity, R.id.messageBar));
	}
}
