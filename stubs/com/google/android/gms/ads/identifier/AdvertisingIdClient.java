// Stand-in for Google Play services' advertising id client: without Play services there is no
// advertising id, so the lookup fails the way it does on a device lacking them.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

	public static final class Info {
		private final String id;

		private Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		// The library signals missing Play services with GooglePlayServicesNotAvailableException;
		// this stub throws IOException even then.
		throw new IOException("Google Play services are missing on this device");
	}
}
