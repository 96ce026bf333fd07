/*
 * Exercises event pages end to end. loadEvent on the hidden view loads an event into the event
 * view and calls back with a status code. The event page then shows and closes itself through its
 * FzClient controller, and the back key also closes it. A load is refused with different codes
 * depending on pushes, an event already held, or the portal being up. The last test covers the
 * renderer version answers.
 */
package com.elravo.fzmobile.fzview;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.elravo.fzmobile.Constants.Location;
import com.elravo.fzmobile.webview.JSWebView;

import org.junit.Test;

public class EventTest extends PortalBase {
	/**
	 * Returns the hidden view's last URL, which holds the status callback for this load.
	 */
	private String loadEvent(String path) throws Exception {
		command(view.getWebViewHidden(), "loadEvent", path, "app.done");
		return lastUrl(view.getWebViewHidden());
	}

	/**
	 * The event page talks to an EventViewController named FzClient, so tests call showEvent and
	 * closeEvent on it the way the page would.
	 */
	private EventViewController eventPage() {
		return client(view.getWebViewEvent(), "FzClient");
	}

	@Test
	public void loadedEventShowsAndHides() throws Exception {
		JSWebView event = view.getWebViewEvent();
		fz.setPushesAllowed(true);
		assertEquals("javascript:;app.done(200);", loadEvent("/events/e1"));
		assertTrue(lastData(event).contains("var path='" + server.url() + "/events/e1';"));
		eventPage().showEvent();
		idle();
		assertEquals(VISIBLE, event.getVisibility());
		eventPage().closeEvent();
		idle();
		assertEquals(INVISIBLE, event.getVisibility());

		assertEquals("javascript:;app.done(200);", loadEvent("/events/e2"));
		eventPage().showEvent();
		idle();
		// Back returns true when it closes a shown event. Every show and hide adds offerShow or
		// offerHide to told.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals(INVISIBLE, event.getVisibility());
		assertEquals(asList("offerShow", "offerHide", "offerShow", "offerHide"), told);

		// An AJAX error for the loaded event, followed by a show for a different URL, must still
		// leave the view free: the next load answers 200.
		loadEvent("/events/e3");
		((JSWebView) client(event, "browserObject")).onAjaxError(server.url(), server.url() + "/events/e3", 500);
		view.getControllerEvent().showEvent(server.url() + "/events/e 3", null);
		idle();
		assertEquals("javascript:;app.done(200);", loadEvent("/events/e4"));
	}

	@Test
	public void eventIsRefusedWhileLockedShownOrPortalUp() throws Exception {
		// Before pushes are allowed the load is refused with 122. Once allowed it returns 200, and
		// a second load while e1 is held returns 121.
		assertEquals("javascript:;app.done(122);", loadEvent("/events/e1"));
		fz.setPushesAllowed(true);
		assertEquals("javascript:;app.done(200);", loadEvent("/events/e1"));
		assertEquals("javascript:;app.done(121);", loadEvent("/events/e2"));
		fz.setPushesAllowed(false);
		// A show while pushes are off is held back: the view stays hidden until pushes are allowed
		// again, then appears with a single offerShow.
		eventPage().showEvent();
		idle();
		assertEquals(INVISIBLE, view.getWebViewEvent().getVisibility());
		fz.setPushesAllowed(true);
		idle();
		assertEquals(VISIBLE, view.getWebViewEvent().getVisibility());
		assertEquals(asList("offerShow"), told);
		eventPage().closeEvent();
		idle();
		showPortal(Location.PAGE_NEWS);
		// With the portal shown, a load is refused with 120.
		assertEquals("javascript:;app.done(120);", loadEvent("/events/e3"));
	}

	@Test
	public void nativeScriptAnswersFollowTheRendererVersion() throws Exception {
		JSWebView hidden = view.getWebViewHidden();
		// The first answer is false. After setRendererVersion(2), native scripts are allowed and
		// getRendererVersion returns the number itself.
		command(hidden, "canRunNativeScript", "cb");
		assertEquals("javascript:;cb(false);", lastUrl(hidden));
		NativeHelper.setRendererVersion(2);
		command(hidden, "canRunNativeScript", "cb");
		assertEquals("javascript:;cb(true);", lastUrl(hidden));
		command(hidden, "getRendererVersion", "cb");
		assertEquals("javascript:;cb(2);", lastUrl(hidden));
	}
}
