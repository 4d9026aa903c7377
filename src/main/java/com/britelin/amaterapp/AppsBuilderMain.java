/*
 * Drives the launch screen. An empty FrameLayout becomes the page, and the application's init
 * reports the mode the launch runs in. A push launch shows the notification text from the intent
 * in a message bar and stops there. Otherwise the cached app JSON must pass the integrity check
 * before the page login runs, and only a SUCCESS from that login starts the chained jobs.
 */
package com.britelin.amaterapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.britelin.amaterapp.AppsBuilderApplication.ABMode;
import com.britelin.amaterapp.AppsBuilderApplication.ABResult;
import com.britelin.amaterapp.AppsBuilderApplication.OnABAuthListener;
import com.britelin.amaterapp.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher: it starts the app through init, then runs the home page's login, the mailing
 * list, the promo popup and the beacons, each when the one before calls back.
 */
public class AppsBuilderMain extends Activity {

	/**
	 * Callback through which init reports the launch mode; onCreate passes one that branches on
	 * PUSH.
	 */
	public interface OnABModeListener {
		public void callback(AppsBuilderApplication.ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View page = new FrameLayout(this);
		setContentView(page);

		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {

			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					// The pushed text arrives as a string extra; in MessageBar.show, -1 means no
					// icon and a null listener means the button only hides the bar.
					app.getAbMessageBar(AppsBuilderMain.this, true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
					return;
				}
				JSONObject json = AppsBuilderApplication.getJsonApp(AppsBuilderMain.this);
				// Invalid content ends the launch here, so neither the login nor the chained jobs
				// run; a launch with no cached JSON expects this message and no promo popup.
				if (app.checkForIntegrity(AppsBuilderMain.this, json) == ABResult.FAILED) {
					app.getAbMessageBar(AppsBuilderMain.this, false).show("The app content is not valid.", "OK", -1, null);
					return;
				}
				app.checkForAuth(AppsBuilderMain.this);
				app.checkAuthApp(AppsBuilderMain.this, page, json, new OnABAuthListener() {

					@Override
					public void onAuthListener(ABResult result) {
						// Any other result starts nothing further.
						if (result == ABResult.SUCCESS) {
							startupChain(app);
						}
					}
				}, true);
			}
		});
	}

	/**
	 * Each job starts only from the previous job's callback, and its result is ignored, so a
	 * FAILED mailing list still leads to the promo popup and then the beacons; the last callback
	 * does nothing.
	 */
	private void startupChain(final AppsBuilderApplication app) {
		app.mailingList(this, new OnJobCompleteListener() {

			@Override
			public void callback(ABResult result) {
				app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {

					@Override
					public void callback(ABResult result) {
						app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {

							@Override
							public void callback(ABResult result) {
							}
						});
					}
				});
			}
		});
	}
}
