/*
 * Delivers push intents straight to the message services and reads what the shadow
 * NotificationManager was given. GCM messages carry their text under fzmessage and ADM messages
 * under alert. Tests check the title, the large and small icons, the sound and the defaults, and
 * how image and sound URIs are resolved, with fallbacks to the app icon and the default sound.
 * They also check the service PendingIntent that a tap sends to FzService with selected extras,
 * and that vibration is requested only while the permission is granted.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.elravo.fzmobile.service.FzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ru.teltevex.fishing2.R;

/** Issue 5, job 3: a pushed message becomes a system notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The system's part: starts the service with the intent and waits until it has handled it. */
	static void deliver(Class<? extends IntentService> service, Intent intent) {
		// IntentService handles its intent on its own worker looper, found here through the
		// mServiceLooper field. That looper is idled before destroy, because onDestroy quits it
		// and the queued message would never run.
		ServiceController<? extends IntentService> c = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
		c.destroy();
	}

	static Intent push(String action, String... extras) {
		Intent intent = new Intent(action);
		// Extras come as key, value pairs; for example, push(a, "k", "v") puts k=v. An odd count
		// throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Notification posted(String text) {
		// Matches on the notification's text extra. It returns null when no posted notification
		// has that text, so the next dereference fails the test.
		for (Notification n : posted()) if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
		return null;
	}

	private String largeIcon(Notification n) {
		return describe(n.getLargeIcon().getBitmap());
	}

	private String bitmapOf(int resource) {
		return describe(BitmapFactory.decodeResource(app.getResources(), resource));
	}

	/**
	 * Bitmaps are compared by size alone, as "widthxheight".
	 */
	private static String describe(Bitmap b) {
		return b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void gcmMessagePostsANotificationThatStartsFzService() {
		deliver(GCMIntentService.class, push(GCMRegistrar.ACTION_RECEIVE, "sender", "funzay", "fzmessage", "Bite!", "alert", "a",
				"title", "Lake", "img_uri", "assets:///images/clock_font.png", "sound_uri", "res:///drawable/icon",
				"_PK", "7", "url", "http://u/", "package_name", "p", "other", "o"));
		Notification n = posted("Bite!");
		assertEquals("Lake", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("48x43", largeIcon(n)); // the framework asset, scaled down to a large icon
		assertEquals(Uri.parse("android.resource://ru.teltevex.fishing2/drawable/icon"), n.sound);
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		// A tap starts FzService directly through a service PendingIntent. Only _PK, url and
		// package_name are copied into it, so other arrives as null.
		assertTrue(shadowOf(n.contentIntent).isServiceIntent());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FzService.class.getName(), tap.getComponent().getClassName());
		assertEquals(FzService.ACTION_LAUNCH, tap.getAction());
		assertEquals("7 http://u/ p null", tap.getStringExtra("_PK") + " " + tap.getStringExtra("url") + " "
				+ tap.getStringExtra("package_name") + " " + tap.getStringExtra("other"));
	}

	@Test
	public void admMessageAndWhatPostsNothing() {
		String receive = "com.amazon.device.messaging.intent.RECEIVE";
		deliver(ADMMessageHandler.class, push(receive, "sender", "funzay", "alert", "Bite!"));
		Notification n = posted("Bite!");
		// With no title, image or sound, the notification uses the title "Gone Fishing", the
		// bitmap of R.drawable.icon and the system default sound.
		assertEquals("Gone Fishing", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(bitmapOf(R.drawable.icon), largeIcon(n));
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
		deliver(GCMIntentService.class, push(GCMRegistrar.ACTION_RECEIVE, "sender", "funzay", "fzmessage", "Bite!"));
		// A GCM message with the same text and no title leaves the count at 1, as do a foreign
		// sender, a message without alert text and one without a sender. The same text with title
		// Lake adds a second notification.
		assertEquals(1, posted().size());
		deliver(ADMMessageHandler.class, push(receive, "sender", "other", "alert", "Other"));
		deliver(ADMMessageHandler.class, push(receive, "sender", "funzay", "title", "No text"));
		deliver(ADMMessageHandler.class, push(receive, "alert", "No sender"));
		assertEquals(1, posted().size());
		deliver(ADMMessageHandler.class, push(receive, "sender", "funzay", "alert", "Bite!", "title", "Lake"));
		assertEquals(2, posted().size());
	}

	@Test
	public void imagesAndIconsFallBackToTheAppIcon() {
		app.getApplicationInfo().icon = android.R.drawable.star_on;
		deliver(GCMIntentService.class, push(GCMRegistrar.ACTION_RECEIVE, "sender", "funzay", "fzmessage", "1",
				"img_uri", "res:///drawable/icon", "sound_uri", "res:///raw/none"));
		Notification n = posted("1");
		assertEquals(bitmapOf(R.drawable.icon), largeIcon(n));
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
		// With metaData cleared and an asset that does not exist, both icons fall back to the
		// application icon set above.
		PushRegistrarTest.info(app).applicationInfo.metaData = null;
		deliver(GCMIntentService.class, push(GCMRegistrar.ACTION_RECEIVE, "sender", "funzay", "fzmessage", "2",
				"img_uri", "assets:///none.png"));
		n = posted("2");
		assertEquals(bitmapOf(android.R.drawable.star_on), largeIcon(n));
		assertEquals(android.R.drawable.star_on, n.getSmallIcon().getResId());
	}

	@Test
	public void vibratesOnlyWithTheVibratePermission() {
		PermissionInfo vibrate = new PermissionInfo();
		vibrate.name = Manifest.permission.VIBRATE;
		// Registers VIBRATE with the package manager so that denying and granting it act on a
		// known permission.
		shadowOf(app.getPackageManager()).addPermissionInfo(vibrate); // the system knows it
		shadowOf(app).denyPermissions(Manifest.permission.VIBRATE);
		deliver(GCMIntentService.class, push(GCMRegistrar.ACTION_RECEIVE, "sender", "funzay", "fzmessage", "1"));
		// While the permission is denied only lights are requested; once granted, the defaults
		// become DEFAULT_VIBRATE | DEFAULT_LIGHTS.
		assertEquals(Notification.DEFAULT_LIGHTS, posted("1").defaults);
		shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
		deliver(GCMIntentService.class, push(GCMRegistrar.ACTION_RECEIVE, "sender", "funzay", "fzmessage", "2"));
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, posted("2").defaults);
	}
}
