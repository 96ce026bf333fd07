/*
 * Adds nothing to the default chrome client. The constructor takes the web view but keeps no
 * reference to it.
 */
package com.elravo.fzmobile.webview;

import android.webkit.WebChromeClient;

/**
 * The chrome client of a {@link JSWebView}; lets its pages run alerts and other window calls.
 */
public class JSWebChromeClient extends WebChromeClient {
	public JSWebChromeClient(JSWebView webView) {
	}
}
