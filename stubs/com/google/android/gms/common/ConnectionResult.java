// Stand-in for Google Play services' ConnectionResult codes (Play services are not in this build).
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
