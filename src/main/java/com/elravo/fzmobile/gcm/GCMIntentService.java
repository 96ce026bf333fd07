/*
 * Handles GCM callbacks the same way ADMMessageHandler does: messages go to PushMessager, and a
 * new registration sets the registered-on-server state in PushRegistrar to false.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;

import com.elravo.fzmobile.helpers.IoHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GCMIntentService extends GCMBaseIntentService {

	private final Logger logger = Logger.getLogger("GCMIntentService");
	
	public GCMIntentService() {
		super("");
	}
	
	@Override
	protected String[] getSenderIds (Context context) {
		// Supplies exactly one sender id, read from the gcm_sender_id property with an empty
		// string as the fallback argument.
		return new String[] {IoHelper.getProperty(context, "gcm_sender_id", "")};
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
		logger.log(Level.INFO, "Received error: " + errorId);
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		PushMessager.onMessageHandler(context, intent);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		logger.log(Level.INFO, "Received recoverable error: " + errorId);
		// Logs the error, then leaves the retry decision to the base class.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		PushRegistrar.setRegisteredOnServer(context, false);
		logger.log(Level.FINE, "Device registered in GCM");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		logger.log(Level.FINE, "Device unregistered in GCM");
	}

}
