/*
 * Drives the main web view that shows Funzai content for a location. showFunzai resets the
 * per-load flags, builds the URI and loads it. The page's "main_view_ready" message reveals the
 * view and hides the loading overlay. cancelLoading marks the load cancelled; the next finish or
 * ready event turns that into closeFunzay through onCancel. Errors on the current host show an
 * error page. retry either reloads, when the service reports a login, or starts FzService and
 * blanks the view. The "fbconnect" command runs a Facebook authorization and passes the token to a
 * page callback.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.facebook.FacebookCallback;
import com.elravo.fzmobile.facebook.FacebookProvider;
import com.elravo.fzmobile.facebook.FacebookProvider3;
import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MainFzViewController extends BaseFzViewController implements PrivateEventsObserver, JSWebViewListener {

	enum CancelledState {
		/**
		 * loading the Funzai is not cancelled
		 */
		NOT_CANCELLED,
		/**
		 * loading the Funzai is cancelled while the FzView is not hidden at the moment; 
		 * the similar behavior as when the page is loaded: Funzai wrapper should be hidden
		 */
		CANCELLED_FZ_NOT_HIDDEN,
		/**
		 * the FzView is hidden and the wrapper is hidden if loaded
		 */
		CANCELLED_FZ_HIDDEN,
	}

	private final Logger logger = Logger.getLogger("MainFzViewController");

	/**
	 * Set by an error on the current host. While set, finish handling for the load is skipped;
	 * showFunzai, retry and waitingFunzai clear it.
	 */
	private volatile boolean errorOccured = false;

	public static final String FBCONNECT = "fbconnect";

	/**
	 * Replaceable through setFacebookProvider.
	 */
	private FacebookProvider facebook = new FacebookProvider3();

	/**
	 * URI of the load in progress. Error and finish URLs are matched against its host.
	 */
	private volatile URI currentUri;

	/**
	 * Makes the finish handling in onPageFinished run at most once per load.
	 */
	private volatile boolean pageLoadFinishProcessed;

	/**
	 * Null until showFunzai or waitingFunzai runs; null matches no branch in onPageFinishedImpl.
	 */
	private volatile CancelledState cancelled;

	public MainFzViewController(FzView fzView) {
		super(fzView);
		fzView.getController().addObserver(this);
	}

	/**
	 * params[0] is the dotted name of the page callback and params[1] the array of permissions. A
	 * JSON error is logged and no callback is made.
	 */
	private void connectWithFacebook(final JSONArray params) {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final String callback = params.getString(0);
					JSONArray args = params.getJSONArray(1);
					ArrayList<String> permissions = new ArrayList<String>();
					for (int i = 0; i < args.length(); ++i)
						permissions.add(args.getString(i));

					facebook.authorize((Activity) getContext(), permissions, new FacebookCallback() {
						@Override
						public void onError() {
							String js = callbackInvocation(callback, "null");
							executeJs(js);
						}

						@Override
						public void onSuccess() {
							String token = facebook.getAccessToken();
							// The token goes in as a quoted JS string; failure or a missing token
							// passes JS null.
							String js = callbackInvocation(callback, token == null ? "null" : JSONObject.quote(token));
							executeJs(js);
						}
					});
				}
				catch (JSONException e) {
					logger.log(Level.SEVERE, "Unexpected json error", e);
				}
			}
		});
	}

	/**
	 * Builds JS that walks the dotted name from window and calls the function with its parent as
	 * this. For "a.b.c" it calls window.a.b.c with this = window.a.b. It does nothing if the path
	 * breaks or the end is not a function. The argument is inserted raw, so it must already be a
	 * JS literal.
	 */
	private static String callbackInvocation(String callback, String argument) {
		return ";(function(n,a){var o=window,f=window,p=n.split('.');"
				+ "for(var i=0;i<p.length&&f!=null;i++){o=f;f=f[p[i]];}"
				+ "if(typeof f==='function'){f.call(o,a);}})("
				+ JSONObject.quote(callback) + "," + argument + ");";
	}

	private void onCancel() {
		// Moving to CANCELLED_FZ_HIDDEN keeps later finish events from closing again.
		cancelled = CancelledState.CANCELLED_FZ_HIDDEN;
		closeFunzay();
	}

	private void onPageFinishedImpl() {
		// NOT_CANCELLED reveals and focuses the view; CANCELLED_FZ_NOT_HIDDEN closes;
		// CANCELLED_FZ_HIDDEN does nothing. The overlay is hidden in every case.
		if (cancelled == CancelledState.NOT_CANCELLED) {
			getFzView().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getWebView().setVisibility(View.VISIBLE);
					getWebView().requestLayout();
					getWebView().requestFocus(View.FOCUS_DOWN);
				}
			});
		} else if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
			onCancel();
		}
		getFzView().getControllerLoading().hide();
	}

	void cancelLoading() {
		// The state is set before the stop is posted, so finish callbacks caused by stopping
		// already see the cancel.
		cancelled = CancelledState.CANCELLED_FZ_NOT_HIDDEN;
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().stopLoading();
			}
		});
	}

	@Override
	protected void command(String action, JSONArray params) {
		if (action.equals(FBCONNECT)) {
			connectWithFacebook(params);
		} else {
			super.command(action, params);
		}

	}

	@Override
	protected void executeJs(final String jsCode) {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The URL check runs on the UI thread, where the web view is read.
				String url = getFzView().getWebViewMain().getUrl();
				// skip the message while the Funzai is not loaded
				if (url != null && !url.equals("")) {
					MainFzViewController.super.executeJs(jsCode);
				}
			}
		});
	}

	@Override
	protected JSWebView getWebView() {
		return getFzView().getWebViewMain();
	}

	public void hideFunzai() {
		JSWebView webView = getWebView();
		// onPageFinished ignores about:blank, so blanking does not count as a Funzai load.
		webView.loadUrl("about:blank");
		webView.setVisibility(View.INVISIBLE);
		webView.requestLayout();
		getFzView().getControllerMain().pauseWebView();
	}

	void onActivityResult(int requestCode, int resultCode, Intent data) {
		facebook.onActivityResult((Activity) getContext(), requestCode, resultCode, data);
	}

	@Override
	public boolean onBackPressed() {
		if (getWebView().getVisibility() == View.VISIBLE) {
			// While the view is visible, back goes to the page's HistoryBack and is consumed.
			getWebView().executeJs("HistoryBack()");
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onErrorOccured(JSWebView view, String url, int errorCode) {
		// Only errors on the current host count, and only when not cancelled. A 401 starts a
		// retry, and the error page is still shown.
		if (url.contains(currentUri.getHost())) {
			if (cancelled == CancelledState.NOT_CANCELLED) {
				if (errorCode == 401) {
					retry();
				}
				errorOccured = true;
				int stringCode = errorCode == Constants.ERROR_CODE_AUTHORIZE ? LocalizedStrings.FUNZAY_AUTH_ERROR : LocalizedStrings.FUNZAY_HTTP_ERROR;
				showErrorPage(LocalizedStrings.get(stringCode));
			}
		}
	}

	@Override
	public void onJsMessage(String type, String message) {
		// Readiness comes from the page itself, not from the web view's finish callback.
		if (type.equals(getClass().getName()) && message.equals("main_view_ready")) {
			onPageFinishedImpl();
		}
	}

	@Override
	public void onPageFinished(JSWebView view, String url) {
		// about:blank is ignored. The default data root only settles a pending cancel and hides
		// the overlay. Any other URL gets the FzClient interface and, for clan pages, a scale.
		if ("about:blank".equals(url)) {
			return;
		} else if (Constants.DEFAULT_DATA_ROOT.equals(url)) {
			if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
				onCancel();
			}
			getFzView().getControllerLoading().hide();
		} else {
			getWebView().addJavascriptInterface(this, "FzClient");
			try {
				URI uri = new URI(url);
				String path = uri.getPath();
				if(path != null && path.startsWith(Constants.Location.PAGE_CLANS.toString())){
					float density = getContext().getResources().getDisplayMetrics().density;
					// Scales the view to cover a 1024x768 layout. Example: density 2 with 1024 x
					// 600 gives 2.0 and 2.56, and the larger value, 2.56, is used.
					float scaleWidth = 1024.f / getWebviewWidth() * density;
					float scaleHeight = 768.f / getWebviewHeight() * density;
					float scale = Math.max(scaleWidth, scaleHeight);
					getFzView().getControllerMain().scaleWebView(scale);
				}
			} catch (URISyntaxException ex) {
				logger.log(Level.WARNING, "Can't parse main view url", ex);
			}
			// The first finish on the current host without an error only settles a pending cancel;
			// revealing the view waits for "main_view_ready".
			if (!errorOccured && currentUri != null 
						&& url.contains(currentUri.getHost()) && !pageLoadFinishProcessed) {
				pageLoadFinishProcessed = true;
				if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
					onCancel();
				}
			}
		}
	}

	@Override
	public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
	}

	@Override
	@JavascriptInterface
	public void retry() {
		// With a logged-in service, the same URI is reloaded hidden and the overlay returns to its
		// previous content. No service, no login or a RemoteException leads instead to a service
		// start and a blanked view.
		FzServiceInterface fzService = getFzView().getFzService();
		if (fzService != null) {
			try {
				if(fzService.isLoggedIn()){
					logger.log(Level.FINE, "retry only reload");
					getFzView().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							errorOccured = false;
							pageLoadFinishProcessed = false;
							JSWebView webView = getWebView();
							resumeWebView();
							webView.loadUrlWithAjax(currentUri);
							// Stays hidden until "main_view_ready" reveals it.
							webView.setVisibility(View.INVISIBLE);
						}
					});
					getFzView().getControllerLoading().showPrevious();
					return;
				}
			} catch (RemoteException e) {
				//ignore, restart service instead
			}
		}
		logger.log(Level.FINE, "retry with restart service");
		Context context = getFzView().getContext();
		context.startService(new Intent(context, FzService.class));
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getFzView().getControllerMain().hideFunzai();
			}
		});
		getFzView().getControllerLoading().showPrevious();
	}

	void setFacebookProvider(FacebookProvider facebook) {
		this.facebook = facebook;
	}

	/**
	 * Resets the per-load flags before loading. If building or loading the URI fails, the overlay
	 * is hidden and onHide fired.
	 */
	public void showFunzai(Constants.Location location, String data) {
		errorOccured = false;
		cancelled = CancelledState.NOT_CANCELLED;

		pageLoadFinishProcessed = false;
		JSWebView webView = getWebView();
		resumeWebView();
		try {
			currentUri = getMainViewUri(location, data);
			webView.loadUrlWithAjax(currentUri);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error occured on showFunzai", ex);
			getFzView().getControllerLoading().hide();
			getFzView().getObservable().onHide();
		}
	}

	/**
	 * Resets the error and cancel flags without starting a load.
	 */
	public void waitingFunzai() {
		errorOccured = false;
		cancelled = CancelledState.NOT_CANCELLED;
	}
}
