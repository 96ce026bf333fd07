/*
 * Tests StatusBarNotifications: delayed game notifications, their replacement and rescheduling
 * after a simulated process restart, the on/off switches, and the notification announced by the
 * server's notif.php. The service keeps its state in static fields. processRestart puts them back
 * to a new process's values, while stored preferences and timers already running stay. Outcomes
 * are seen through the shadow NotificationManager, or through exact log messages under the tag
 * "MCdev" when a timer drops a notification. await idles the main looper until a condition holds,
 * or fails after 5 s.
 */
package ru.teltevex.fishing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Status-bar notifications: the game's own, and the one the server announces. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationsTest {
	private StandInServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		// This announced time is long past, so by default the server's answer schedules nothing in
		// the other tests.
		server.setNotificationLine("x;1;long ago");
		GoneFishingMobile.SERVER_ADDRESS = server.url() + "/";
		processRestart();
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(GoneFishingMobile.class).setup();
	}

	@After
	public void tearDown() {
		server.stop();
		processRestart();
	}

	/** The static state a new process starts with. */
	private static void processRestart() {
		StatusBarNotifications.singleton = null;
		StatusBarNotifications.isActive = true;
		StatusBarNotifications.isEnabled = 0;
		StatusBarNotifications.isNotifGameEnabled = true;
		StatusBarNotifications.notificationToGoString = "";
		StatusBarNotifications.pendingNotification = "";
		StatusBarNotifications.pendingNotificationTime = 0;
		StatusBarNotifications.serverNotificationCheckTime = 0;
	}

	private static void startService() {
		Robolectric.buildService(StatusBarNotifications.class).create().startCommand(0, 1);
	}

	/**
	 * Idling inside the loop lets timers and tasks posted to the main looper run, and the assert
	 * fails the test after 5 s.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private int posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private Notification awaitNotification(String text) throws InterruptedException {
		await(() -> posted() > 0);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(text, shadowOf(notification).getContentText().toString());
		return notification;
	}

	/**
	 * Counts exact matches, so one test's different cancellation reasons are told apart.
	 */
	private static int logged(String message) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MCdev")) {
			count += item.msg.equals(message) ? 1 : 0;
		}
		return count;
	}

	private static void sendAndAwaitCancel(String text, String reason) throws InterruptedException {
		// Counting first means earlier cancellations with the same reason cannot satisfy the wait.
		int before = logged(reason);
		StatusBarNotifications.SendNotification(text, 0);
		await(() -> logged(reason) > before);
	}

	@Test
	public void gameNotificationIsPostedAfterItsDelayAndItsTapOpensTheGame() throws Exception {
		startService();
		long sent = System.currentTimeMillis();
		// The second argument is a delay in seconds: nothing is posted now, and the post comes at
		// least 1000 ms later.
		StatusBarNotifications.SendNotification("The fish are biting", 1);
		assertEquals(0, posted());
		Notification notification = awaitNotification("The fish are biting");
		assertTrue(System.currentTimeMillis() - sent >= 1000);
		assertEquals("Gone Fishing", shadowOf(notification).getContentTitle().toString());

		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GoneFishingMobile.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterGameNotificationReplacesAnEarlierOneStillWaiting() throws Exception {
		startService();
		// The newer text wins. When the first one's 1 s timer fires, it finds different text, logs
		// "wrong text" and posts nothing.
		StatusBarNotifications.SendNotification("Old news", 1);
		StatusBarNotifications.SendNotification("Fresh news", 0);
		awaitNotification("Fresh news");
		await(() -> logged("SendNotification cancelled: wrong text") > 0);
		awaitNotification("Fresh news");
	}

	@Test
	public void requestMadeBeforeTheServiceExistsIsSentWhenItStarts() throws Exception {
		StatusBarNotifications.SendNotification("Come back to the lake", 1);
		assertEquals(0, posted());
		startService();
		awaitNotification("Come back to the lake");
	}

	@Test
	public void requestMadeBeforeTheServiceExistsWinsOverTheStoredOne() throws Exception {
		startService();
		StatusBarNotifications.SendNotification("Your bait is ready", 3);
		processRestart();
		StatusBarNotifications.SendNotification("Come back to the lake", 1);
		startService();
		awaitNotification("Come back to the lake");
		// The stored one's timers, old and rescheduled, go by without a notification.
		await(() -> logged("SendNotification cancelled: wrong text") == 2);
	}

	@Test
	public void storedNotificationStillDueIsRescheduledOnStart() throws Exception {
		startService();
		long sent = System.currentTimeMillis();
		StatusBarNotifications.SendNotification("Your bait is ready", 2);
		processRestart();
		// The new process reschedules it at the whole seconds left (1), ahead of the old timer.
		startService();
		awaitNotification("Your bait is ready");
		// With 2 s asked for and the remaining 1 s rescheduled after the restart, the post comes
		// in under 2000 ms.
		assertTrue(System.currentTimeMillis() - sent < 2000);
		// Let the old process's timer go by before the next test.
		StatusBarNotifications.setActive(false);
		await(() -> logged("SendNotification cancelled: not active") > 0);
	}

	@Test
	public void switchesStopGameNotificationsAndAreKeptOverARestart() throws Exception {
		startService();
		StatusBarNotifications.setActive(false);
		sendAndAwaitCancel("inactive", "SendNotification cancelled: not active");
		StatusBarNotifications.setActive(true);

		// Turns notifications off. OnNotifications also flips the game switch from its default on
		// to off, but "not enabled" is checked first.
		StatusBarNotifications.SetNotificationEnabled(false);
		StatusBarNotifications.OnNotifications();
		sendAndAwaitCancel("disabled", "SendNotification cancelled: not enabled");

		// Both switches were stored with that notification and are loaded by the next start.
		processRestart();
		startService();
		sendAndAwaitCancel("still disabled", "SendNotification cancelled: not enabled");
		StatusBarNotifications.SetNotificationEnabled(true);
		// With notifications on again, the game switch still off from the earlier toggle gives a
		// third reason.
		sendAndAwaitCancel("game off", "SendNotification cancelled: game disabled");
		assertEquals(0, posted());

		// OnNotifications toggles: a second call turns game notifications on again.
		StatusBarNotifications.OnNotifications();
		StatusBarNotifications.SendNotification("Game on", 0);
		awaitNotification("Game on");
	}

	@Test
	public void serverAnnouncedNotificationIsScheduledEvenWithGameNotificationsOff() throws Exception {
		// The stored guid is sent as notif.php's query: "g7" becomes "/notif.php?guid=g7".
		app.getSharedPreferences("GoneFishing_guid", 0).edit().putString("MC_guid", "g7").commit();
		server.setNotificationLine("x;" + (System.currentTimeMillis() / 1000 + 1) + ";Tournament starts");
		startService();
		// This call turns game notifications off, yet the server's notification, due in about 1 s,
		// is still posted.
		StatusBarNotifications.OnNotifications();
		assertEquals("/notif.php?guid=g7", server.awaitRequest("/notif.php", 5000).pathAndQuery);
		awaitNotification("Tournament starts");
	}

	@Test
	public void serverAnswerWithPastTimeOrMalformedSchedulesNothing() throws Exception {
		// A time already 5 s past, a time that is not a number, and a line without separators must
		// each schedule nothing.
		for (String line : new String[] {"x;" + (System.currentTimeMillis() / 1000 - 5) + ";Yesterday's catch",
				"x;soon;Catch", "Catch of the day"}) {
			processRestart();
			server.setNotificationLine(line);
			startService();
			await(() -> StatusBarNotifications.serverNotificationCheckTime != 0);
			// Waiting a further 300 ms after the check gives a notification posted by mistake time
			// to show before the final count.
			Thread.sleep(300);
		}
		// Each of the three starts asked the server exactly once.
		assertEquals(3, server.requests().size());
		assertEquals(0, posted());
	}
}
