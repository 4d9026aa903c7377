/*
 * Stand-in for Google Play services' LocationClient (not served here): there is no location
 * service on this host, so connecting does nothing.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {
	public LocationClient(Context context) {
	}

	/**
	 * Never connects here, unlike Play services.
	 */
	public void connect() {
	}
}
