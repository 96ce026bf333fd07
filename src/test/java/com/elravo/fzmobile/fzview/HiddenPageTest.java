/*
 * Checks the hidden view's start-up queue and its handling of load errors. Calls made on fz before
 * the hidden page reports fzclient_ready are held back, then replayed in calling order after
 * onSDKStart; later calls go straight through. pause and resume become onSDKPause and onSDKResume,
 * and the token-update messages set or clear the push registration flag.
 */
package com.elravo.fzmobile.fzview;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.webview.JSWebView;

import java.util.List;

import org.junit.Test;

public class HiddenPageTest extends PortalBase {
	@Test
	public void callsBeforeReadyWaitAndRunInOrderAfterStart() throws Exception {
		JSWebView hidden = view.getWebViewHidden();
		fz.setPlayerLevel(1200);
		fz.savePayment("gem", "tx1", 1490.0, "RUB", null);
		fz.updatePushToken("tok");
		fz.setIsCheater(true);
		fz.getUserData();
		// A ready message from the main view does not release the queue; only the hidden page's
		// own message does.
		client(view.getWebViewMain()).onJsMessage("fzclient_ready");
		assertEquals(emptyList(), loads(hidden));

		client(hidden).onJsMessage("fzclient_ready");
		List<String> js = loads(hidden);
		assertEquals("javascript:onSDKStart();", js.get(0));
		// The last five loads keep the calling order. true goes out as 1 and null stays a bare
		// null.
		assertEquals(asList("javascript:jsBridge.setPlayerLevel(1200);", "javascript:jsBridge.savePayment('gem','tx1',1490.0,'RUB',null);",
				"javascript:jsBridge.updatePushToken('tok');", "javascript:jsBridge.setIsCheater(1);", "javascript:jsBridge.getUserData();"),
				js.subList(js.size() - 5, js.size()));
		fz.setPlayerLevel(6);
		assertEquals(asList("javascript:jsBridge.setPlayerLevel(6);"), loads(hidden));

		controller.pause();
		// Only presence is checked, so other loads around pause and resume do not matter.
		assertTrue(loads(hidden).contains("javascript:onSDKPause();"));
		controller.resume();
		assertTrue(loads(hidden).contains("javascript:onSDKResume();"));

		client(hidden).onJsMessage("rpc_token_update_sucess");
		assertTrue(PushRegistrar.isRegisteredOnServer(app));
		client(hidden).onJsMessage("rpc_token_update_error");
		assertFalse(PushRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void loadErrorReloadsAfterTheBackoff() throws Exception {
		JSWebView hidden = view.getWebViewHidden();
		String failed = lastUrl(hidden);
		// A load error does not reload at once: the last URL stays the failed one until the
		// backoff passes, then the server's /scripts page is loaded again.
		shadowOf(hidden).getWebViewClient().onReceivedError(hidden, -2, "offline", failed);
		assertEquals(failed, lastUrl(hidden));
		await(() -> (server.url() + "/scripts").equals(lastUrl(hidden)));
	}
}
