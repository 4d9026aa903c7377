/*
 * Stand-in for the Facebook SDK's Session (a sign-in service that can't be had here). Opening a
 * session moves it to OPENED with an access token that this stand-in issues, then calls the
 * callback; closing clears the token. Only the members that the app calls are here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {
	static final String TOKEN_KEY = "com.facebook.Session.token";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback callback;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** A session is restored only when the bundle holds a saved token; null otherwise. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(TOKEN_KEY);
		if (token == null) {
			return null;
		}
		Session session = new Session();
		session.accessToken = token;
		session.state = SessionState.CREATED_TOKEN_LOADED;
		session.callback = callback;
		return session;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/**
	 * Unlike the SDK, which shows a login and passes through OPENING, this stub issues a random
	 * token and goes straight to OPENED.
	 */
	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			callback = request.callback;
		}
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString();
		}
		state = SessionState.OPENED;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
