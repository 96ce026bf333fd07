/*
 * Takes a one-time snapshot of every value a GameValuesProvider returns, so later changes in the
 * source provider are not seen. The values stay fixed for the life of this object, since the
 * fields are private and have no setters. The constructor calls each getter once, and every
 * accessor just returns the stored field; a null provider makes the constructor throw
 * NullPointerException. toString prints all eight fields, one per line, in declaration order.
 */
package com.elravo.fzmobile.service;

import java.net.URI;
import java.text.MessageFormat;

public class SafeProvider implements GameValuesProvider{
	private String consumerKey;
	private String consumerSecret;
	private String gameVersion;
	private String playerLevel;
	private URI host;
	private boolean debugMode;
	private boolean gcmEnabled;
	private String gcmCustomSenderID;
	private static final long serialVersionUID = -5596545870487177681L;
	
	public SafeProvider (GameValuesProvider provider){
		consumerKey = provider.getConsumerKey();
		consumerSecret = provider.getConsumerSecret();
		gameVersion = provider.getGameVersion();
		playerLevel = provider.getPlayerLevel();
		host = provider.getHost();
		debugMode = provider.isDebugMode();
		gcmEnabled = provider.isGcmEnabled();
		gcmCustomSenderID = provider.getCustomGcmSenderID();
		
	}
	public String getConsumerKey(){
		return consumerKey;
	}
	
	
	public String getConsumerSecret(){
		return consumerSecret;
	}
	
	
	public String getCustomGcmSenderID(){
		return gcmCustomSenderID;
	}
	public String getGameVersion(){
		return gameVersion;
	}
	public URI getHost(){
		return host;
	}
	
	
	public String getPlayerLevel(){
		return playerLevel;
	}
	
	
	public boolean isDebugMode(){
		return debugMode;
	}
	
	
	public boolean isGcmEnabled(){
		return gcmEnabled;
	}
	
	public String toString(){
		return MessageFormat.format("consumerKey: {0}\n" +
				"consumerSecret: {1}\n" +
				"gameVersion: {2}\n" +
				"playerLevel: {3}\n" +
				"host: {4}\n" +
				"debugMode: {5}\n" +
				"gcmEnabled: {6}\n" +
				"gcmCustomSenderID: {7}\n"
				, consumerKey, consumerSecret, gameVersion, playerLevel, host, debugMode, gcmEnabled, gcmCustomSenderID);
	}
}
