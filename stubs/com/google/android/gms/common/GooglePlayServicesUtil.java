// Stand-in for Google Play services' availability check: this device has no Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// The context is ignored; the library checks the Play services package actually installed.
		return ConnectionResult.SERVICE_MISSING;
	}
}
