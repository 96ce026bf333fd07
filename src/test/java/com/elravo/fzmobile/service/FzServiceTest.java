/*
 * Tests FzService startup: login against a StandInServer, device id storage, switching to a
 * development server, and push-notification taps. The public static helpers stand in for Android's
 * side and are reused by other tests. answerFzUDID registers a binder for the device-id service.
 * settingsIntent builds the start intent. start delivers it, runs the main looper and joins the
 * threads it spawned before binding. callPage imitates the web page calling a JavaScript
 * interface. The server checks request signatures against SECRET, which the settings intent passes
 * to the service.
 */
package com.elravo.fzmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.gcm.PushMessager;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.teltevex.fishing2.GoneFishingMobile;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FzServiceTest {
	public static final String SECRET = "s3cret";
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		server.setConsumerSecret(SECRET);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Does the system's part for FzUDID_manager.sync: our FzUDID_service answers the bind for the host. */
	public static void answerFzUDID(Context context, String host) {
		// The intent's action, class and host extra together form the key Robolectric matches
		// bindService on. The binder comes from a freshly created FzUDID_service, so the sync gets
		// a real answer for this one host.
		Intent intent = new Intent(FzUDID_service.FZUDID_GET_ACTION).setClass(context, FzUDID_service.class)
				.putExtra(FzUDID_service.FZUDID_HOST_KEY, FzUDID_manager.hostForURI(URI.create(host)));
		shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), Robolectric.buildService(FzUDID_service.class, intent).create().get().onBind(intent));
	}

	public static Intent settingsIntent(String host, String secret) {
		return new Intent(RuntimeEnvironment.getApplication(), FzService.class).putExtra(Constants.KEY_SETTINGS,
				new Settings("key", secret, host, "1.0", "3", false));
	}

	/** Delivers the start to the service, lets the device id sync run and waits for the login to end. */
	public static FzServiceInterface start(ServiceController<FzService> service, Intent intent) throws Exception {
		// Taking a snapshot of the live threads first means only the threads started by this start
		// command are joined below.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		service.withIntent(intent).startCommand(0, 1);
		// Idling the main looper runs the work the start command posted, such as service
		// connections.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only new threads with default names ("Thread-N") are joined, each for up to 10 s. A
			// thread still running after that is left alone and the bind goes ahead.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(10000);
			}
		}
		return (FzServiceInterface) service.get().onBind(intent);
	}

	public static FzServiceInterface start(Intent intent) throws Exception {
		// Every call builds and creates a new FzService instance. The two-argument form reuses an
		// existing one.
		return start(Robolectric.buildService(FzService.class, intent).create(), intent);
	}

	/** The page calls a method of a registered JavaScript interface. */
	public static Object callPage(Object jsInterface, String method, String argument) throws Exception {
		// getMethod finds only public methods taking one String. setAccessible lets the call work
		// when the interface's class is not public.
		java.lang.reflect.Method m = jsInterface.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		return m.invoke(jsInterface, argument);
	}

	@Test
	public void loginSignsInitAndStoresTheServersDeviceId() throws Exception {
		answerFzUDID(app, server.url());
		FzServiceInterface service = start(settingsIntent(server.url(), SECRET));

		assertTrue(service.isLoggedIn());
		assertEquals(server.url(), service.getHost());
		// The first request must be the signed init: the consumer key from the settings and a sig
		// of 40 lowercase hex digits.
		assertTrue(server.requests().get(0).pathAndQuery.matches("/v2/init\\?.*consumerKey=key.*&sig=[0-9a-f]{40}"));
		String id = FzUDID_manager.getFzUDID();
		assertTrue(id.matches("[0-9a-f]{32}"));
		// The id is stored in shared preferences under the per-host key that FzUDID_manager
		// derives.
		assertEquals(id, app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0)
				.getString(FzUDID_manager.getKeyForHost(FzUDID_manager.hostForURI(URI.create(server.url()))), null));
	}

	@Test
	public void wrongSecretServerErrorAndServerDownLeaveItLoggedOut() throws Exception {
		answerFzUDID(app, server.url());
		assertFalse(start(settingsIntent(server.url(), "wrong")).isLoggedIn());
		server.setFailAll(true);
		assertFalse(start(settingsIntent(server.url(), SECRET)).isLoggedIn());
		// There are two starts and two requests, so each failed login made exactly one attempt.
		assertEquals(2, server.requests().size());

		StandInServer down = StandInServer.start(0);
		down.stop();
		answerFzUDID(app, down.url());
		FzServiceInterface service = start(settingsIntent(down.url(), SECRET));
		assertFalse(service.isLoggedIn());
		// The host from the settings is kept even when login fails.
		assertEquals(down.url(), service.getHost());
	}

	@Test
	public void developmentServerRestartsTheServiceAndIsKept() throws Exception {
		StandInServer dev = StandInServer.start(0);
		try {
			dev.setConsumerSecret(SECRET);
			answerFzUDID(app, server.url());
			ServiceController<FzService> service = Robolectric.buildService(FzService.class).create();
			Intent bind = new Intent(app, FzService.class);
			// Registering this service's binder means the activity's bind reaches the same
			// instance that start() drives below.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
			start(service, settingsIntent(server.url(), SECRET));
			GoneFishingMobile activity = Robolectric.buildActivity(GoneFishingMobile.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			FzView view = activity.getFzView();
			assertEquals(server.url(), view.getHost().toString());
			// Draining the queue of started services means the next check sees only what
			// changeDevelopmentServer starts.
			while (shadowOf(activity).getNextStartedService() != null) {
			}

			answerFzUDID(app, dev.url());
			Object page = shadowOf(view.getWebViewHidden()).getJavascriptInterface("FzClient");
			callPage(page, "changeDevelopmentServer", dev.url());
			assertEquals(null, shadowOf(activity).getNextStartedService());
			// Without FLAG_DEBUGGABLE the call above starts nothing. With the flag set, the same
			// call restarts the service with the development host.
			app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			callPage(page, "changeDevelopmentServer", dev.url());
			FzServiceInterface restarted = start(service, shadowOf(activity).getNextStartedService());
			assertTrue(restarted.isLoggedIn());
			assertEquals(dev.url(), view.getHost().toString());
			// The development server sees exactly one request, the login after the restart.
			assertEquals(1, dev.requests().size());

			// A new instance started without settings still reports the development host and logs
			// in, so the switch is kept beyond the one service.
			FzServiceInterface again = start(new Intent(app, FzService.class));
			assertEquals(dev.url(), again.getHost());
			assertTrue(again.isLoggedIn());
		} finally {
			dev.stop();
		}
	}

	@Test
	public void pushTapLaunchesTheNamedAppWithUrlAndPk() throws Exception {
		Intent push = new Intent().putExtra("sender", "funzay").putExtra("alert", "Fish!")
				.putExtra("url", "http://127.0.0.1/event").putExtra("_PK", "pk7");
		PushMessager.onMessageHandler(app, push);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the notification's PendingIntent queues a start of FzService with ACTION_LAUNCH
		// instead of opening an activity directly.
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedService();
		assertEquals(FzService.ACTION_LAUNCH, tap.getAction());
		start(tap);

		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, GoneFishingMobile.class), launched.getComponent());
		assertEquals("http://127.0.0.1/event", launched.getStringExtra("url"));
		assertEquals("pk7", launched.getStringExtra("_PK"));
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		ComponentName other = new ComponentName("com.other.game", "com.other.game.Start");
		// Adding a launcher filter for the other package lets the package manager resolve that
		// package's launch intent.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
		// tap is reused and changed in place. It now also names the package to launch, and the _PK
		// extra still goes along.
		start(tap.putExtra("package_name", other.getPackageName()));
		launched = shadowOf(app).getNextStartedActivity();
		assertEquals(other, launched.getComponent());
		assertEquals("pk7", launched.getStringExtra("_PK"));
		assertTrue(server.requests().isEmpty());
	}
}
