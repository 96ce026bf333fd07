// Stand-in for the GCM client library's base intent service: sorts the intents GCM delivers
// into registration results and messages, keeping the registration id as GCMRegistrar reads it.
package com.elravo.fzmobile.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected String[] getSenderIds(Context context) {
		return senderIds;
	}

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (registrationId != null) {
				GCMRegistrar.storeRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
				String old = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
				GCMRegistrar.storeRegistrationId(context, "");
				onUnregistered(context, old);
			} else if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR)) {
				// Every error goes straight to onError; the GCM client library instead hands
				// SERVICE_NOT_AVAILABLE to onRecoverableError and, when that returns true, retries
				// registration with backoff, which this stub never does.
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			if (GCMRegistrar.MESSAGE_TYPE_DELETED.equals(intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE))) {
				onDeletedMessages(context, parseTotal(intent));
			} else {
				onMessage(context, intent);
			}
		}
	}

	private static int parseTotal(Intent intent) {
		Object total = intent.getExtras() == null ? null : intent.getExtras().get(GCMRegistrar.EXTRA_TOTAL_DELETED);
		if (total instanceof Number) {
			return ((Number) total).intValue();
		}
		try {
			return total == null ? 0 : Integer.parseInt(total.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
