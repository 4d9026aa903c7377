/*
 * Tests the app's mailing-list prompt and promo popup. Each test builds an activity, starts the
 * feature with results::add as its result callback, drives the shown views by clicks and then
 * checks both the views and what reached results. Mailing-list tests set the app's JSON config
 * first. Work that finishes later, such as the backend's promo answer or a registration post, is
 * awaited with waitFor, and Backend.received shows which forms the backend got.
 */
package com.britelin.amaterapp;

import static com.britelin.amaterapp.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.britelin.amaterapp.AppsBuilderApplication.ABResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import backend.Backend;

public class MailingListPromoTest extends AppTestSupport {
	/**
	 * Holds each ABResult in the order the callbacks report it; a copy-on-write list can be read
	 * while another thread adds to it.
	 */
	private final List<ABResult> results = new CopyOnWriteArrayList<ABResult>();

	private Activity askMailingList() throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"mailing_list\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks!\"}}"));
		Activity activity = newActivity();
		app.mailingList(activity, results::add);
		// Runs the main looper's queued work so the prompt is laid out before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Join us", textOf(activity, R.id.message));
		return activity;
	}

	@Test
	public void mailingListRetriesAnInvalidEmailAndRegistersAValidOne() throws Exception {
		Activity activity = askMailingList();
		((EditText) activity.findViewById(R.id.email)).setText("not-an-email");
		activity.findViewById(R.id.confirm).performClick();
		// An invalid address keeps the prompt open and shows an error; no result is reported yet.
		assertEquals("Please insert a valid email.", textOf(activity, R.id.mbMessage));
		assertTrue(results.isEmpty());

		((EditText) activity.findViewById(R.id.email)).setText("reader@example.com");
		activity.findViewById(R.id.confirm).performClick();
		assertEquals("Thanks!", textOf(activity, R.id.mbMessage));
		// SUCCESS arrives only once the thank-you bar's button is pressed, and exactly once.
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(List.of(SUCCESS), results);
		// The registration post reaches the backend asynchronously, so this polls its received
		// forms for the one carrying this address.
		waitFor(() -> Backend.received("/mailinglist/register").stream().anyMatch(form -> "reader@example.com".equals(form.get("email"))));
	}

	@Test
	public void decliningTheMailingListNeverAsksAgain() throws Exception {
		Activity activity = askMailingList();
		activity.findViewById(R.id.cancel).performClick();
		assertEquals(List.of(SUCCESS), results);
		assertFalse(isShown(activity, R.id.login));

		// A second ask after declining reports its result at once (size 2 without waiting) and
		// shows nothing.
		app.mailingList(activity, results::add);
		assertEquals(2, results.size());
		assertFalse(isShown(activity, R.id.login));
	}

	@Test
	public void promoPopupShowsTheBackendMessageAndOkHandsOn() throws Exception {
		final Activity activity = newActivity();
		app.promoPopup(activity, results::add);
		waitFor(() -> isShown(activity, R.id.promopopupContainer));
		WebView content = (WebView) activity.findViewById(R.id.content);
		// The popup's WebView must have been given HTML that holds the backend's promo text.
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("20% off"));

		activity.findViewById(R.id.mbButton).performClick();
		assertFalse(isShown(activity, R.id.promopopupContainer));
		assertEquals(List.of(SUCCESS), results);
	}

	@Test
	public void noPromoMessageHandsOnWithoutAPopup() throws Exception {
		Activity activity = newActivity();
		// For app id 2 the popup is expected not to appear; the callback still gets a result.
		app.setAppId(activity, 2);
		app.promoPopup(activity, results::add);
		waitFor(() -> !results.isEmpty());
		// Null means the popup container was never added to the activity.
		assertNull(activity.findViewById(R.id.promopopupContainer));
	}
}
