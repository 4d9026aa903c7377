/*
 * Holds app-wide state for the Android process. On creation it starts push services with
 * credentials kept in private shared preferences. init then sets layout flags, demo mode, the
 * server URL and location retrieval, and tells a listener whether to start in push, demo or
 * release mode. Persisted settings all live in one preferences file, while the app definition
 * JSON, the app id, the image queue and loader, and the location client are kept in static fields
 * so later calls reuse them. Startup steps such as the mailing-list prompt, promo popup, beacon
 * sync and auth check report completion through callbacks. Facebook login keeps the calling
 * activity and listener in fields until the session callback fires.
 */
package com.britelin.amaterapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.britelin.amaterapp.Other.MessageBar;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so every Facebook session state change arrives in call, which
 * hands it to facebookView.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	private static final String TAG = "AppsBuilderApplication";

	/**
	 * 1024 * 1024 * 4 = 4,194,304, the size value handed to BitmapLruImageCache when
	 * getImageLoader first builds the loader.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;

	/**
	 * Receives the outcome of an auth step; checkAuthApp and the Facebook login flow deliver to
	 * it.
	 */
	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	public interface ABSwipeToRefreshListener {

		public void onRefresh();

	}

	/**
	 * In this class FAILED comes only from checkForIntegrity and from facebookView when the
	 * registration reply cannot be parsed; other paths report SUCCESS.
	 */
	public enum ABResult {
		SUCCESS, FAILED
	}

	/**
	 * Reported by init: PUSH when the launching intent carries the push extra, otherwise DEMO or
	 * RELEASE according to the demo string resource.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}

	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;

	public static final int AB_NOTIFICATION_PUSH = 1;
	/**
	 * Extra key that init looks for on the launching activity's intent to decide on push mode.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.britelin.amaterapp.PUSH_INTENT";

	public static final int AB_NOTIFICATION_AUDIO = 0;

	/**
	 * Name of the private preferences file used for every setting this class persists.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.britelin.amaterapp.AB_SHARED_PREFERENCES";
	public static final String AB_BROADCAST = "com.britelin.amaterapp.intent.action.broadcast";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_BEACONS_SERVICES = "com.britelin.amaterapp.intent.action.beacons_services";
	public static final String AB_SERVICES = "com.britelin.amaterapp.intent.action.services";

	/**
	 * Static so the parsed app definition survives across activities; filled by setJsonApp or
	 * lazily by getJsonApp.
	 */
	private static JSONObject jsonApp;
	private static RequestQueue requestImgQueue;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	/**
	 * Zero means not yet known; getAppId then parses the app_id string resource.
	 */
	private static int APP_ID;
	/**
	 * Set only by init from the demo resource; static so isDemoApp can be called without an
	 * instance.
	 */
	private static boolean demo;
	/**
	 * Base URL for remote calls; getServer replaces it with the baseurl resource whenever the app
	 * is not in demo mode.
	 */
	private String server;
	private boolean noLandscape;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean gpsEnabled;

	private boolean isLayoutTabSlide;
	private MediaPlayer player;

	private static WebView advWebView;

	/**
	 * Public and static; no method of this class assigns it, so getGoogleServicesLocationClient
	 * returns whatever value it holds after its setup call.
	 */
	public static LocationClient mLocationClient;

	/**
	 * Set true once facebookLoginClicked starts opening a session.
	 */
	public boolean facebookSessionStarted = false;
	/**
	 * Holds the feed last parsed by getFeed.
	 */
	private JSONObject feeds;

	/**
	 * authCallback and activity are stored by facebookLoginClicked and read later by facebookView;
	 * a second login call before the first completes replaces both.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;

	@Override
	public void onCreate() {
		// Push registration runs here, before any activity exists, using whatever credentials
		// setParseInfo and setUrbanairshipInfo have persisted.
		super.onCreate();
		registerToExternalPushService(getApplicationContext());
	}

	/**
	 * Parse is initialized in both branches. With stored credentials it tags the installation with
	 * the stored appsbuilderid, saves it in the background and reports the installation id through
	 * Utilities.setServiceEvent. Urban Airship takes off only when a non-empty gcm_sender is
	 * stored.
	 */
	public void registerToExternalPushService(Context context) {
		JSONObject parseInfos = getParseInfo(context);
		if (parseInfos.has("application_id")) {
			Log.i("XXX", "PARSE ENABLED");
			String applicationId = parseInfos.optString("application_id");
			String clientKey = parseInfos.optString("client_key");
			Parse.initialize(context, applicationId, clientKey);
			ParseInstallation.getCurrentInstallation().put("appsbuilderid", getAppsBuilderId(getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();

			Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
		} else {
			// non utilizzo questo servizio
			Log.i("XXX", "switch off parse");
			Parse.initialize(context, "", "");
		}

		JSONObject urbanAirshipInfos = getUrbanairshipInfo(this);
		// Both checks are needed: the key must exist and also hold non-empty text, otherwise
		// Airship is not started at all.
		if (urbanAirshipInfos.has("gcm_sender") && !TextUtils.isEmpty(urbanAirshipInfos.optString("gcm_sender"))) {
			Log.i("XXX", "URBAN ENABLED");
			String gcmSender = urbanAirshipInfos.optString("gcm_sender");
			String appKey = urbanAirshipInfos.optString("app_key");
			String appSecret = urbanAirshipInfos.optString("app_secret");
			// Starts from the defaults loaded for this context and overrides only the sender and
			// the development key and secret; inProduction false makes Airship use those
			// development credentials.
			AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
			options.gcmSender = gcmSender;
			options.developmentAppKey = appKey;
			options.developmentAppSecret = appSecret;
			options.inProduction = false;

			options.additionalGCMSenderIds = new String[] { "YOUR_GCM_SENDER_ID_1", "YOUR_GCM_SENDER_ID_2" };

			UAirship.takeOff(this, options);
			PushManager pushManager = UAirship.shared().getPushManager();

			// Enable user notifications
			if (pushManager != null) {
				pushManager.setUserNotificationsEnabled(true);
			}

		}

	}

	/**
	 * A push launch returns early: none of the layout, server or location setup below runs, only
	 * PUSH is reported. Otherwise layout flags reset to false, the demo and gps resources are
	 * read, the default server is stored, location retrieval starts, the device is registered, and
	 * DEMO or RELEASE is reported last.
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener onABModeListener) {
		if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			onABModeListener.callback(ABMode.PUSH);

		} else {

			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);

			setNoLandscape(false);
			// Only the exact text "1" turns demo on; any other value, such as "true", gives
			// release mode.
			setAppDemo(getString(R.string.demo).equals("1") ? true : false);
			// Passing null makes setServer fall back to the baseurl resource and persist it.
			setServer(activity, null);

			setGpsEnabled(getString(R.string.gps).equals("1") ? true : false);

			AppsBuilderExtra abExtra = new AppsBuilderExtra();
			abExtra.initUserLocationRetrieve(activity, this);

			Utilities.registerDevice(activity);

			// registro sempre, anche se non dovesse servire
			enableBluetoothNotification(getApplicationContext(), true);

			if (isDemoApp()) {
				onABModeListener.callback(ABMode.DEMO);
			} else {
				// Release mode only; app_id must parse as an int or a NumberFormatException
				// propagates out of init.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				onABModeListener.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * True only when the app JSON has a beacons array with at least one element.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean flag = false;
		if (AppsBuilderApplication.getJsonApp(activity).has("beacons")) {

			JSONArray ibeacons = AppsBuilderApplication.getJsonApp(activity).optJSONArray("beacons");
			if (ibeacons.length() > 0) {
				flag = true;
			}

		}
		return flag;
	}

	/**
	 * Fetches the bar and re-initializes it for this activity and style on every call before
	 * returning it.
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean isSuccess) {
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, isSuccess);
		return mMessageBar;
	}

	/**
	 * When no location client is set yet, setUserLocationRetrieve creates and connects one.
	 */
	public static LocationClient getGoogleServicesLocationClient(Context c) {
		if (mLocationClient == null) {
			AppsBuilderExtra abExtra = new AppsBuilderExtra();
			abExtra.setUserLocationRetrieve(c);
		}

		return mLocationClient;
	}

	private void setAppDemo(boolean b) {
		demo = b;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * Built once on first call, with a path made from the path_cache resource formatted with
	 * app_id plus "/images"; later calls return the same queue and ignore the activity passed.
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images");
		}
		return requestImgQueue;
	}

	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	/**
	 * Creates the memory cache and loader together on first call; both sit on the single image
	 * queue, so later callers share cached bitmaps.
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}

		return mImageLoader;
	}

	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	private void setGpsEnabled(Boolean b) {
		gpsEnabled = b;
	}

	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Writes isEnabled as auth_buttonMenuLogout and isMenu as auth_buttonMenuLogoutHome, each
	 * committed separately; both read back as false when never written.
	 */
	public void setButtonLogout(Context context, boolean isEnabled, boolean isMenu) {

		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("auth_buttonMenuLogout", isEnabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", isMenu).commit();

	}

	public boolean getButtonLogoutEnabled(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

		return settings.getBoolean("auth_buttonMenuLogout", false);

	}

	public boolean isButtonMenuLogoutHome(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);

	}

	/**
	 * Persisted flag read by isEnabledBluetoothNotification, which defaults to false when it was
	 * never written.
	 */
	public void enableBluetoothNotification(Context context, boolean b) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", b).commit();
	}

	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean enabled) {
		isLayoutFixedMenu = enabled;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean isLayoutTab) {
		this.isLayoutTab = isLayoutTab;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
		this.isLayoutTabSlide = isLayoutTabSlide;
	}

	/**
	 * Stores the three values as one JSON string under "urbanairship", read back by
	 * getUrbanairshipInfo on the next registerToExternalPushService.
	 */
	public static void setUrbanairshipInfo(Context context, String gcmSender, String appKey, String appSecret) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		if (gcmSender == null && appKey == null && appSecret == null) {
			editor.remove("urbanairship").commit();
		}
		JSONObject instance = new JSONObject();
		try {
			// org.json drops a key when put gets a null value, so a null sender leaves no
			// gcm_sender key and push setup skips Airship.
			instance.put("gcm_sender", gcmSender);
			instance.put("app_key", appKey);
			instance.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", instance.toString()).commit();
	}

	/**
	 * The "{}" default yields an empty object when nothing is stored, so
	 * registerToExternalPushService finds no gcm_sender.
	 */
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Both null removes the entry, so the next getParseInfo returns an empty object and Parse
	 * starts without credentials; a single null value is simply left out of the stored JSON.
	 */
	public static void setParseInfo(Context context, String applicationId, String clientKey) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		if (applicationId == null && clientKey == null) {
			editor.remove("parse").commit();
		} else {
			JSONObject instance = new JSONObject();
			try {
				instance.put("application_id", applicationId);
				instance.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", instance.toString()).commit();
		}
	}

	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Starting from an empty object keeps the result non-null if the stored text fails to
		// parse, since registerToExternalPushService calls has on it directly.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Stores the current time in epoch milliseconds under auth_timeout; getTimeoutAuthentication
	 * returns -1 when it was never set.
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1L);
	}

	/**
	 * Read-and-clear: the first call on a fresh preferences file returns true and writes false, so
	 * every later call, even in the same run, returns false.
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean isFirstStart = settings.getBoolean("first_start", true);
		if (isFirstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}

		return isFirstStart;
	}

	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}

	/**
	 * Returns an empty string when no id has been stored.
	 */
	public static String getAppsBuilderId(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String appsbuilderid = settings.getString("appsbuilderid", "");
		return appsbuilderid;
	}

	/**
	 * Static assignment, so getAppId returns this value afterwards without reading resources.
	 */
	public void setAppId(Activity activity, int appId) {
		AppsBuilderApplication.APP_ID = appId;
	}

	/**
	 * Null or empty text falls back to the baseurl resource; the chosen value is saved under
	 * "server" so getServer can restore it in demo mode after a restart.
	 */
	public void setServer(Activity activity, String server) {
		if (server == null || TextUtils.isEmpty(server)) {
			this.server = activity.getString(R.string.baseurl);
		} else {
			this.server = server;
		}

		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();

	}

	/**
	 * Outside demo mode the result is always the baseurl resource, whatever setServer stored. In
	 * demo mode the field is used, and when it is null the persisted "server" value is restored,
	 * defaulting to baseurl.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);

		} else if (this.server == null) {
			SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			this.server = settings.getString("server", getString(R.string.baseurl));
		}

		return this.server;
	}

	/**
	 * A value of 0 counts as unset, so an app_id resource of 0 would be parsed again on every
	 * call.
	 */
	public static int getAppId(Context c) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(c.getString(R.string.app_id));
		}

		return APP_ID;
	}

	/**
	 * Stashes the feed in preferences under a key made from the current millisecond and returns
	 * it; the caller hands the key to getFeed. Two calls in the same millisecond share a key, so
	 * the later one overwrites the earlier.
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {

		String key = String.valueOf(System.currentTimeMillis());
		try {

			activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * One-shot handoff: the entry is removed right after reading, so a second read of the same key
	 * finds the empty default.
	 */
	public JSONObject getFeed(Activity activity, String key) {
		String sFeeds = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();

		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return feeds;
	}

	/**
	 * Null is ignored, keeping the previous cached and stored definition; otherwise memory and the
	 * "json" preference are updated together.
	 */
	public static void setJsonApp(Context context, JSONObject jsonApp) {
		if (jsonApp != null) {
			AppsBuilderApplication.jsonApp = jsonApp;

			SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", jsonApp.toString()).commit();

		}
	}

	/**
	 * Lookup order is the static field, then the "json" preference, then
	 * Utilities.getCacheJsonFile when the preference is empty.
	 */
	public static JSONObject getJsonApp(Context context) {

		if (jsonApp == null) {
			String sInfos = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");

			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(context);
			}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// getAppId parses the resource if needed; the loaded definition is then written back
			// to memory and preferences through setJsonApp, which skips null.
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);

			}
		}
		return jsonApp;
	}

	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	public boolean getFacebookAuthenticate() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("facebookAuth", false);
	}

	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}

	public boolean getMailingListRegistered() {
		return getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("mailing_list", false);
	}

	/**
	 * One MediaPlayer per application instance, created on first request and shared by every
	 * caller.
	 */
	public MediaPlayer getMediaPlayer() {

		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * SUCCESS only when app is non-null and holds a categories array with at least one entry.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject app) {

		if (app != null && app.has("categories") && app.optJSONArray("categories").length() > 0) {
			return ABResult.SUCCESS;
		} else {
			return ABResult.FAILED;
		}

	}

	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}

	/**
	 * Auth applies only when pocLevel has a pageoption.auth object. A missing "enable" defaults to
	 * true, so an auth object without it still requires login. Otherwise the listener gets SUCCESS
	 * at once on the calling thread.
	 */
	public void checkAuthApp(final Activity activity, final View view, JSONObject pocLevel, final OnABAuthListener listener, final boolean isHome) {

		JSONObject jAuth = null;
		boolean isAuthEnabled = false;
		try {
			// If pageoption is present but not an object, the chained call throws
			// NullPointerException, caught below, so jAuth stays null and access is granted.
			if (pocLevel != null && pocLevel.has("pageoption")) {
				jAuth = pocLevel.optJSONObject("pageoption").optJSONObject("auth");
			}
			if (jAuth != null) {
				isAuthEnabled = jAuth.optBoolean("enable", true);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (jAuth != null && isAuthEnabled) {

			// The check is posted to the UI thread; with a null activity prepareRunnableMainThread
			// drops it and the listener is never called.
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		} else {
			// è tutto accessibile
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}

	/**
	 * A null parent silently drops the runnable; runOnUiThread runs it immediately when already on
	 * the UI thread and posts it otherwise.
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {

		if (parent != null) {
			parent.runOnUiThread(runnable);

		}

	}

	/**
	 * Clears both logout button flags only when the app JSON has a pageoption object without an
	 * auth key; a missing pageoption leaves them unchanged.
	 */
	public void checkForAuth(Activity activity) {

		JSONObject json = getJsonApp(activity);
		try {
			JSONObject pageoption = json.optJSONObject("pageoption");
			if (pageoption != null) {
				if (!pageoption.has("auth")) {
					setButtonLogout(activity, false, false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The prompt appears only when the mailing-list config is enabled and the user is not yet
	 * registered; otherwise callback gets SUCCESS at once. Both a valid email and a refusal mark
	 * the user registered, so the prompt is not shown again.
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {

			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");

			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {

					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					// Looks the field up in the activity's hierarchy rather than in the view
					// captured when the dialog was built.
					EditText mEmail = (EditText) activity.findViewById(R.id.email);
					String email = mEmail.getText().toString();
					EmailValidator validator = EmailValidator.getInstance();
					// Empty input is rejected before the Apache Commons validator checks the
					// address format.
					if (TextUtils.isEmpty(email) || !validator.isValid(email)) {
						cancel = true;

					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);
					if (cancel) {
						// An invalid address leaves the dialog in place and does not call
						// callback, so the flow waits for another yes or no.
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {

							}
						});

					} else {

						// impostare la preferenza del salvataggio aggiornato
						setMailingListRegistered(true);
						// ascondo la vista di login
						activity.findViewById(R.id.login).setVisibility(View.GONE);

						HashMap<String, String> data = new HashMap<String, String>();
						// Endpoint is the current server plus the mailing_list_register resource;
						// the address is sent as "email" and the null listener means the reply is
						// ignored.
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", email);

						Utilities.getRemoteFile(activity, sUrl, data, null, false);

						// The completion callback fires only after the user taps OK on the thanks
						// message.
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);

							}
						});

					}

				}
			};
			// Declining is stored the same way as registering.
			final Runnable noClick = new Runnable() {

				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);

				}
			};

			// Builds the dialog on the UI thread: sets the message and an empty email field, then
			// Utilities.prepareRunnableAuth wires the yes and no actions.
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					View view = Utilities.inflateLoginView(activity);

					Utilities.prepareDialogStyle(activity, view);
					TextView message = (TextView) view.findViewById(R.id.message);

					EditText mEmail = (EditText) view.findViewById(R.id.email);

					message.setText(mailingListMessage);

					mEmail.setHint("email@");

					mEmail.setText("");
					mEmail.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					mEmail.setVisibility(View.VISIBLE);

					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);

				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}

	}

	/**
	 * Fetches the popup text from the get_promo_popup endpoint for this app id. An empty message
	 * means SUCCESS immediately; otherwise the popup shows and SUCCESS follows the OK tap. Any
	 * exception while handling the reply also reports SUCCESS, so startup continues whatever the
	 * server returns.
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));

		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {

				try {
					JSONObject json = new JSONObject(response._result);

					final String content = json.optString("message");

					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {

						// Posting to the content view runs the inflation on the UI thread
						// regardless of which thread delivered the download.
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						container.post(new Runnable() {

							@Override
							public void run() {
								AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
								// Inflating with container as root attaches the layout to it and
								// returns the root, hence the findViewById for the popup
								// container.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});

								// Uses the server as base URL so relative links in the HTML
								// resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);

	}

	/**
	 * mHierarchy holds child indexes from the top. For [2, 0] the loop moves into
	 * categories[2].child, then sets categories[2].child[0].child to childCategories. Only the
	 * cached JSON in memory changes, and an out-of-range index throws JSONException, caught here,
	 * leaving the tree as it was.
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> mHierarchy, JSONArray childCategories) {
		if (!(mHierarchy == null || mHierarchy.size() == 0)) {
			try {
				JSONArray categories = AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				while (i < mHierarchy.size() - 1) {
					categories = categories.getJSONObject(mHierarchy.get(i)).getJSONArray("child");
					i++;
				}
				categories.getJSONObject(mHierarchy.get(i)).put("child", childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the same index path as addContentToTree and returns the node reached; a null or empty
	 * path returns the whole app JSON, and a broken path returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> mHierarchy) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		if (mHierarchy != null && mHierarchy.size() != 0) {
			try {
				try {
					JSONArray categories = json.getJSONArray("categories");

					int i = 0;
					while (i < mHierarchy.size() - 1) {
						categories = categories.getJSONObject(mHierarchy.get(i)).getJSONArray("child");

						i++;
					}

					json = categories.getJSONObject(mHierarchy.get(i));

				} catch (NullPointerException e) {
					e.printStackTrace();

					json = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();

				json = null;
			}
		}
		return json;
	}

	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}

	public interface OnSuccessListener {
		public void callback(boolean successCalled);
	}

	/**
	 * Carries a download's text and its bundle of arguments to OnAsyncDownloadCompleteListener.
	 */
	static final class DownloadData {

		public String _result;
		public Bundle _args;

	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject response);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}

	/**
	 * Saves activity and callback for facebookView. A session is restored from savedInstanceState
	 * when possible, otherwise built with applicationId, then made active, and opened for read
	 * when a cached token is loaded. From CREATED, CLOSED_LOGIN_FAILED or CLOSED, with network, a
	 * fresh session opens for read and a closed one goes through openActiveSession; without
	 * network a message bar is shown.
	 */
	public void facebookLoginClicked(Activity activity, String applicationId, Bundle savedInstanceState, OnABAuthListener callback) {

		this.activity = activity;
		this.authCallback = callback;

		Session session = null;

		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(applicationId).build();

			}
			Session.setActiveSession(session);

			// CREATED_TOKEN_LOADED means a cached token exists, so the session can open with it.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));

			}
		}
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;

					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
				MessageBar mMessageBar = app.getAbMessageBar(activity, true);
				mMessageBar.show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	/**
	 * Each state change is passed on; facebookView acts only once the session is opened.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);

	}

	/**
	 * The server registration runs on a separate thread; the auth callback gets its result on the
	 * main thread, FAILED when the reply holds no user_profile. The activity and callback fields
	 * come from the last facebookLoginClicked call.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			// Persisted before the server call, so the flag is true even if registration later
			// fails.
			setFacebookPreferences(true);
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					final AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());

					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer()
							+ String.format(AppsBuilderApplication.this.getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));
					// The Facebook access token is sent to the facebook_register endpoint as
					// "token".
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(AppsBuilderApplication.this.getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							ABResult result = ABResult.SUCCESS;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// The profile is saved as JSON text; enabledUserProfile later
								// judges it by length.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());

							} catch (Exception e) {
								result = ABResult.FAILED;
							}
							final ABResult authResult = result;
							prepareRunnableMainThread(activity, new Runnable() {

								@Override
								public void run() {
									authCallback.onAuthListener(authResult);
								}
							});

						}
					}, false);

				}
			});
			thread.start();

		} else if (facebookSessionStarted && session.isClosed()) {

		}

	}

	/**
	 * Closes the active session, clears its cached token and stores facebookAuth as false; an
	 * already closed session is left alone.
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			// clear your preferences if saved
			app.setFacebookPreferences(false);
		}
	}

	/**
	 * With no beacons callback gets SUCCESS at once. Otherwise all stored beacons are disabled,
	 * the stored ids are collected, and each JSON beacon is updated by id or added with its own
	 * values, so stored rows whose id is no longer listed keep the state disableAllBeacons left.
	 * Bluetooth is checked last.
	 */
	public void beacons(Activity activity, final OnJobCompleteListener callback) {
		if (!AppsBuilderApplication.hasBeacons(activity)) {

			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				// Ids are gathered before the loop so each JSON beacon can be matched with
				// contains to choose update or insert.
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();

				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);

					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					}
				}
				dbHelper.close();

				Utilities.verifyBluetooth(activity, new OnSuccessListener() {

					@Override
					public void callback(boolean response) {

						// The bluetooth result is ignored; SUCCESS is reported either way.
						callback.callback(ABResult.SUCCESS);
					}
				});

			}
		}
	}

	/**
	 * Stored as raw text under user_profile; getUserProfile returns an empty string when none is
	 * saved.
	 */
	public void setUserProfile(Context context, String profile) {
		SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}

	public String getUserProfile(Context c) {
		SharedPreferences settings = c.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String profile = settings.getString("user_profile", "");
		return profile;
	}

	/**
	 * Length above 3 counts as a profile: an empty string or "{}" of length 2 gives false, while
	 * an object with any field is longer.
	 */
	public boolean enabledUserProfile(Context c) {
		String profile = getUserProfile(c);
		return profile.length() > 3;
	}
}
