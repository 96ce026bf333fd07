/*
 * Supplies game values to GameValuesProviderBase: constant consumer key and secret strings, the
 * level and version passed to the constructor, and a host URI.
 */
package ru.teltevex.fishing2;

import com.elravo.fzmobile.service.GameValuesProviderBase;

import java.net.URI;
import java.net.URISyntaxException;

public class GIValues extends GameValuesProviderBase {


	private static final long serialVersionUID = -1078909608275197387L;
	private int level = 0;
	private String version = "1.0";
	
	public GIValues(final int _level, final String _versio)
	{
		level = _level;
		version = _versio;
	}
	
    @Override
    public String getConsumerKey()
    {
        return "YOUR_CONSUMER_KEY";
    }

    @Override
    public String getConsumerSecret()
    {
        return "YOUR_CONSUMER_SECRET";
    }

    @Override
    public URI getHost()
    {
        URI host = null;
        try {
            // The host comes from the fishing2.portal system property, or from a fixed default
            // when the property is unset. An invalid URI is printed and null is returned.
            host = new URI(System.getProperty("fishing2.portal", "https://mobile.game-insight.com"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return host;
    }

    @Override
    public String getPlayerLevel()
    {
        // The level is reported as a decimal string, e.g. 12 gives "12".
        return Integer.toString(level);
    }

    @Override
    public String getGameVersion()
    {
        return version;
    }

}
