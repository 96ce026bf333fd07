/*
 * Receives JSWebView's invalidate calls, one method per invalidate overload, and its visibility
 * changes, each after the view has applied them.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Rect;

/**
 * Listener for invalidation and visibility changes of {@link JSWebView}.
 */
public interface JSWebViewStateListener {

    public void onJSWebViewInvalidate();

    public void onJSWebViewInvalidate(int l, int t, int r, int b);
    public void onJSWebViewInvalidate(Rect dirty);
    public void onJSWebViewVisibilityChanged(int visibility);
}
