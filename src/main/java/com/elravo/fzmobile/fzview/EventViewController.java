/*
 * Shows one web event at a time in the event web view and queues the rest. A caller's
 * showEvent(url, callback) first checks that events may show, reporting a status code to the named
 * JavaScript callback, then showEventImpl loads the URL on the UI thread. The loaded page, which
 * receives this object as "FzClient", calls showEvent() to become visible and closeEvent() to hide
 * itself and start the next queued URL. The lock counter pushLock and the pushShown and needToShow
 * flags gate every step, and unlockPushes replays a deferred show once the counter reaches zero.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends BaseFzViewController implements JSWebViewListener {
    private final Logger logger = Logger.getLogger("EventViewController");

    public EventViewController(FzView fzView) {
        super(fzView);
    }

    /**
     * Status codes passed to the page callback; 200 means the event was accepted and its load
     * started.
     */
    final public static int EventStatusCodeOk = 200;
    final public static int EventStatusCodeErrorFunzayShown = 120;
    final public static int EventStatusCodeErrorEventShown = 121;
    final public static int EventStatusCodeErrorEventsNotAllowed = 122;
    final public static int EventStatusCodeErrorRendererNotLoaded = 123;

    // order pushes
    private volatile boolean pushShown = false;
    /**
     * Set when the page asked to become visible while pushes were locked, so unlockPushes can
     * replay it; while set, new events are refused with 121.
     */
    private volatile boolean needToShow = false;
    /**
     * URLs waiting for the event view; showEventImpl adds to it when blocked, and showFromQueue
     * takes them one at a time.
     */
    private ConcurrentLinkedQueue<String> pushQueue = new ConcurrentLinkedQueue<String>();
    /**
     * Events may show only at zero; starting at 1 keeps everything hidden until
     * FzController.setPushesAllowed(true) releases it.
     */
    private volatile int pushLock = 1;  // by default pushes are locked

    /**
     * Cleared after one report, so each request receives exactly one status code.
     */
    private String callbackJS = null;

    /**
     * Called from the page's JavaScript, not the UI thread, so view changes are posted; while
     * locked it only records the request.
     */
    @JavascriptInterface
    public void showEvent() {
        if (pushLock > 0) {
            needToShow = true;
        } else {
            needToShow = false;
            logger.log(Level.FINE, "showEvent");

            final EventViewController that = this;
            getFzView().runOnUiThread(new Runnable() {
                public void run() {
                    that.getWebView().setVisibility(View.VISIBLE);
                    that.getWebView().requestLayout();
                    that.getFzView().requestLayout();
                    that.getFzView().getObservable().onOfferShow();
                }
            });
        }
    }

    @JavascriptInterface
    public void closeEvent() {
        // Cleared before posting so that showFromQueue inside the runnable sees the view as free.
        pushShown = false;

        final EventViewController that = this;
        getFzView().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSWebView webEvent = that.getWebView();
                    // A blank page stops the old event's content before the view is hidden and
                    // paused.
                    webEvent.loadUrl("about:blank");
                    webEvent.setVisibility(View.INVISIBLE);
                    webEvent.requestLayout();
                    that.pauseWebView();
                    that.setHardwareLayerEnabled(false);
                    that.getFzView().getObservable().onOfferHide();
                    // Runs after pushShown is cleared, so the next queued URL can start at once.
                    that.showFromQueue();
                    logger.log(Level.FINE, "closeEvent");
                } catch (RuntimeException exc) {
                    logger.log(Level.SEVERE, "Some error at EventViewController.closeEvent", exc);
                }
            }
        });
    }

    public void lockPushes() {
        pushLock++;
        // Nesting of locks is expected to stay below four levels.
        assert(pushLock < 4);
    }

    public void unlockPushes() {
        pushLock--;
        assert(pushLock>=0);
        // With assertions off, a surplus unlock leaves the count at 0 rather than negative.
        if (pushLock < 0) pushLock = 0;
        if (pushLock == 0) {
            // A deferred show wins over the queue: the page calls showEvent() at lock 1,
            // needToShow becomes true, and unlocking to 0 replays it.
            if (needToShow) {
                showEvent();
            } else {
                showFromQueue();
            }
        }
    }

    void showEvent(String eventUrl, String callback) {
        // Stored first so isEventAvailable can report a refusal through it; on success the
        // callback gets 200 right after the load is started.
        this.callbackJS = callback;
        if (isEventAvailable()) {
            showEventImpl(eventUrl);
            callbackShowEvent(EventStatusCodeOk);
        }
    }

    void showNativeEvent(String scriptPath, String jsonData, String callback) {
        // An empty callback name means no callback.
        this.callbackJS = "".equals(callback) ? null : callback;
        if (isEventAvailable()) {
            NativeHelper.runScriptResource(scriptPath, jsonData);
        }
    }

    /**
     * True only when unlocked, no event is shown or pending, neither the loading screen nor main
     * view is visible and no native window is active; otherwise the first failing check reports
     * 122, 121, 120 or 121 in that order.
     */
    private boolean isEventAvailable() {
        boolean result = false;
        if (pushLock > 0) {
            callbackShowEvent(EventStatusCodeErrorEventsNotAllowed);
        } else {
            if (pushShown || needToShow) {
                callbackShowEvent(EventStatusCodeErrorEventShown);
            } else {
                if (getFzView().getControllerLoading().isShown() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
                    callbackShowEvent(EventStatusCodeErrorFunzayShown);
                } else {
                    if (NativeHelper.isNativeWindowActive()) {
                        callbackShowEvent(EventStatusCodeErrorEventShown);
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    // IMPLEMENTATION

    void callbackShowEvent(int code) {
        // Runs ";name(code);" in the hidden web view, e.g. "app.onEvent" with 200 gives
        // ";app.onEvent(200);"; the name is cleared even when rejected.
        if (callbackJS != null) {
            if (isCallbackName(callbackJS)) {
                String js = MessageFormat.format(";{0}({1});", callbackJS, code);
                getFzView().getControllerHidden().executeJs(js);
            } else {
                logger.log(Level.WARNING, "Invalid event callback name");
            }
            callbackJS = null;
        }
    }

    private static boolean isCallbackName(String name) {
        // Accepts only dot-separated Java identifiers; the -1 limit keeps trailing empty parts, so
        // "a.b." fails, as do "" and "1a".
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) return false;
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                // Ignorable characters are refused as well, because isJavaIdentifierPart accepts
                // them.
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) return false;
            }
        }
        return true;
    }

    void showEventImpl(String eventUrl) {
        // Rechecked because queued URLs arrive through showFromQueue without isEventAvailable; a
        // blocked URL goes to the tail of the queue.
        if (pushShown || pushLock != 0 || getFzView().getControllerLoading().isShown() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
            pushQueue.offer(eventUrl);
        } else {
            // Marked before posting so a second call in between is queued instead of loaded.
            pushShown = true;

            final String url = eventUrl;
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSWebView webEvent = getWebView();

                    // Resumed before loading because closeEvent pauses the view.
                    resumeWebView();
                    try {
                        webEvent.loadUrlWithAjax(new URI(url));
                    } catch (URISyntaxException exc) {
                        logger.log(Level.SEVERE, "Unexpected exception", exc);
                        // Nothing loads, so the event is closed as on a load error.
                        closeEvent();
                    }
                }
            });
        }
    }

    private void showFromQueue() {
        // Starts at most one queued URL; if it is still blocked, showEventImpl puts it back at the
        // tail.
        if (!pushQueue.isEmpty()) {
            showEventImpl(pushQueue.poll());
        }
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewEvent();
    }

    @Override
    public boolean onBackPressed() {
        // Lets the page's own closeEvent handler run; the back press is always consumed.
        executeJs(";closeEvent();");
        return true;
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        // Registered after each finished page so the loaded event page can call showEvent and
        // closeEvent.
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        // A failed load closes the event so the queue keeps moving.
        closeEvent();
    }
}
