/*
 * Stand-in for Urban Airship's AirshipConfigOptions (a push service that can't be had here): the
 * public fields that the app sets.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	/**
	 * Reads no properties file here, unlike the SDK.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
