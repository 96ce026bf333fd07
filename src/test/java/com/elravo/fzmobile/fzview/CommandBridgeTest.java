/*
 * Drives the command bridge through the hidden and main web views and checks what each command
 * does. Callbacks come back as javascript: URLs loaded into the calling view, with string
 * arguments single-quoted and their quotes escaped and other values written as JSON. Other
 * commands show up as started activities, calls recorded in told, or state on fz. Each check reads
 * the last URL or data a view loaded, so an assertion must follow directly after the command whose
 * answer it checks.
 */
package com.elravo.fzmobile.fzview;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.elravo.fzmobile.Constants.Location;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.webview.JSWebView;
import com.facebook.Session;


import org.apache.commons.io.IOUtils;
import org.junit.Test;

import ru.teltevex.fishing2.GoneFishingMobile;

public class CommandBridgeTest extends PortalBase {
	private Intent started;

	/**
	 * Goes through view on every call, so each command reaches the hidden view that view currently
	 * holds.
	 */
	private JSWebView hidden() {
		return view.getWebViewHidden();
	}

	@Test
	public void storageCommandsCallBackWithTheStoredValues() throws Exception {
		await(() -> view.getFzService().isLoggedIn());
		command(hidden(), "persistentStorageSet", "k", "plain'v");
		client(hidden()).persistentStorageSecureSet("k", "secure");
		// The fourth argument picks the store: false reads the plain value and true reads the one
		// set through persistentStorageSecureSet, so the same key "k" gives two answers. The quote
		// in "plain'v" comes back escaped as \' inside the single-quoted argument.
		command(hidden(), "persistentStorageGet", "k", false, "cb");
		assertEquals("javascript:;cb('plain\\'v');", lastUrl(hidden()));
		command(hidden(), "persistentStorageGet", "k", true, "cb");
		assertEquals("javascript:;cb('secure');", lastUrl(hidden()));
		// A key that was never set answers with the quoted string 'null', not a bare null.
		command(hidden(), "persistentStorageGet", "none", "cb");
		assertEquals("javascript:;cb('null');", lastUrl(hidden()));
		// Neither call has a callback name, so neither loads a URL and the last URL still holds
		// the answer for "none".
		command(hidden(), "persistentStorageGet", "k");
		command(hidden(), "persistentStorageGet", "k", false);
		assertEquals("javascript:;cb('null');", lastUrl(hidden()));
		fz.setSupportExtra("extra");
		command(hidden(), "supportExtraGet", "cb");
		assertEquals("javascript:;cb('extra');", lastUrl(hidden()));
	}

	@Test
	public void stateCommandsCallBackWithTheGameState() throws Exception {
		// getPlayerInfo writes the player as a JSON object with id, username and scores, so the
		// callback gets an object literal rather than a quoted string.
		player = new PlayerInfo(7, "Bo", 3);
		command(hidden(), "getPlayerInfo", "cb");
		assertEquals("javascript:;cb({\"id\":7,\"username\":\"Bo\",\"scores\":3});", lastUrl(hidden()));
		fz.setPushesAllowed(true);
		command(hidden(), "isPushesAllowed", "cb");
		assertEquals("javascript:;cb(true);", lastUrl(hidden()));
		// Only pushes were allowed, so notifications still answer false; the two flags are kept
		// apart.
		command(hidden(), "isNotificationsAllowed", "cb");
		assertEquals("javascript:;cb(false);", lastUrl(hidden()));
		// The operator name holds a quote to show that getMobileOperator escapes it as \' as well.
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("O'Net");
		command(hidden(), "getMobileOperator", "cb");
		assertEquals("javascript:;cb('O\\'Net');", lastUrl(hidden()));
		// canOpenURL takes an array of package names and answers with a JSON object mapping each
		// one to a boolean: true for this app's own package, false for the name that is not
		// installed.
		command(hidden(), "canOpenURL", array(app.getPackageName(), "com.example.missing"), "cb");
		assertEquals("javascript:;cb({\"" + app.getPackageName() + "\":true,\"com.example.missing\":false});", lastUrl(hidden()));
	}

	@Test
	public void appCommandsStartActivities() throws Exception {
		// runApp with this app's package starts GoneFishingMobile; for a package that is not
		// installed it starts nothing, as the last assertion checks.
		command(hidden(), "runApp", app.getPackageName());
		assertEquals(GoneFishingMobile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		command(hidden(), "openURL", "http://example.com/x");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://example.com/x", open.getDataString());
		command(hidden(), "runApp", "com.example.missing");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * A share is wrapped in a chooser intent and may start after a delay, so this polls for it,
	 * checks it is a chooser and returns the inner intent. The started field exists because the
	 * lambda cannot assign a local variable.
	 */
	private Intent shared() throws Exception {
		await(() -> (started = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		return started.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * An image share must carry a content URI with read permission granted. Reading that URI back
	 * through the content resolver must give exactly the bytes that were sent.
	 */
	private void assertSharedImage(byte[] png) throws Exception {
		Intent share = shared();
		assertEquals("image/*", share.getType());
		assertEquals("pic", share.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(png, IOUtils.toByteArray(app.getContentResolver().openInputStream(stream)));
	}

	@Test
	public void shareDataSharesTextAndImages() throws Exception {
		command(hidden(), "shareData", "hello");
		Intent text = shared();
		assertEquals("text/plain", text.getType());
		assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));

		// Only the round trip of these bytes matters. They are sent once as a base64 data URI and
		// later served by the server.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
		command(hidden(), "shareData", "pic", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "shared()");
		assertSharedImage(png);
		// The third argument is loaded as plain javascript:shared(), without the ;cb(...) wrapping
		// that callbacks get.
		assertEquals("javascript:shared()", lastUrl(hidden()));
		// Changing the last byte makes the served copy differ from the data URI. Matching it
		// therefore proves the file was downloaded and is not the copy left by the previous share.
		png[10] = 3;
		server.put("/pic.png", 200, "image/png", png);
		command(hidden(), "shareData", "pic", server.url() + "/pic.png");
		assertSharedImage(png);
		// A bare file name is neither a data URI nor a full URL: the chooser still opens, but with
		// no stream attached.
		command(hidden(), "shareData", "pic", "pic.png");
		assertNull(shared().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void pageCommandsReachTheObserversAndOtherViews() throws Exception {
		// The balance is read before the reward, so the check holds whatever money earlier code
		// left.
		int money = GoneFishingMobile.getMoney();
		command(hidden(), "onNewsCountChange", 4);
		command(hidden(), "onEventsCountChange", 2);
		assertEquals(4, fz.getNumberOfNews());
		assertEquals(2, fz.getNumberOfEvents());
		// A negative count is clamped to 0, both in fz and in the "news 0" entry in told.
		command(hidden(), "onNewsCountChange", -1);
		assertEquals(0, fz.getNumberOfNews());
		command(hidden(), "getUserData", "{\"id\":1}");
		client(hidden()).setResource("gold", 5);
		assertEquals(money + 5, GoneFishingMobile.getMoney());
		// An unknown method reaches the observers as "unknown" with its params. The malformed JSON
		// and the getUserData call without params add nothing to told.
		command(hidden(), "noSuchMethod", 1);
		client(hidden()).command("{\"method\":");
		client(hidden()).command("{\"method\":\"getUserData\"}");
		assertEquals(asList("news 4", "events 2", "news 0", "userData {\"id\":1}", "reward gold 5", "unknown noSuchMethod [1]"), told);

		JSWebView main = view.getWebViewMain();
		// While the portal is not shown, the main view ignores executeJSInMainWebView. After
		// showPortal the script is loaded there, and executeJSInInvisibleWebView carries a script
		// the other way, from main to hidden.
		command(hidden(), "executeJSInMainWebView", "a()");
		assertNull(lastUrl(main));
		showPortal(Location.PAGE_NEWS);
		command(hidden(), "executeJSInMainWebView", "a()");
		assertEquals("javascript:a()", lastUrl(main));
		command(main, "executeJSInInvisibleWebView", "b()");
		assertEquals("javascript:b()", lastUrl(hidden()));
	}

	@Test
	public void facebookConnectCallsBackWithTheToken() throws Exception {
		JSWebView main = view.getWebViewMain();
		showPortal(Location.PAGE_NEWS);
		// The next sign-in opens with this token. The callback calls a function with the callback
		// name and the token as its arguments.
		Session.setTokenForNextOpen("TOKEN");
		command(main, "fbconnect", "app.cb", array("email"));
		String callback = lastUrl(main);
		assertTrue(callback, callback.endsWith("})(\"app.cb\",\"TOKEN\");"));
		// A second connect with a new token leaves the last URL as it was, so only the first
		// connect calls back.
		Session.setTokenForNextOpen("OTHER");
		command(main, "fbconnect", "app.cb", array("email"));
		assertEquals(callback, lastUrl(main));
	}

	@Test
	public void facebookConnectCallsBackWithNullWhenSignInDoesNotOpen() throws Exception {
		// No token is set, so sign-in does not open and the callback receives null in place of a
		// token.
		showPortal(Location.PAGE_NEWS);
		command(view.getWebViewMain(), "fbconnect", "app.cb", array("email"));
		assertTrue(lastUrl(view.getWebViewMain()).endsWith("})(\"app.cb\",null);"));
	}
	@Test
	public void commandFormReachesThePageMethods() throws Exception {
		JSWebView main = view.getWebViewMain();
		// showFunzay with a path loads page data whose path ends with that route. The main view
		// becomes visible only after the load finishes and the page sends main_view_ready.
		command(hidden(), "showFunzay", "/games", "");
		assertTrue(lastData(main).contains("#/games';"));
		finished(main, server.url() + "/");
		command(main, "onJsMessage", "main_view_ready");
		idle();
		assertEquals(VISIBLE, main.getVisibility());
		// showErrorPage puts the message inside the page's error markup.
		command(main, "showErrorPage", "oops");
		assertTrue(lastData(main).contains(">oops</div>"));
		command(main, "closeFunzay");
		idle();
		assertEquals(INVISIBLE, main.getVisibility());
		// showFunzay without arguments shows the portal again, and onLoadingClose hides the
		// loading wrapper. Each open and each close adds one show or hide to told.
		command(hidden(), "showFunzay");
		idle();
		command(main, "onLoadingClose");
		idle();
		assertEquals(INVISIBLE, view.getLoadingWrapper().getVisibility());
		assertEquals(asList("show", "hide", "show", "hide"), told);

		// showNotification loads only once notifications are allowed, and its path is resolved
		// against the server URL. The load is polled for because it does not happen at once.
		fz.setNotificationsAllowed(true);
		command(hidden(), "showNotification", "/n/1");
		await(() -> lastData(view.getWebViewNotification()).contains(server.url() + "/n/1'"));
	}
}
