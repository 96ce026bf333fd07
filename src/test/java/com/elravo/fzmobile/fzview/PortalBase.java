/*
 * Gives each portal test a running app: a StandInServer, the FzUDID_service and FzService bound
 * through Robolectric's shadow application, and a GoneFishingMobile activity whose FzView reports
 * to the test itself as an FzObserver. Setup runs in a fixed order: server, UDID binding, started
 * service, then activity. The service settings need server.url(), and both bindings must be
 * registered before the activity is set up so that any bind it makes reaches these instances.
 * Static helpers run the main looper and read back what the shadow WebView recorded. Every
 * observer callback is added to told as a short string, so tests can compare events in order.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import ru.teltevex.fishing2.GoneFishingMobile;
import standin.StandInServer;

/**
 * Starts the app as it runs: FzService started with settings for the stand-in server and bound
 * to the portal view of GoneFishingMobile. Records what observers are told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalBase implements FzObserver {
	StandInServer server;
	Application app;
	ActivityController<GoneFishingMobile> controller;
	GoneFishingMobile activity;
	FzView view;
	FzController fz;
	FzService service;
	/**
	 * Observer callbacks in the order they arrived; for example, a show followed by a close gives
	 * ["show", "hide"]. JUnit builds a new instance for each test, so the list starts empty every
	 * time.
	 */
	final List<String> told = new ArrayList<String>();
	/**
	 * Returned by getPlayerInfo. It stays null until a test sets it, so by default the view gets
	 * no player.
	 */
	PlayerInfo player;

	@Before
	public void startApp() throws Exception {
		// The server's real address comes back through server.url(), which the settings and every
		// expected URL are built from.
		server = StandInServer.start(0);
		app = RuntimeEnvironment.getApplication();
		// Any bind to the UDID action on FzUDID_service gets the binder of a real, created
		// FzUDID_service, so UDID lookups run that service's own code.
		Intent udid = new Intent(FzUDID_service.FZUDID_GET_ACTION).setComponent(new ComponentName(app, FzUDID_service.class));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(udid, udid.getComponent(),
				Robolectric.buildService(FzUDID_service.class).create().get().onBind(udid));
		// Settings reach the service in the start intent under KEY_SETTINGS, and their host is the
		// server's URL.
		Intent start = new Intent(app, FzService.class).putExtra(Constants.KEY_SETTINGS,
				new Settings("key", "YOUR_CONSUMER_SECRET", server.url(), "1.0", "1", true));
		// startCommand delivers the intent with start id 1, so the service has its settings before
		// anything binds to it.
		service = Robolectric.buildService(FzService.class, start).create().startCommand(0, 1).get();
		// Binds to FzService by class resolve to this same started instance, so the view and the
		// test share its state.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FzService.class),
				start.getComponent(), service.onBind(start));
		// setup() takes the activity through create, start, resume and visible, so its FzView is
		// attached before the controller is read.
		controller = Robolectric.buildActivity(GoneFishingMobile.class).setup();
		activity = controller.get();
		view = activity.getFzView();
		fz = view.getController();
		// The test registers as observer before idling, so callbacks queued during startup are
		// recorded as well.
		view.getObservable().addObserver(this);
		// Runs the tasks posted while the service and activity started, so each test begins from a
		// settled looper.
		idle();
	}

	@After
	public void stopApp() {
		// Ends the activity's lifecycle, then tells the notification controller that the view has
		// left its window.
		controller.pause().stop().destroy();
		view.getControllerNotification().detachedFromWindow();
		server.stop();
		// Resets static state that outlives the test instance: the push registrar's pushState, the
		// renderer version and Session's next-open token. Without this, one test's values would
		// carry into the next test in the same JVM.
		ReflectionHelpers.setStaticField(PushRegistrar.class, "pushState", 0);
		NativeHelper.setRendererVersion(0);
		Session.setTokenForNextOpen(null);
	}

	static void idle() {
		// Runs every task due now on the paused main looper; delayed tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Sleeps 10 ms between checks so work on other threads, such as server replies, can land
		// before the looper runs again. The assertion fails once 10000 ms have passed.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	/** Runs the main looper's due tasks one by one and returns each URL they load into the view. */
	static List<String> loads(JSWebView webView) {
		List<String> result = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String last = shadowOf(webView).getLastLoadedUrl();
		while (!looper.isIdle()) {
			looper.runOneTask();
			String url = shadowOf(webView).getLastLoadedUrl();
			// != compares references, so only a task that stored a new URL string adds an entry;
			// tasks that load nothing add none.
			if (url != last) {
				result.add(last = url);
			}
		}
		return result;
	}

	static String lastUrl(JSWebView webView) {
		idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	static String lastData(JSWebView webView) {
		idle();
		ShadowWebView.LoadDataWithBaseURL last = shadowOf(webView).getLastLoadDataWithBaseURL();
		// Returns "" rather than null when nothing was loaded with loadDataWithBaseURL, so callers
		// can compare strings directly.
		return last == null ? "" : last.data;
	}

	static <T> T client(JSWebView webView, String name) {
		// Unchecked cast: the caller's target type picks T, and a wrong type fails with
		// ClassCastException at the assignment.
		return (T) shadowOf(webView).getJavascriptInterface(name);
	}

	static BaseFzViewController client(JSWebView webView) {
		return client(webView, "FzClient");
	}

	/** The page's FzClient.command({"method": method, "params": [params]}). */
	static void command(JSWebView webView, String method, Object... params) throws Exception {
		// Builds the JSON a page would pass; for example, command(view, "open", 1) sends
		// {"method":"open","params":[1]}.
		client(webView).command(new JSONObject().put("method", method).put("params", new JSONArray(Arrays.asList(params))).toString());
	}

	static JSONArray array(Object... items) {
		return new JSONArray(Arrays.asList(items));
	}

	/** The view has navigated to the url and reports it loaded. */
	static void finished(JSWebView webView, String url) {
		// The URL is pushed into history first, so the view's current URL matches before
		// onPageFinished reaches the app's WebViewClient.
		shadowOf(webView).pushEntryToHistory(url);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
	}

	/** Shows the portal and plays the page until it reports main_view_ready. */
	void showPortal(Constants.Location location) {
		fz.showFunzay(location);
		idle();
		// The root page is reported finished and then announces main_view_ready, the message after
		// which the main view is shown.
		finished(view.getWebViewMain(), server.url() + "/");
		client(view.getWebViewMain()).onJsMessage("main_view_ready");
		idle();
	}

	@Override public void onHide() { told.add("hide"); }
	@Override public void onShow() { told.add("show"); }
	@Override public void onUserData(String userData) { told.add("userData " + userData); }
	@Override public void onUserReward(String reward, int count) { told.add("reward " + reward + " " + count); }
	@Override public void onOfferHide() { told.add("offerHide"); }
	@Override public void onOfferShow() { told.add("offerShow"); }
	@Override public void onNewsUpdate(int count) { told.add("news " + count); }
	@Override public void onEventsCountChange(int count) { told.add("events " + count); }
	@Override public void didReceiveUnknownJSMessage(String name, String data) { told.add("unknown " + name + " " + data); }
	@Override public PlayerInfo getPlayerInfo() { return player; }
}
