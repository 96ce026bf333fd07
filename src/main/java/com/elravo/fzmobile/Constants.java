/*
 * Holds app-wide constants: base URIs for the production, RC and test hosts, a push-click callback
 * URI, preference and setting key names, placeholder IDs, an empty-page URL and HTML body, and
 * numeric error codes. Every URI is parsed once at class load through hostURI, so a malformed
 * literal leaves that field null rather than failing class initialization. Location wraps a page
 * path so that pages compare, hash and print by their path text.
 */
package com.elravo.fzmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Constants {
    /**
     * Each host field is built by hostURI during class initialization, so callers get null if its
     * literal fails to parse.
     */
    public static final URI HOST_URI_PRODUCTION = hostURI("https://mobile.portal.example");
    public static final URI HOST_URI_RC = hostURI("http://rcmobile.portal.example");
    public static final String FUNZAY_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final URI HOST_URI_TEST = hostURI("http://testmobile.portal.example");
    public static final String GCM_SENDER_ID = "gcm_sender_id";
    public static final String DEFAULT_DATA_ROOT = "file:///android_asset/";
    public static final String EVENTS_PATH = "/events/push/";
    public static final String EVENTS_NUMBER = "events_number";
    public static final String NEWS_NUMBER = "news_number";
    public static final URI GCM_CLICK_CALLBACK_URI = hostURI("https://push.portal.example/event/open/");
    public static final String PUSH_TOKEN = "push_token";
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    public static final String KEY_SETTINGS = "KEY_SETTINGS";
    public static final String KEY_XLD_COOKIE = "KEY_XLD_COOKIE";
    public static final String HIDDEN_PATH = "/scripts";

    public static final String EMPTY_HTML_URL = "about:blank";
    public static final String EMPTY_HTML = "<html><body></body></html>";
    public static final int VERSION = 20902;
    /**
     * Error codes are distinct small integers from 1 to 5, and failure handling is expected to
     * compare against these values.
     */
    public static final int ERROR_CODE_CONNECT_TIMEOUT = 1;
    public static final int ERROR_CODE_AUTHORIZE = 2;
    public static final int ERROR_CODE_HOST_NOT_FOUND = 3;
    public static final int ERROR_CODE_IO = 4;
    public static final int ERROR_CODE_NETWORK_UNAVAILABLE = 5;

    public static class Location {
        public final static Location PAGE_SUPPORT_FAQ = new Location("/support/faq");
        public final static Location PAGE_SUPPORT_NEW = new Location("/support/new");
        public final static Location PAGE_SUPPORT_HISTORY = new Location("/support/history");

        public final static Location PAGE_GAMES = new Location("/games");
        public final static Location PAGE_NEWS_FEED = new Location("/newsfeed");

        public final static Location PAGE_PROFILE = new Location("/profile");
        public final static Location PAGE_CLANS = new Location("/clans");
        public final static Location PAGE_NEWS = new Location("/news");

        /**
         * Wraps the empty path, so its toString returns an empty string.
         */
        public final static Location PAGE_EMPTY = new Location("");

        /**
         * A null passed to the constructor would make equals and hashCode throw
         * NullPointerException.
         */
        private final String location;

        public Location(String location) {
            this.location = location;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by path string, so new Location("/games") equals PAGE_GAMES although
            // they are different objects; hashCode uses the same string, so the two agree.
            if(o instanceof Location) {
                return this.location.equals(((Location) o).location);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return location.hashCode();
        }

        @Override
        public String toString() {
            return location;
        }
    }

    /**
     * Parses the literal, and on URISyntaxException logs at SEVERE and returns null instead of
     * throwing.
     */
    private static URI hostURI(String host) {
        URI hostUri = null;

        try {
            hostUri = new URI(host);
        } catch (URISyntaxException e) {
            Logger.getLogger("URI parser").log(Level.SEVERE, "Some error on parsing String to URI");
        }

        return hostUri;
    }
}
