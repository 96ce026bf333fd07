/*
 * At most one of the two methods runs, and only after the web view's listener has heard the same
 * event.
 */
package com.elravo.fzmobile.webview;

/**
 * Told once whether the page given to {@link JSWebView#loadUrlWithAjax(java.net.URI, JSWebOnLoadCallback)} loaded.
 */
public interface JSWebOnLoadCallback {
	void onLoadSuccess();

	void onLoadFailure();
}
