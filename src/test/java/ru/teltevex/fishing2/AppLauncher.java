/*
 * Starts the game against a StandInServer and prints what happened, without asserting anything. It
 * builds FzService first and registers its binder, so the activity's bind reaches that instance.
 * Then it creates GoneFishingMobile and drains the services the activity asked to start. Each
 * request is answered the way the system would: FzService gets a device-id answer for its host and
 * is started through FzServiceTest.start, and StatusBarNotifications is created and started.
 * Finally it idles the main looper, prints the login state, and waits up to 10 s for a status-bar
 * notification.
 */
package ru.teltevex.fishing2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/**
 * The README's start command: starts the stand-in server, points the portal (fishing2.portal) and
 * the game server (fishing2.server) at it, starts GoneFishingMobile through Robolectric's activity
 * controller, does the system's part for the services it asks for, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(0);
		System.setProperty("fishing2.portal", server.url());
		// The game server's address keeps a trailing slash, since paths are appended to it
		// directly.
		System.setProperty("fishing2.server", server.url() + "/");
		// notif.php announces an event a few seconds ahead, so that its notification is seen
		server.setNotificationLine("x;" + (System.currentTimeMillis() / 1000 + 3) + ";The fish are biting!");
		Application app = RuntimeEnvironment.getApplication();
		// FzService is created for the bind that the portal view asks for
		ServiceController<FzService> fzService = Robolectric.buildService(FzService.class).create();
		Intent bind = new Intent(app, FzService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), fzService.get().onBind(bind));

		GoneFishingMobile activity = Robolectric.buildActivity(GoneFishingMobile.class).setup().get();
		FzView fzView = activity.getFzView();
		System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
		System.out.println("Portal view on screen: " + (fzView.getParent() != null) + ", hidden page: "
				+ shadowOf(fzView.getWebViewHidden()).getLastLoadedUrl());
		Intent service;
		// Intents that are neither an FzService start with settings nor a StatusBarNotifications
		// start are only printed.
		while ((service = shadowOf(activity).getNextStartedService()) != null) {
			System.out.println("Service requested: " + service.getComponent().getClassName());
			if (service.hasExtra(Constants.KEY_SETTINGS)) {
				Settings settings = (Settings) service.getSerializableExtra(Constants.KEY_SETTINGS);
				// The device-id answer must be registered for the settings' host before the start,
				// because login syncs the id for that host.
				FzServiceTest.answerFzUDID(app, settings.getHost().toString());
				FzServiceTest.start(fzService, service);
			} else if (StatusBarNotifications.class.getName().equals(service.getComponent().getClassName())) {
				Robolectric.buildService(StatusBarNotifications.class, service).create().startCommand(0, 1);
			}
		}
		// Idling delivers the service connection to the portal view before its state is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("FzService bound: " + (fzView.getFzService() != null) + ", host: " + fzView.getHost());
		System.out.println("Logged in: " + fzView.getFzService().isLoggedIn() + ", device id: " + FzUDID_manager.getFzUDID());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls every 100 ms until a notification appears or 10 s pass. The server announced one
		// about 3 s ahead.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		System.out.println("Status-bar notification: " + (shadowOf(notifications).size() == 0 ? "none"
				: shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
		server.stop();
	}
}
