// Stand-in for Amazon device messaging's handler service base: sorts the intents ADM delivers
// into registration results and messages.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	public ADMMessageHandlerBase(String name) {
		super(name);
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onUnregistered(String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			if (intent.hasExtra(EXTRA_ERROR)) {
				onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
			} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
				onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
			} else if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
				onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(intent);
		}
	}
}
