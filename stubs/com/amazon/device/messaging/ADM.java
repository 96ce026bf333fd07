// Stand-in for the Amazon device messaging client. No push server exists here: registering
// makes a random registration id on the device, keeps it in SharedPreferences and delivers the
// REGISTRATION intent to the app's ADM receiver (declared in its manifest), as the system would.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADM {
	private static final String PREFS = "com.amazon.device.messaging";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private static final Logger logger = Logger.getLogger("ADM");

	private final Context context;

	public ADM(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		return prefs().getString(KEY_REGISTRATION_ID, null);
	}

	public void startRegister() {
		String id = getRegistrationId();
		if (id == null) {
			id = "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "");
			prefs().edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		deliver(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
				.putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, id));
	}

	public void startUnregister() {
		String id = getRegistrationId();
		prefs().edit().remove(KEY_REGISTRATION_ID).commit();
		deliver(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
				.putExtra(ADMMessageHandlerBase.EXTRA_UNREGISTERED, id == null ? "" : id));
	}

	/**
	 * Hands the intent to each receiver of this package that the manifest declares for its action,
	 * the way a manifest broadcast is delivered: a new receiver instance and onReceive.
	 */
	private void deliver(Intent intent) {
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		if (receivers == null || receivers.isEmpty()) {
			logger.warning("No receiver for " + intent.getAction() + " in " + context.getPackageName());
			return;
		}
		for (ResolveInfo info : receivers) {
			try {
				Class<?> receiverClass = Class.forName(info.activityInfo.name, true, context.getClassLoader());
				ADMMessageReceiver receiver = (ADMMessageReceiver) receiverClass.getConstructor().newInstance();
				// Unlike the Amazon service, which answers a registration later through the
				// system, the receiver runs here on the caller's thread before startRegister or
				// startUnregister returns; a receiver class without a public no-argument
				// constructor is only logged.
				receiver.onReceive(context, new Intent(intent));
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot deliver " + intent.getAction() + " to " + info.activityInfo.name, e);
			}
		}
	}
}
