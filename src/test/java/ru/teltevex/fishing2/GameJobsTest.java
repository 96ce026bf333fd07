/*
 * Tests jobs the game activity does after it starts, against a StandInServer. It checks that the
 * Android id becomes the advertising id, that the portal's gold reward reaches the money total,
 * and that the support requests credit gold or post payments. It also checks that each button of
 * the rating dialog records its choice in shared preferences. setUp points the game's static
 * server address at a fresh server, clears the static advertising id and builds the activity.
 * Money is static, so tests compare before and after rather than absolute values.
 */
package ru.teltevex.fishing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** The game's jobs from its start: the advertising id, rewards, the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	private StandInServer server;
	private GoneFishingMobile activity;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		// SERVER_ADDRESS is static and must be set before the activity is built.
		GoneFishingMobile.SERVER_ADDRESS = server.url() + "/";
		// Clearing it lets the first test wait until the start fills it in again.
		GoneFishingMobile.advertisment_id = null;
		// The device's own id (Robolectric's device has none unless given one).
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a7d3f00e5c1b2a94");
		activity = Robolectric.buildActivity(GoneFishingMobile.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLeavesTheAndroidIdAsAdvertisingId() throws Exception {
		// Polls for up to 5 s, idling the main looper each time, because the id is filled in
		// asynchronously after start.
		long end = System.currentTimeMillis() + 5000;
		while (GoneFishingMobile.advertisment_id == null && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(10);
		}
		assertEquals("a7d3f00e5c1b2a94", GoneFishingMobile.advertisment_id);
	}

	@Test
	public void portalGoldRewardRaisesGoldAndOtherRewardsNothing() throws Exception {
		// The page calls FzClient.setResource(name, count) through the JavaScript bridge.
		Object page = shadowOf(activity.getFzView().getWebViewMain()).getJavascriptInterface("FzClient");
		Method setResource = page.getClass().getMethod("setResource", String.class, int.class);
		setResource.setAccessible(true);
		int gold = GoneFishingMobile.getMoney();
		// Only "gold" changes money: +50 here, while "crystals" below leaves it at gold + 50.
		setResource.invoke(page, "gold", 50);
		assertEquals(gold + 50, GoneFishingMobile.getMoney());
		setResource.invoke(page, "crystals", 50);
		assertEquals(gold + 50, GoneFishingMobile.getMoney());
	}

	@Test
	public void supportRequestCreditsTheGoldAnswered() throws Exception {
		server.setSupportJson("{\"gold\":\"25\"}");
		int gold = GoneFishingMobile.getMoney();
		// get waits up to 5 s for the task's result. The JSON string "25" must then be credited as
		// a number.
		new GISupportGetRequest().execute(GoneFishingMobile.SERVER_ADDRESS + "support/get").get(5, TimeUnit.SECONDS);
		assertEquals(gold + 25, GoneFishingMobile.getMoney());
		assertEquals("POST", server.awaitRequest("/support/get", 0).method);
	}

	@Test
	public void supportRequestCreditsNothingOnErrorOrWithoutGold() throws Exception {
		int gold = GoneFishingMobile.getMoney();
		server.setSupportJson("{\"sid\":\"s1\"}");
		new GISupportGetRequest().execute(GoneFishingMobile.SERVER_ADDRESS + "support/get").get(5, TimeUnit.SECONDS);
		// put overrides the support answer with status 500. A JSON gold value in an error response
		// must still credit nothing.
		server.put("/support/get", 500, "application/json", "{\"gold\":\"25\"}".getBytes("UTF-8"));
		new GISupportGetRequest().execute(GoneFishingMobile.SERVER_ADDRESS + "support/get").get(5, TimeUnit.SECONDS);
		// Both requests reached the server, so "nothing credited" is not caused by a missing call.
		assertEquals(2, server.requests().size());
		assertEquals(gold, GoneFishingMobile.getMoney());
	}

	@Test
	public void googlePaymentPostsAndLogsTheReply() throws Exception {
		server.setSupportJson("{\"sid\":\"pay7\"}");
		new GISupportSendGooglePayment().execute(GoneFishingMobile.SERVER_ADDRESS + "support/payment").get(5, TimeUnit.SECONDS);
		assertEquals("POST", server.awaitRequest("/support/payment", 0).method);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GISupportSendGooglePayment")) {
			// |= keeps the flag true once any log line under the tag matches exactly.
			logged |= item.msg.equals("Completed: {\"sid\":\"pay7\"}");
		}
		assertTrue(logged);
	}

	private AlertDialog showRateDialog() {
		// run is called directly on the test thread. The dialog it shows is read back as the
		// latest one Robolectric saw.
		ShowRateRunnable rate = new ShowRateRunnable();
		rate.setup("Rate us", "Do you like fishing?", "Rate", "Later", "Never");
		rate.run();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the button click posted to the main looper.
		idle();
	}

	private SharedPreferences rated() {
		return activity.getSharedPreferences("GoneFishing_rate", 0);
	}

	@Test
	public void rateDialogShowsItsTextsAndRateOpensTheStorePage() {
		AlertDialog dialog = showRateDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
		assertEquals("Do you like fishing?", shadowOf(dialog).getMessage().toString());
		assertEquals("Rate", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Never", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// No store app answers market://, only a browser the web page.
		shadowOf(activity.getApplication()).checkActivities(true);
		Uri page = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(page, shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(rated().getBoolean("rate_completed", false));
	}

	@Test
	public void rateWithAStoreAppRemindAndCancelRecordTheirChoice() {
		click(showRateDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(rated().getBoolean("rate_completed", false));

		// Clearing the preferences lets the next choices be checked from an empty state.
		rated().edit().clear().commit();
		long before = System.currentTimeMillis();
		click(showRateDialog(), AlertDialog.BUTTON_NEUTRAL);
		// "Later" stores a time stamp no earlier than just before the click and does not mark
		// rating as done.
		assertTrue(rated().getLong("rate_delayed_at", 0) >= before);
		assertFalse(rated().contains("rate_completed"));

		click(showRateDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(rated().getBoolean("rate_completed", false));
	}
}
