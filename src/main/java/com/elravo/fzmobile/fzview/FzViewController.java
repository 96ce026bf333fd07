/*
 * Base for a controller tied to one FzView. Subclasses name their web view, and the pause and
 * resume calls forward to that web view.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.webview.JSWebView;

/**
 * Drives one of FzView's web views.
 */
public abstract class FzViewController {
	private final FzView fzView;

	public FzViewController(FzView fzView) {
		this.fzView = fzView;
	}

	public FzView getFzView() {
		return fzView;
	}

	protected abstract JSWebView getWebView();

	/** Returns true if the controller consumed the back key. */
	public abstract boolean onBackPressed();

	public void pauseWebView() {
		getWebView().onPause();
	}

	public void resumeWebView() {
		getWebView().onResume();
	}
}
