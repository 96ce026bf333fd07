/*
 * Wraps the GameValuesProvider that supplies the game's configuration. The provider is either
 * passed in or built as a SimpleGameValuesProvider from raw key, secret, host, version, level and
 * push flag values.
 */
package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.service.SimpleGameValuesProvider;

import java.io.Serializable;
import java.net.URI;

public class Settings implements Serializable {
	private static final long serialVersionUID = 4725585270278730860L;
	
	private final GameValuesProvider gameValuesProvider;
	
	public Settings(final GameValuesProvider gameValuesProvider) {
		this.gameValuesProvider = gameValuesProvider;
	}

	public Settings(final String consumerKey, final String consumerSecret, final String host, final String gameVersion, final String playerLevel, final boolean gcmEnabled) {
		this.gameValuesProvider = new SimpleGameValuesProvider(consumerKey, consumerSecret, host, gameVersion, playerLevel, gcmEnabled);
	}

	public GameValuesProvider getGameValuesProvider() { return gameValuesProvider;	}
	
	/**
	 * Delegates to the provider on every call rather than holding its own copy of the host.
	 */
	public URI getHost() { return gameValuesProvider.getHost();	}
}
