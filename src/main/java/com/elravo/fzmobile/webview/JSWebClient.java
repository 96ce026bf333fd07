/*
 * Forwards page started, finished and error events from the platform to the owning JSWebView's
 * listener, always passing the JSWebView rather than the platform's view. After the listener has
 * run, a finished or failed load removes and runs the callback stored for that URL.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Hands the page events of a {@link JSWebView} to its listener. A finished or failed load also
 * fires, once, the callback stored for that URL by loadUrlWithAjax.
 */
public class JSWebClient extends WebViewClient {
	private final JSWebView webView;

	public JSWebClient(JSWebView webView) {
		this.webView = webView;
	}

	private JSWebOnLoadCallback takeCallback(String url) {
		try {
			// Removing the callback as it is taken is what makes it fire only once. A null or
			// malformed URL finds no callback.
			return url == null ? null : webView.getAndRemoveCallback(new URI(url));
		} catch (URISyntaxException e) {
			return null;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		webView.getListener().onPageStarted(webView, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		webView.getListener().onPageFinished(webView, url);
		// The listener hears of the load before the callback does.
		JSWebOnLoadCallback callback = takeCallback(url);
		if (callback != null) {
			callback.onLoadSuccess();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		webView.getListener().onErrorOccured(webView, failingUrl, errorCode);
		JSWebOnLoadCallback callback = takeCallback(failingUrl);
		if (callback != null) {
			callback.onLoadFailure();
		}
	}
}
