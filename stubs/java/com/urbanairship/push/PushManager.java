/*
 * Stand-in for Urban Airship's PushManager (a push service that can't be had here): it keeps the
 * user-notifications flag.
 */
package com.urbanairship.push;

public class PushManager {
	private boolean userNotificationsEnabled;

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled() {
		return userNotificationsEnabled;
	}
}
