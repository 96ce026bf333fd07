// Stand-in for the GCM client library's registrar. No push server exists here: registering makes
// a random registration id on the device and delivers the REGISTRATION intent to the app's
// GCMIntentService as the system would; the state is kept in SharedPreferences.
package com.elravo.fzmobile.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_MESSAGE_TYPE = "message_type";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";
	static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private static final String SERVICE_CLASS = "com.elravo.fzmobile.gcm.GCMIntentService";
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REGISTRATION_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
		throw new UnsupportedOperationException();
	}

	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		try {
			packageManager.getServiceInfo(new ComponentName(context.getPackageName(), SERVICE_CLASS), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not declare service " + SERVICE_CLASS);
		}
	}

	public static void register(Context context, String... senderIds) {
		String id = getRegistrationId(context);
		if (id.length() == 0) {
			// The sender ids are ignored and a stored id is delivered again, whereas the GCM
			// library's register always sends a new registration request with the sender ids to
			// Google's servers.
			id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
			storeRegistrationId(context, id);
		}
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
	}

	public static void unregister(Context context) {
		String id = getRegistrationId(context);
		storeRegistrationId(context, "");
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
	}

	public static String getRegistrationId(Context context) {
		// The GCM library also treats a stored id as absent once the app's version code differs
		// from the one saved with it; this stub keeps the id across updates.
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	static void storeRegistrationId(Context context, String id) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, id).commit();
	}

	private static SharedPreferences prefs(Context context) {
		Context app = context.getApplicationContext();
		return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void deliver(Context context, Intent intent) {
		context.startService(intent.setClassName(context.getPackageName(), SERVICE_CLASS));
	}
}
