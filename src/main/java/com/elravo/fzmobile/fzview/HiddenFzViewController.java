/*
 * Runs a hidden web view that loads the host's "/scripts" page and serves as a JavaScript channel.
 * Scripts sent through executeJsSafely wait in a queue until the page sends "fzclient_ready". The
 * start script then runs, followed by the queued scripts in order; the queue's monitor guards both
 * the queue and the loaded flag. A load error schedules a reload after a delay that grows by 1.5x,
 * up to 60 s. Token-update messages record the push registration result through PushRegistrar.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class HiddenFzViewController extends BaseFzViewController implements PrivateEventsObserver, JSWebViewListener{
	
	private final Logger logger = Logger.getLogger("HiddenFzViewController");

	public static final String HIDDEN_VW_START_JS = "onSDKStart();";
	public static final String HIDDEN_VW_RESUME_JS = "onSDKResume();";
	public static final String HIDDEN_VW_PAUSE_JS = "onSDKPause();";
	public static final String HIDDEN_VW_MVW_READY_JS = "onJSWebViewReady();";

	/**
	 * Delay in ms before the next reload after an error. It is volatile because the background
	 * threads started by onErrorOccured write it.
	 */
	private volatile long loadTimeout = MIN_LOAD_TIMEOUT_MS;

	private static final long MIN_LOAD_TIMEOUT_MS = 5000;
	private static final long MAX_LOAD_TIMEOUT_MS = 60000;
	private static final float LOAD_TIMEOUT_STEP = 1.5f;
	/**
	 * Set once fz-client reports ready. Until then scripts are queued, and pause and resume
	 * scripts are skipped.
	 */
	private volatile boolean hiddenWebViewLoaded;

	/**
	 * Scripts waiting for fz-client. Its monitor is also held when the loaded flag flips, so no
	 * script can be lost between the flush and the switch.
	 */
	private List<String> jsToExecute = Collections.synchronizedList(new LinkedList<String>());

	public HiddenFzViewController(FzView fzView) {
		super(fzView);
		// Registers this controller as an observer on the view's controller.
		getFzView().getController().addObserver(this);
	}

	/**
	 * The absolute path "/scripts" replaces any path on the host URI. Returns null if resolving
	 * throws.
	 */
	private URI getHiddenWebViewUri() {
		URI uri = null;
		try {
			URI fzHost = getFzView().getHost();
			uri = fzHost.resolve("/scripts");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", e);
		}
		return uri;
	}

	/**
	 * Holding the queue lock makes the loaded check and the add or execute one step relative to
	 * the flush in onJsMessage.
	 */
	public void executeJsSafely(String js) {
		synchronized (jsToExecute) {
			if(!hiddenWebViewLoaded)
			{
				jsToExecute.add(js);
			}
			else{
				getWebView().executeJs(js);
			}
		}
	}

	@Override
	protected JSWebView getWebView() {
		return getFzView().getWebViewHidden();
	}

	public void loadHiddenWebviewUrl() {
		URI hiddenWebViewUri = getHiddenWebViewUri();
		getFzView().getWebViewHidden().loadUrl(hiddenWebViewUri.toString());
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onErrorOccured(JSWebView view, String url, int errorCode) {

		// The sleep runs on a new thread so the UI thread is not blocked. The reload is posted
		// back to the UI thread only if the view is still alive. Successive errors wait 5000,
		// 7500, 11250, 16875, 25312 ms, and so on, then stay at 60000.
		new Thread() {
			@Override
			public void run() {
				SystemHelper.sleep(loadTimeout);
				// The compound assignment multiplies in float and truncates back to long, so 16875
				// * 1.5 = 25312.5 becomes 25312.
				loadTimeout *= LOAD_TIMEOUT_STEP;
				if (loadTimeout > MAX_LOAD_TIMEOUT_MS) {
					loadTimeout = MAX_LOAD_TIMEOUT_MS;
				}
				if (getFzView().isAlive()) {
					getFzView().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadHiddenWebviewUrl();
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onJsMessage(String type, String message) {
		// Only messages whose type equals this class's fully qualified name are handled.
		if (type.equals(getClass().getName())) {
			if (message.equals("fzclient_ready")) {
				// fz-client is loaded: run the start script and flush the queued calls
				executeJs(HIDDEN_VW_START_JS);
				synchronized (jsToExecute) {
					// The start script is sent before any queued script.
					hiddenWebViewLoaded = true;
					for (String js : jsToExecute) {
						executeJs(js);
					}
					jsToExecute.clear();
				}
			} else if (message.equals("rpc_token_update_error")) {
				// Records whether the push token reached the server, based on the page's report.
				PushRegistrar.setRegisteredOnServer(getContext(), false);
			} else if (message.equals("rpc_token_update_sucess")) {
				PushRegistrar.setRegisteredOnServer(getContext(), true);
			}
		}
	}

	@Override
	public void onPageFinished(JSWebView view, String url) {
		// Exposes this object to the page's scripts as FzClient after each load.
		getWebView().addJavascriptInterface(this, "FzClient");
	}

	@Override
	public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
	}

	public void onPause() {
		// Pause and resume scripts sent before fz-client is ready are dropped, not queued.
		if(hiddenWebViewLoaded){
			getFzView().getWebViewHidden().executeJs(HIDDEN_VW_PAUSE_JS);
		}
	}

	public void onResume() {
		if(hiddenWebViewLoaded){
			getFzView().getWebViewHidden().executeJs(HIDDEN_VW_RESUME_JS);
		}
	}

}
