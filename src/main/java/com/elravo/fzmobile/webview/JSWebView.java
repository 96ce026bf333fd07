/*
 * A WebView set up for web content: init installs its own client and chrome client, turns on
 * JavaScript, DOM storage and caching, and exposes the view itself to page scripts as
 * browserObject. loadUrlWithAjax loads a template page whose base URL is the target's origin. Page
 * scripts report the outcome through onAjaxSuccess or onAjaxError, and a success is accepted only
 * when its origin matches the ajaxHost recorded by the latest load. Per-page load callbacks are
 * kept by host plus path until getAndRemoveCallback hands them out. Cookie helpers, a JavaScript
 * zoom helper, and forwarding of invalidation and visibility to a JSWebViewStateListener complete
 * the class.
 */
package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.Templates;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WebView which has additional features.<br>
 * <br>
 * Use {@link #setListener(JSWebViewListener)} to set {@link JSWebViewListener}.<br>
 * Use {@link #loadUrlWithAjax(URI)} to load URL through an ajax template page.<br>
 * Use {@link #setCookie(String, String)} and {@link #setCookie(String, String, String)} to set cookies.<br>
 */
public class JSWebView extends WebView {
	
	/**
	 * Shared by every instance as the initial listener; setListener asserts that the current
	 * listener is still this one, so a listener is meant to be set only once per view.
	 */
	private static JSWebViewListener defaultListener = new JSWebViewEmptyListener();
	
	private volatile JSWebChromeClient jsWebChromeClient;

    private volatile JSWebClient jsWebClient;

    private JSWebViewStateListener stateListener;
	
	private final Logger logger = Logger.getLogger(JSWebView.class.getSimpleName());

    private JSWebViewListener listener = defaultListener;
	
	/**
	 * Keyed by getUriHash, so two URIs that differ only in scheme, port or query share one entry.
	 */
	private Map<String, JSWebOnLoadCallback> callbacks = new HashMap<String, JSWebOnLoadCallback>();
	
	/**
	 * Initial scale as a fraction, where 1.0 means 100 percent; setScaleJs divides by it.
	 */
	private volatile float currentScale = 1.0f;

	/**
	 * Origin of the most recent loadUrlWithAjax call. It is written on the caller's thread and
	 * read by onAjaxSuccess on the JavaScript bridge thread, hence volatile. Only one ajax load is
	 * matched at a time, so a newer call replaces the expected origin.
	 */
	private volatile String ajaxHost;

	public JSWebView(Context context) {
		super(context);
		init();
	}

	public JSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public JSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Builds the Expires attribute for a cookie header, or an empty string for null. The date is
	 * now plus the given seconds, written in GMT with US day and month names so the format does
	 * not follow the device locale; 3600 gives a value one hour ahead.
	 */
	private String getCookieExpiresString(Integer expiresAfterSeconds) {
		final String result;
		
		if (expiresAfterSeconds == null) {
			result = "";
		} else {
			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			final String formatedDate = simpleDateFormat.format(getDateOfSecondsFromNow(expiresAfterSeconds));
			result = MessageFormat.format("Expires={0}", formatedDate);
		}
		
		return result;
	}
	
	private Date getDateOfSecondsFromNow(int n) {
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, n);
		
		return calendar.getTime();
	}
	
	private String getUriHash(URI uri) {
		if (uri == null) {
			throw new NullPointerException("uri must not be null");
		}
		
		return new StringBuilder()
				.append(uri.getHost())
				.append(uri.getPath())
				.toString();
	}

	private static String getOrigin(URI uri) {
		final String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
		return new StringBuilder()
				.append(uri.getScheme()).append("://")
				.append(uri.getHost()).append(port)
				.toString();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// Skipped in the layout editor, where the view gets none of the clients, settings or the
		// browserObject bridge below. The bridge exposes this view's @JavascriptInterface methods
		// to page scripts.
		if (!isInEditMode()) {
			jsWebClient = new JSWebClient(this);
			jsWebChromeClient = new JSWebChromeClient(this);
			this.setWebViewClient(jsWebClient);
			this.setWebChromeClient(jsWebChromeClient);
			this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
			this.setHorizontalScrollBarEnabled(false);
			this.setVerticalScrollBarEnabled(false);
			this.setBackgroundColor(Color.TRANSPARENT);

            // Falls back to the external cache when the internal one is null. If both are null,
            // the app cache path, app cache and file access settings are left untouched.
            File cacheDir = getContext().getCacheDir();
            if (cacheDir == null) {
                cacheDir = getContext().getExternalCacheDir();
            }

            if (cacheDir != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
                }
                getSettings().setAppCachePath(cacheDir.getAbsolutePath());

                File filesDir = getContext().getFilesDir();
                if (filesDir != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    getSettings().setDatabasePath(new File(filesDir.getPath(), "databases").getAbsolutePath());
                }
                getSettings().setAllowFileAccess(true);
                getSettings().setAppCacheEnabled(true);
            }
            getSettings().setDomStorageEnabled(true);
			// default cache behaviour
			getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			// disable pinch support
			getSettings().setSupportZoom(false);
			getSettings().setBuiltInZoomControls(false);
			// enable js
			getSettings().setJavaScriptEnabled(true);
			// increase priority
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            }
			// enable popups
			this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// enable bridge between JS and Android
			this.addJavascriptInterface(this, "browserObject");
			//legacy call keep webview in focus
			setFocusOnTouchListener();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setFocusOnTouchListener() {
		// Requests focus on press and release and returns false, so the touch still goes through
		// the view's normal touch handling.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
		});
	}

    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
    }


    /**
     * Posts to the view's message queue, so the script runs as a javascript: URL on the UI thread
     * whichever thread calls this. The script is passed as a format argument, so its quotes and
     * braces are not interpreted by MessageFormat.
     */
    public void executeJs(final String js) {
        post(new Runnable() {
            @Override
            public void run() {
                String url = MessageFormat.format("javascript:{0}", js);
                JSWebView.this.loadUrl(url);
            }
        });
    }

    /**
     * Hands out the callback stored for the URI's host and path and removes it, so each callback
     * is returned at most once; returns null when none was stored.
     */
    JSWebOnLoadCallback getAndRemoveCallback(URI uri) {
		if (uri == null) {
			throw new NullPointerException("uri must not be null");
		}
		
		final JSWebOnLoadCallback result;
		final String key = getUriHash(uri);
		if ((callbacks.containsKey(key))) {
			result = callbacks.get(key);
			callbacks.remove(key);
		} else {
			result = null;
		}
		
		return result;
	}
	
	JSWebViewListener getListener() {
		return listener;
	}

    @Override
    public void invalidate() {
        super.invalidate();
        // The state listener is null until setStateListener is called. Each invalidate overload
        // forwards to the matching listener method after the view has done its own invalidation.
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate();
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        super.invalidate(dirty);
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate(dirty);
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
        if (stateListener != null) {
            stateListener.onJSWebViewInvalidate(l, t, r, b);
        }
    }

	/**
	 * Loads the given html with the assets root as base url.
	 */
	public void loadDataWithRoot(String data) {
		loadDataWithBaseURL(Constants.DEFAULT_DATA_ROOT, data, "text/html", "UTF-8", null);
	}
	
	/**
	 * Loads url through an ajax template page.
	 * You may need to execute {@link #loadUrlWithAjax(URI, JSWebOnLoadCallback)} instead.<br>
	 * <br>
	 * @param uri - Url to load.
	 */
	public void loadUrlWithAjax(URI uri) {
		// PATH and URL in the template both receive the full URI string, and HOST receives its
		// origin. ajaxHost is set before the load is queued, so a reply for this load can be
		// matched. The view's context must be an Activity, since the cast for runOnUiThread fails
		// otherwise.
		final String path = uri.toString();
		final String port;
		if (uri.getPort() == -1) {
			port = "";
		} else {
			port = ":" + uri.getPort();
		}
		final String host = new StringBuilder()
				.append(uri.getScheme()).append("://")
				.append(uri.getHost()).append(port)
				.toString();

		final String ajaxHtmlFinal = Templates.getAjax().replace("PATH", path).replace("URL", uri.toString()).replace("HOST", host);
		ajaxHost = host;
		
		Activity activity = (Activity) getContext();
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Using the target origin as base URL gives the template page that origin.
				JSWebView.this.loadDataWithBaseURL(host, ajaxHtmlFinal, "text/html", null, null);
			}
		});
	}

	/**
	 * Loads url through an ajax template page.
	 * You may need to execute it instead of {@link #loadUrlWithAjax(URI)}<br>
	 * <br>
	 * The callback is stored under the uri hash (host and path).<br>
	 * <br>
	 * @param uri - Url to load.
	 *
	 * @param callback - Callback, which will be executed when page loaded.
	 */
	public void loadUrlWithAjax(URI uri, JSWebOnLoadCallback callback) {
		// With assertions enabled, storing a second callback for the same host and path before the
		// first is taken fails; otherwise put replaces the earlier callback.
		String hash = getUriHash(uri);
		assert(!callbacks.containsKey(hash));
		callbacks.put(hash, callback);
		
		loadUrlWithAjax(uri);
	}
	

	/**
	 * "Java" - "JavaScript" interface callback.
	 * This callback will be invoked if Ajax loading throws error.
	 * 
	 * @param tid
	 * @param url
	 * @param errorCode
	 */
	@JavascriptInterface
	public void onAjaxError(String tid, String url, int errorCode) {
		// Reports the ajax failure through the same client error path as a normal load failure,
		// with an empty description.
		jsWebClient.onReceivedError(this, errorCode, "", url);
	}

	/**
	 * "Java" - "JavaScript" interface callback.
	 * This callback will be invoked if Ajax loading succeed.
	 * 
	 * @param tid
	 * @param url
	 * @param source
	 */
	@JavascriptInterface
	public void onAjaxSuccess(String tid, final String url, final String source) {
		final String expectedHost = ajaxHost;
		if (url == null || expectedHost == null) {
			logger.log(Level.WARNING, "Ajax result ignored: no matching request");
			return;
		}
		try {
			if (!getOrigin(new URI(url)).equalsIgnoreCase(expectedHost)) {
				logger.log(Level.WARNING, url + " ignored: host does not match requested host");
				return;
			}
		} catch (URISyntaxException e) {
			logger.log(Level.WARNING, url + " ignored: malformed url");
			return;
		}

		Activity activity = (Activity) getContext();

		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				logger.log(Level.FINE, url + " loaded with ajax");
				// Loads the fetched source with the reported url as base, so relative links in it
				// resolve against that url.
				JSWebView.this.loadDataWithBaseURL(url, source, "text/html", null, null);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// The listener gets the back key first; the default WebView handling runs only
					// when it returns false.
					return listener != null && listener.onBackPressed() || super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets cookie to target url.
	 * 
	 * @param url - Url of target.
	 * @param cookieHeader - Cookie header.
	 */
	public void setCookie(String url, String cookieHeader) {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}
		if (cookieHeader == null) {
			throw new NullPointerException("cookieHeader must not be null");
		}
		
		// CookieSyncManager is created before CookieManager is used, and sync runs after setting
		// even when setting failed with an SQLiteException, which is only logged.
		final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getContext());
		final CookieManager cookieManager = CookieManager.getInstance();
		
		cookieManager.setAcceptCookie(true);
		try {
			cookieManager.setCookie(url, cookieHeader);
		} catch (SQLiteException e) {
			logger.log(Level.WARNING, "Known bug on HTC devices and some others. Set cookie does not work.");
		}
		cookieSyncManager.sync();
	}
	
	/**
	 * Sets cookie to target url.
	 * 
	 * @param url - Url of target.
	 * @param name - Cookie name.
	 * @param value - Cookie value.
	 */
	public void setCookie(String url, String name, String value) {
		setCookie(url, name, value, null);
	}
	
	/**
	 * Sets cookie to target url.
	 * 
	 * @param url - Url of target.
	 * @param name - Cookie name.
	 * @param value - Cookie value.
	 * @param expiresAfterSeconds - Seconds in future in which cookie will be expired.
	 */
	public void setCookie(String url, String name, String value, Integer expiresAfterSeconds) {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}
		if (name == null) {
			throw new NullPointerException("name must not be null");
		}
		if (value == null) {
			throw new NullPointerException("value must not be null");
		}
		
		// For name a, value b and 3600 seconds this yields "a=b; Expires=" followed by the GMT
		// date one hour ahead; without expiry the header ends in "; " with nothing after it.
		final String cookieHeader = MessageFormat.format("{0}={1}; {2}"
				, name, value, expiresAfterSeconds != null ? getCookieExpiresString(expiresAfterSeconds) : "");
		setCookie(url, cookieHeader);
	}

	@Override
	public void setInitialScale(int scaleInPercent) {
		super.setInitialScale(scaleInPercent);
		// Stores the percentage as a fraction, so 150 becomes 1.5.
		currentScale = scaleInPercent / 100f;
	}

	public void setListener(JSWebViewListener listener) {
		// Enforced only with assertions enabled; null is always rejected.
		assert (this.listener == defaultListener);
		if (listener == null) {
			throw new NullPointerException("listener must not be null");
		}
		this.listener = listener;
	}

	public void setScaleJs(float scale) {
		// The zoom is scale divided by currentScale over density: with scale 1, an initial scale
		// of 150 percent and density 3.0 it is 1 / (1.5 / 3.0) = 2.0. Without a setInitialScale
		// call, currentScale stays 1.0.
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

		// compensate the initial scale for the screen density
		final String jsDocumentZoom = MessageFormat.format("javascript:document.body.style.zoom = {0};", String.valueOf((scale / (currentScale / displayMetrics.density))));
		loadUrl(jsDocumentZoom);
	}

    public void setStateListener(JSWebViewStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (stateListener != null) {
            stateListener.onJSWebViewVisibilityChanged(visibility);
        }
    }
}
