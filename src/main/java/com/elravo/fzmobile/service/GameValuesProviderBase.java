/*
 * Subclasses supply only the key, secret, version, host and player level. Each of the three
 * defaults here can be overridden, as SimpleGameValuesProvider does for isGcmEnabled.
 */
package com.elravo.fzmobile.service;

/**
 * Defaults for the values a game need not give: no debug mode, pushes through GCM with the
 * default sender id.
 */
public abstract class GameValuesProviderBase implements GameValuesProvider {
	private static final long serialVersionUID = 1L;

	@Override
	public String getCustomGcmSenderID() {
		return null;
	}

	@Override
	public boolean isDebugMode() {
		return false;
	}

	@Override
	public boolean isGcmEnabled() {
		return true;
	}
}
