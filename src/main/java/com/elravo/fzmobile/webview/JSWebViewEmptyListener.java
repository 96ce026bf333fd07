/*
 * Supplies no-op versions of every JSWebViewListener callback. JSWebView starts each instance with
 * one shared copy of it until setListener replaces it. Subclasses override only the callbacks they
 * need, and the rest stay silent.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;

/**
 * This is default implementation of {@link JSWebViewListener} interface.<br>
 * If you do not want to implement callback which will be invoked on certain cases	<br>
 * just use implicit empty implementation of this object. Just override needed methods.
 */
public class JSWebViewEmptyListener implements JSWebViewListener {

    /**
     * It will be invoked when back key pressed.
     * 
     * @return true if function handled back press,
     *         false to pass event down the line.
     */
    @Override
    public boolean onBackPressed() {
        // Returning false makes JSWebView's back key handling fall through to the default WebView
        // behaviour, so with this listener the back key acts as if no listener were set.
        return false;
    }

	/**
	 * It will be invoked when error occured.<br>
     * Default implementation does nothing.
     * 
     * @param webView - {@link JSWebView} Webview which page was loaded and error occured.
     * @param url - {@link String} Page url that failed to load.
     * @param errorCode - {@link Integer} The error code corresponding to an ERROR_* value.
     */
	@Override
	public void onErrorOccured(JSWebView webView, String url, int errorCode) {
		// Do nothing by default.
	}
	
	/**
	 * It will be invoked when page loading finished.<br>
	 * Default implementation does nothing.
	 * 
     * @param webView - {@link JSWebView} Webview which page was loaded.
     * @param url - {@link String} Loaded page url.
     */
	@Override
	public void onPageFinished(JSWebView webView, String url) {
		// Do nothing by default.
	}

	/**
	 * It will be invoked when page loading started.<br>
	 * Default implementation does nothing.
	 * 
     * @param webView - {@link JSWebView} Webview which page is loading.
     * @param url - Page url.
     */
	@Override
	public void onPageStarted(JSWebView webView, String url, Bitmap bitmap) {
		// Do nothing by default.
	}

}
