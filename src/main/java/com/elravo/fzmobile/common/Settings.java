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

	public Settings(final String appName, final String version, final String appKey, final String bid, final String pid, final boolean enableLogs) {
		this.gameValuesProvider = new SimpleGameValuesProvider(appName, version, appKey, bid, pid, enableLogs);
	}

	public GameValuesProvider getGameValuesProvider() { return gameValuesProvider;	}
	
	public URI getHost() { return gameValuesProvider.getHost();	}
}
