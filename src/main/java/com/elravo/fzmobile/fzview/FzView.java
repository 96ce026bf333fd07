/*
 * Builds the portal overlay from five full-size web views stacked in add order, so the loading
 * wrapper, added last, draws over the notification, main, event and hidden views. Every controller
 * gets this view, and each one except the loading controller becomes its web view's listener and
 * its FzClient script bridge. Control comes in from the host activity's lifecycle calls and from
 * showFunzay, which runs on the UI thread. The service binding fills fzService asynchronously, so
 * until it connects getHost answers from the settings.
 */
package com.elravo.fzmobile.fzview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The portal view the game adds to its activity. It stacks five web views (hidden, event, main,
 * notification and the loading screen on top), each driven by its controller, and binds
 * FzService for the host and the login state.
 */
public class FzView extends FrameLayout {
	private final Logger logger = Logger.getLogger("FzView");

	private final Settings settings;
	private final FzObservableImpl observable = new FzObservableImpl();

	private final JSWebView webViewHidden;
	private final JSWebView webViewEvent;
	private final JSWebView webViewMain;
	private final JSWebView webViewNotification;
	private final JSWebView webViewLoading;
	private final FrameLayout loadingWrapper;
	private final ProgressBar progressLoading;

	private final FzController controller;
	private final HiddenFzViewController controllerHidden;
	private final MainFzViewController controllerMain;
	private final EventViewController controllerEvent;
	private final LoadingFzViewController controllerLoading;
	private final NotificationFzViewController controllerNotification;

	/**
	 * Set and cleared by the service connection callbacks and read from any thread, hence
	 * volatile. It is null before binding completes and after a disconnect.
	 */
	private volatile FzServiceInterface fzService;
	/**
	 * Turns false only in onDetachedFromWindow and never back.
	 */
	private volatile boolean alive = true;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			fzService = (FzServiceInterface) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			fzService = null;
		}
	};

	public FzView(Activity activity, Settings settings) {
		super(activity);
		this.settings = settings;

		webViewHidden = addWebView(this, activity);
		webViewEvent = addWebView(this, activity);
		webViewMain = addWebView(this, activity);
		webViewNotification = addWebView(this, activity);
		loadingWrapper = new FrameLayout(activity);
		webViewLoading = addWebView(loadingWrapper, activity);
		progressLoading = new ProgressBar(activity);
		// The spinner sits centred over the loading web view inside the same wrapper, so hiding
		// the wrapper hides both.
		loadingWrapper.addView(progressLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		loadingWrapper.setVisibility(View.INVISIBLE);
		addView(loadingWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		controller = new FzController(this);
		controllerHidden = new HiddenFzViewController(this);
		controllerMain = new MainFzViewController(this);
		controllerEvent = new EventViewController(this);
		controllerLoading = new LoadingFzViewController(this);
		controllerNotification = new NotificationFzViewController(this);

		setUp(webViewHidden, controllerHidden);
		setUp(webViewMain, controllerMain);
		setUp(webViewEvent, controllerEvent);
		setUp(webViewNotification, controllerNotification);

		NativeHelper.setFzViewInstance(this);
		// Binding is asynchronous, so fzService stays null until onServiceConnected runs.
		// BIND_AUTO_CREATE creates the service if it is not running.
		activity.bindService(new Intent(activity, FzService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// The hidden page starts loading at construction, before the portal is ever shown.
		controllerHidden.loadHiddenWebviewUrl();
		sendPushToken();
	}

	private static JSWebView addWebView(ViewGroup parent, Context context) {
		JSWebView webView = new JSWebView(context);
		webView.setVisibility(View.INVISIBLE);
		parent.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return webView;
	}

	/**
	 * The intersection bound requires a controller that is also the page listener, so one object
	 * gets both the page events and the FzClient calls from its page.
	 */
	private static <T extends BaseFzViewController & JSWebViewListener> void setUp(JSWebView webView, T controller) {
		webView.setListener(controller);
		webView.addJavascriptInterface(controller, "FzClient");
	}

	/**
	 * Hands a push registration id that the server has not confirmed yet to the hidden page.
	 */
	private void sendPushToken() {
		final String token = PushRegistrar.getRegistrationId(getContext());
		// Only a non-empty id that the server has not confirmed is sent. This runs at construction
		// and on every resume, so an unconfirmed id is offered again each time.
		if (token != null && !"".equals(token) && !PushRegistrar.isRegisteredOnServer(getContext())) {
			controller.updatePushToken(token);
		}
	}

	public FzController getController() {
		return controller;
	}

	HiddenFzViewController getControllerHidden() {
		return controllerHidden;
	}

	MainFzViewController getControllerMain() {
		return controllerMain;
	}

	EventViewController getControllerEvent() {
		return controllerEvent;
	}

	LoadingFzViewController getControllerLoading() {
		return controllerLoading;
	}

	NotificationFzViewController getControllerNotification() {
		return controllerNotification;
	}

	public FzObservableImpl getObservable() {
		return observable;
	}

	public FzServiceInterface getFzService() {
		return fzService;
	}

	/**
	 * The bound service's host, or the one in the settings while the service is not bound.
	 */
	public URI getHost() {
		// Reads the volatile field once, so a disconnect between the check and the call cannot
		// leave service null.
		final FzServiceInterface service = fzService;
		if (service != null) {
			try {
				final String host = service.getHost();
				if (host != null) {
					// A null host, a RemoteException or an invalid URI falls through to the
					// settings' host, and the failure is only logged.
					return new URI(host);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Service host unavailable", e);
			}
		}
		return settings.getHost();
	}

	public JSWebView getWebViewHidden() {
		return webViewHidden;
	}

	public JSWebView getWebViewEvent() {
		return webViewEvent;
	}

	public JSWebView getWebViewMain() {
		return webViewMain;
	}

	public JSWebView getWebViewNotification() {
		return webViewNotification;
	}

	public JSWebView getWebViewLoading() {
		return webViewLoading;
	}

	View getLoadingWrapper() {
		return loadingWrapper;
	}

	View getProgressLoading() {
		return progressLoading;
	}

	int getWidthMeasured() {
		return getMeasuredWidth();
	}

	int getHeightMeasured() {
		return getMeasuredHeight();
	}

	boolean isAlive() {
		return alive;
	}

	/**
	 * The cast holds because the constructor passes an Activity as the context. On the UI thread
	 * the task runs at once.
	 */
	public void runOnUiThread(Runnable runnable) {
		((Activity) getContext()).runOnUiThread(runnable);
	}

	public void showFunzay() {
		showFunzay(Constants.Location.PAGE_EMPTY);
	}

	public void showFunzay(Constants.Location location) {
		showFunzay(location, null);
	}

	/**
	 * Shows the loading screen for the location, tells the observers, and loads the main view.
	 */
	public void showFunzay(final Constants.Location location, final String extra) {
		// Posted to the UI thread because web views may be touched only there. The loading screen
		// is shown before observers hear onShow and before the main page starts loading.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				controllerLoading.show(location);
				observable.onShow();
				controllerMain.showFunzai(location, extra);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key that the controller consumes stops here; otherwise the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && controller.onBackPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		controllerMain.onActivityResult(requestCode, resultCode, data);
	}

	public void onPause() {
		controllerHidden.onPause();
	}

	public void onResume() {
		controllerHidden.onResume();
		sendPushToken();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared first, so isAlive is already false while the notification controller and the
		// unbinding run.
		alive = false;
		controllerNotification.detachedFromWindow();
		getContext().unbindService(serviceConnection);
		super.onDetachedFromWindow();
	}
}
