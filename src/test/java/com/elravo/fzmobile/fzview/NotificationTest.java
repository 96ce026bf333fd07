/*
 * Checks the notification view's queue. Notifications load only once allowed, one at a time, each
 * next one following nextNotification. An AJAX error for the shown notification hides the view and
 * blanks it. Also covers hiding a system notification by id and ending the animator thread when
 * the controller detaches.
 */
package com.elravo.fzmobile.fzview;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.elravo.fzmobile.webview.JSWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;
import org.robolectric.util.ReflectionHelpers;

public class NotificationTest extends PortalBase {
	private JSWebView note() {
		return view.getWebViewNotification();
	}

	/** Waits until the notification view loads the data, then plays its page loaded and shown. */
	private void shows(String data, String url) throws Exception {
		await(() -> {
			LoadDataWithBaseURL load = shadowOf(note()).getLastLoadDataWithBaseURL();
			return load != null && load.data.contains(data);
		});
		if (url != null) {
			finished(note(), url);
		}
		await(() -> note().getVisibility() == VISIBLE);
	}

	@Test
	public void notificationsShowOneAtATime() throws Exception {
		BaseFzViewController page = client(view.getWebViewHidden());
		fz.setNotificationsAllowed(true);
		page.showNotification("/notifications/a");
		// b waits behind a, so only a loads until nextNotification.
		page.queueNotification("/notifications/b");
		String a = server.url() + "/notifications/a", b = server.url() + "/notifications/b";
		shows("var path='" + a + "';", a);
		assertTrue(lastData(note()).contains(a));
		page.nextNotification();
		await(() -> lastData(note()).contains("var path='" + b + "';"));
		((JSWebView) client(note(), "browserObject")).onAjaxError(server.url(), b, 404);
		await(() -> note().getVisibility() == INVISIBLE && "about:blank".equals(shadowOf(note()).getLastLoadedUrl()));
	}

	@Test
	public void nothingShowsUntilAllowed() throws Exception {
		BaseFzViewController page = client(view.getWebViewHidden());
		command(view.getWebViewHidden(), "showNotificationData", "<p>hi</p>");
		page.showWelcome();
		// Gives background work time to run; nothing may load while notifications are not allowed.
		Thread.sleep(200);
		idle();
		assertNull(shadowOf(note()).getLastLoadDataWithBaseURL());
		fz.setNotificationsAllowed(true);
		// Allowing releases the queue in order: the raw data first, with the server URL as base,
		// then the welcome page.
		shows("<p>hi</p>", null);
		assertEquals(server.url(), shadowOf(note()).getLastLoadDataWithBaseURL().baseUrl);
		page.nextNotification();
		String welcome = server.url() + "/notifications/welcome";
		shows("var path='" + welcome + "';", welcome);
		page.nextNotification();
		await(() -> note().getVisibility() == INVISIBLE);

		NotificationManager manager = app.getSystemService(NotificationManager.class);
		manager.notify(3, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).build());
		// hideNotificationById removes the system notification posted under that id.
		page.hideNotificationById(3);
		assertNull(shadowOf(manager).getNotification(3));

		command(view.getWebViewHidden(), "showNotificationData", "<p>bye</p>");
		shows("<p>bye</p>", null);
		// The animator thread is read by reflection, and detaching from the window must end it
		// within two seconds.
		Thread worker = ReflectionHelpers.getField(view.getControllerNotification(), "animatorThread");
		view.getControllerNotification().detachedFromWindow();
		worker.join(2000);
		assertFalse(worker.isAlive());
	}
}
