/*
 * Extends Serializable, so implementations and all their fields must be serializable. LoginManager
 * receives the whole provider.
 */
package com.elravo.fzmobile.service;

import java.io.Serializable;
import java.net.URI;

/**
 * The game's values that the SDK sends to the portal server.
 */
public interface GameValuesProvider extends Serializable {
	String getConsumerKey();

	String getConsumerSecret();

	String getCustomGcmSenderID();

	String getGameVersion();

	URI getHost();

	String getPlayerLevel();

	boolean isDebugMode();

	boolean isGcmEnabled();
}
