/*
 * Stand-in for Urban Airship's UAirship (a push service that can't be had here): takeOff makes
 * the shared instance with its PushManager; nothing is sent anywhere.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
	private static UAirship sharedAirship;

	private final PushManager pushManager = new PushManager();

	/**
	 * Both arguments are ignored in this stub.
	 */
	public static void takeOff(Application application, AirshipConfigOptions options) {
		sharedAirship = new UAirship();
	}

	public static UAirship shared() {
		return sharedAirship;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
