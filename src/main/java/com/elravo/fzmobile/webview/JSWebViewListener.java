/*
 * JSWebClient calls the three page methods with the JSWebView, not the platform view.
 * onBackPressed returns whether the back key was used.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * Receives the page events of one {@link JSWebView}; see {@link JSWebViewEmptyListener}.
 */
public interface JSWebViewListener {
	boolean onBackPressed();

	void onErrorOccured(JSWebView webView, String url, int errorCode);

	void onPageFinished(JSWebView webView, String url);

	void onPageStarted(JSWebView webView, String url, Bitmap favicon);
}
