/*
 * Static helpers for network calls, stored settings and login views. Every request goes through
 * getRemoteFile, which runs download on a new thread: a form body is posted when data is given,
 * the answer is read as UTF-8, and any IOException becomes an empty string. Device registration,
 * page login and logout build their forms from shared preferences and the application's server
 * address. The login flow inflates a login layout, wires its confirm and cancel buttons, and hands
 * the backend's answer to prepareRunnableMainThread before touching any view.
 */
package com.britelin.amaterapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.britelin.amaterapp.AppsBuilderApplication.ABResult;
import com.britelin.amaterapp.AppsBuilderApplication.DownloadData;
import com.britelin.amaterapp.AppsBuilderApplication.OnABAuthListener;
import com.britelin.amaterapp.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.britelin.amaterapp.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	private static final String TAG = "Utilities";
	/**
	 * Marks preference keys holding push service ids; registerDevice strips it to name the form
	 * field, so an id saved for service "parse" is stored as service_parse and sent as parse.
	 */
	private static final String SERVICE_PREFIX = "service_";

	public static class FileRequestQueue {
	}

	/**
	 * Fetches url on a background thread, posting data as a form when it is not null, then hands
	 * the answer's body ("" when the request fails) to the listener on that thread.
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener,
			boolean unused) {
		// Each call starts its own thread, and the listener runs on that thread rather than the
		// main one.
		new Thread(new Runnable() {

			@Override
			public void run() {
				DownloadData response = new DownloadData();
				// Any IOException gives "", so a listener cannot tell a failed request from an
				// empty body.
				response._result = download(url, data);
				// A null listener makes the call fire-and-forget, as in registerDevice.
				if (listener != null) {
					listener.onAsyncDownloadComplete(response);
				}
			}
		}).start();
	}

	/**
	 * With data null this is a GET; otherwise setDoOutput makes it a POST with a URL-encoded form.
	 * Entries follow HashMap order joined by '&', so {user=a b, password=x} gives
	 * user=a+b&password=x or the reverse order.
	 */
	private static String download(String url, HashMap<String, String> data) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (data != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> entry : data.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					// String.valueOf turns a null value into the text null instead of making the
					// encoder throw.
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws for HTTP error statuses too, so a 4xx or 5xx answer also ends
			// as "".
			return readStream(connection.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "request failed: " + url, e);
			return "";
		}
	}

	/**
	 * Reads to the end in 4 KB chunks and decodes everything at once as UTF-8, so a multibyte
	 * character split across chunks stays intact; the stream is closed even when a read fails.
	 */
	private static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null with no network, which counts as unavailable.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Keeps the id under which an external push service knows this device; registerDevice sends it.
	 */
	public static void setServiceEvent(Context context, String service, String id) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString(SERVICE_PREFIX + service, id).commit();
	}

	/**
	 * Posts the device's Android id, the app ids and each stored service id to the register path,
	 * without waiting for the answer.
	 */
	public static void registerDevice(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		data.put("app_id", String.valueOf(AppsBuilderApplication.getAppId(activity)));
		data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		// A service id goes in after the fixed fields, so one stored as service_app_id would
		// replace the app_id value.
		for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
			if (entry.getKey().startsWith(SERVICE_PREFIX)) {
				data.put(entry.getKey().substring(SERVICE_PREFIX.length()), String.valueOf(entry.getValue()));
			}
		}
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, null, false);
	}

	/**
	 * The app JSON file in the app's cache folder, or "" when there is none.
	 */
	public static String getCacheJsonFile(Context context) {
		// path_cache is a format string filled with the app_id resource; the folder it names lies
		// under the app's files directory.
		String folder = String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id));
		try {
			return readStream(new FileInputStream(new File(new File(context.getFilesDir(), folder), "app.json")));
		} catch (IOException e) {
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		// optJSONObject gives null when mailing_list is missing or not an object, so callers must
		// handle null.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	/**
	 * Adds a new login layout to the activity's content, in place of an earlier one.
	 */
	public static View inflateLoginView(Activity activity) {
		// Removing the earlier login keeps a single view with this id, so the lookup below finds
		// the new one.
		View login = activity.findViewById(R.id.login);
		if (login != null) {
			((ViewGroup) login.getParent()).removeView(login);
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Given a parent, inflate returns the content frame rather than the new layout, so the
		// login view is found again by id.
		return activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
	}

	public static void prepareDialogStyle(Activity activity, View view) {
		view.setVisibility(View.VISIBLE);
		view.bringToFront();
	}

	/**
	 * Confirm runs yes; cancel hides the view and runs no. The password field shows only for a
	 * page login (isAuth).
	 */
	public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes, final Runnable no, boolean isAuth) {
		view.findViewById(R.id.password).setVisibility(isAuth ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing the keyboard first keeps it from staying over the page after the view is
				// hidden.
				hideSoftwareKeyboard(activity);
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		// With no focused view there is no window token, so nothing is hidden.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * A login already made passes at once; otherwise the page stays hidden while the login view
	 * asks for user and password, which the backend checks.
	 */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Any value other than -1 counts as an existing login: SUCCESS is reported at once and no
		// login view is built.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		// INVISIBLE keeps the page's layout space while the login view sits above it; only a
		// successful login below makes it visible again.
		view.setVisibility(View.INVISIBLE);
		final View login = inflateLoginView(activity);
		prepareDialogStyle(activity, login);
		final EditText mUser = (EditText) login.findViewById(R.id.email);
		final EditText mPassword = (EditText) login.findViewById(R.id.password);

		Runnable yesClick = new Runnable() {

			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("user", mUser.getText().toString());
				data.put("password", mPassword.getText().toString());
				// login_app is a format string filled with the app id and appended to the server
				// address.
				String url = app.getServer() + String.format(activity.getString(R.string.login_app), AppsBuilderApplication.getAppId(activity));
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {

							@Override
							public void run() {
								try {
									JSONObject json = new JSONObject(response._result);
									// An empty body from a failed request makes the JSONObject
									// constructor throw; like a false or missing auth it reaches
									// the wrong-password message without calling the listener, so
									// the login view stays for another try.
									if (json.optBoolean("auth")) {
										app.setTimeoutAuthentication(activity);
										app.setButtonLogout(activity, true, isHome);
										app.setUserProfile(activity, json.opt("user_profile").toString());
										login.setVisibility(View.GONE);
										view.setVisibility(View.VISIBLE);
										listener.onAuthListener(ABResult.SUCCESS);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// With a null listener, RETRY only hides the bar and leaves the
								// login form to be sent again.
								app.getAbMessageBar(activity, false).show("Wrong user or password.", "RETRY", -1, null);
							}
						});
					}
				}, false);
			}
		};
		Runnable noClick = new Runnable() {

			@Override
			public void run() {
				// Cancel reports FAILED and the page view stays INVISIBLE.
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		prepareRunnableAuth(activity, login, yesClick, noClick, true);
	}

	/**
	 * Tells the backend, ends the login at once, and hands the backend's answer to the listener.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("user_profile", app.getUserProfile(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.logout_app), AppsBuilderApplication.getAppId(activity));
		getRemoteFile(activity, url, data, listener, false);

		// This runs without waiting for the answer, so auth_timeout and user_profile are removed
		// whatever the request's outcome.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").remove("user_profile").commit();
		app.setButtonLogout(activity, false, false);
	}

	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		// getDefaultAdapter gives null on a device without Bluetooth, which reports false just as
		// a disabled adapter does; the listener is called synchronously.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
