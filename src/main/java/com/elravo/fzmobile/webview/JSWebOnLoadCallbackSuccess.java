package com.elravo.fzmobile.webview;

/**
 * This is default implementation of {@link JSWebOnLoadCallback} interface.<br>
 * If you do not want to implement callback which will be invoked only on success page loading<br>
 * just use implicit empty implementation of this object. Just override {@link JSWebOnLoadCallbackSuccess#onLoadSuccess()} method.
 */
public class JSWebOnLoadCallbackSuccess implements JSWebOnLoadCallback {

	/**
	 * It will be invoked when page loaded successfully.
	 */
	@Override
	public void onLoadSuccess() {
		// Do nothing by default.
	}
	
	/**
	 * It will be invoked on fail page loading.
	 */
	@Override
	public void onLoadFailure() {
		// Do nothing by default.
	}
}
