/*
 * Holds values fixed at construction. The host string is parsed once into a URI, and the other
 * values are returned as given.
 */
package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * Game values given as plain strings, the host among them.
 */
public class SimpleGameValuesProvider extends GameValuesProviderBase {
	private static final long serialVersionUID = 1L;

	private final String consumerKey;
	private final String consumerSecret;
	private final URI host;
	private final String gameVersion;
	private final String playerLevel;
	private final boolean gcmEnabled;

	public SimpleGameValuesProvider(String consumerKey, String consumerSecret, String host, String gameVersion, String playerLevel, boolean gcmEnabled) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		// URI.create throws IllegalArgumentException for a malformed host, so a bad host fails at
		// construction rather than at login.
		this.host = URI.create(host);
		this.gameVersion = gameVersion;
		this.playerLevel = playerLevel;
		this.gcmEnabled = gcmEnabled;
	}

	@Override
	public String getConsumerKey() {
		return consumerKey;
	}

	@Override
	public String getConsumerSecret() {
		return consumerSecret;
	}

	@Override
	public String getGameVersion() {
		return gameVersion;
	}

	@Override
	public URI getHost() {
		return host;
	}

	@Override
	public String getPlayerLevel() {
		return playerLevel;
	}

	@Override
	public boolean isGcmEnabled() {
		// Replaces the base default of true with the constructor's choice, while the custom sender
		// id stays null from the base.
		return gcmEnabled;
	}
}
