/*
 * Starts location retrieval: when the application reports GPS enabled, a LocationClient is built
 * on the context, stored in the application's shared static field and connected.
 */
package com.britelin.amaterapp;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context c) {
		AppsBuilderApplication.mLocationClient = new LocationClient(c);
		AppsBuilderApplication.mLocationClient.connect();
	}
}
