/*
 * Drives the portal through show, load, back and close, checking at each step which of the loading
 * wrapper and the main web view is visible, and the order of show and hide events the observer
 * gets. It also checks how the main view URL is built from a location and player data. Further
 * tests cover closing the loading screen, which cancels a pending load, and the loading screen
 * rendering a template kept in persistent storage.
 */
package com.elravo.fzmobile.fzview;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.elravo.fzmobile.Constants.Location;
import com.elravo.fzmobile.Templates;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.webview.JSWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

public class ShowAndCloseTest extends PortalBase {
	/**
	 * Sends a back key to the activity; true means the activity consumed it.
	 */
	private boolean back() {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void showLoadsTheMainViewAndCloseHidesIt() throws Exception {
		JSWebView main = view.getWebViewMain();
		fz.showFunzay(Location.PAGE_NEWS);
		idle();
		assertEquals(VISIBLE, view.getLoadingWrapper().getVisibility());
		LoadDataWithBaseURL page = shadowOf(main).getLastLoadDataWithBaseURL();
		assertEquals(server.url(), page.baseUrl);
		int dpi = app.getResources().getDisplayMetrics().densityDpi;
		// The main view first gets a wrapper page whose script holds the target path with density
		// and comeFrom=game; at density 160 that is .../news?density=160&comeFrom=game.
		assertTrue(page.data.contains("var path='" + server.url() + "/news?density=" + dpi + "&comeFrom=game';"));
		assertEquals(INVISIBLE, main.getVisibility());
		assertEquals(asList("show"), told);

		String url = server.url() + "/news?density=" + dpi + "&comeFrom=game";
		JSWebView browser = client(main, "browserObject");
		// An ajax reply for another URL is ignored. Only the reply for the requested path is
		// loaded, with that path as its base URL.
		browser.onAjaxSuccess(server.url(), "http://other.example/news", "<p>other</p>");
		browser.onAjaxSuccess(server.url(), url, "<p>news</p>");
		assertEquals("<p>news</p>", lastData(main));
		assertEquals(url, shadowOf(main).getLastLoadDataWithBaseURL().baseUrl);
		finished(main, url);
		client(main).onJsMessage("main_view_ready");
		idle();
		assertEquals(VISIBLE, main.getVisibility());
		assertEquals(INVISIBLE, view.getLoadingWrapper().getVisibility());

		// While the portal is shown, back is consumed and becomes the page's HistoryBack() call;
		// it is closeFunzay that hides the view.
		assertTrue(back());
		assertEquals("javascript:HistoryBack()", lastUrl(main));
		client(main).closeFunzay();
		idle();
		assertEquals(INVISIBLE, main.getVisibility());
		assertEquals(asList("show", "hide"), told);
	}

	@Test
	public void mainViewUriFollowsTheLocation() throws Exception {
		MainFzViewController main = view.getControllerMain();
		int dpi = app.getResources().getDisplayMetrics().densityDpi;
		String query = "?density=" + dpi + "&comeFrom=game";
		// PAGE_GAMES puts its route after the query as a #/games fragment, while PAGE_CLANS adds
		// /clans to the path before the query.
		assertEquals(server.url() + query + "#/games", main.getMainViewUri(Location.PAGE_GAMES, null).toString());
		assertEquals(server.url() + "/clans" + query, main.getMainViewUri(Location.PAGE_CLANS, null).toString());
		player = new PlayerInfo(7, "Bo B", 99);
		// With a player set, user_id, user_name and user_scores are appended, and the space in the
		// name is encoded as %20.
		assertEquals(server.url() + "/clans" + query + "&user_id=7&user_name=Bo%20B&user_scores=99",
				main.getMainViewUri(Location.PAGE_CLANS, null).toString());
	}

	@Test
	public void closingTheLoadingScreenCancelsTheLoad() throws Exception {
		JSWebView main = view.getWebViewMain();
		fz.showFunzay(Location.PAGE_NEWS);
		idle();
		((LoadingFzViewController) client(view.getWebViewLoading(), "FzClient")).onLoadingClose();
		// The second show and the back key add one event each, so told ends show, hide, show,
		// hide. The late main_view_ready then brings neither view back.
		fz.showFunzay(Location.PAGE_NEWS);
		idle();
		assertTrue(back());
		finished(main, server.url() + "/news");
		client(main).onJsMessage("main_view_ready");
		idle();
		assertEquals(INVISIBLE, view.getLoadingWrapper().getVisibility());
		assertEquals(INVISIBLE, main.getVisibility());
		assertEquals(asList("show", "hide", "show", "hide"), told);
	}

	@Test
	public void loadingScreenShowsTheStoredTemplate() throws Exception {
		JSWebView loading = view.getWebViewLoading();
		BaseFzViewController page = client(view.getWebViewHidden());
		// loadingSettings maps a path to a template key plus value keys; {{name}} in the template
		// is filled with the stored value of the key that name points to.
		page.persistentStorageSet("loadingSettings", "{\"/news\":{\"tpl\":\"newsTpl\",\"name\":\"player\"}}");
		page.persistentStorageSet("newsTpl", "<b>Hi {{name}}</b>");
		page.persistentStorageSet("player", "Ann");
		fz.showFunzay(Location.PAGE_NEWS);
		idle();
		LoadDataWithBaseURL shown = shadowOf(loading).getLastLoadDataWithBaseURL();
		assertEquals("<b>Hi Ann</b>", shown.data);
		assertEquals(INVISIBLE, loading.getVisibility());
		// The rendered template stays invisible until the loading view reports its page finished
		// and 200 ms of looper time have passed.
		finished(loading, "about:blank");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(VISIBLE, loading.getVisibility());

		fz.showFunzay(Location.PAGE_NEWS);
		idle();
		// Showing the same location again keeps the existing rendered page: the load record is the
		// very same object.
		assertSame(shown, shadowOf(loading).getLastLoadDataWithBaseURL());
		fz.showFunzay(Location.PAGE_GAMES);
		// A location with no stored settings falls back to the splash screen template. lastData
		// idles first, so no separate idle is needed.
		assertEquals(Templates.getSplashScreen(), lastData(loading));
	}
}
