/*
 * Checks how the main view handles AJAX errors reported by its page. Errors for other URLs are
 * ignored, while an error for the shown page replaces it with a local error page. Retry then
 * either reloads the saved page data or, when there is no login, restarts FzService and blanks the
 * view. showNews remembers the news URL because only errors for that URL count.
 */
package com.elravo.fzmobile.fzview;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elravo.fzmobile.Constants.Location;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

public class ErrorAndRetryTest extends PortalBase {
	private String newsUrl;

	private JSWebView showNews() throws Exception {
		// The URL comes from the same controller method that loads the page, so ajaxError can
		// report an error that matches it exactly.
		newsUrl = view.getControllerMain().getMainViewUri(Location.PAGE_NEWS, null).toString();
		fz.showFunzay(Location.PAGE_NEWS);
		idle();
		return view.getWebViewMain();
	}

	/**
	 * Reports the error through the page's browserObject with the server as base. idle then runs
	 * the UI work it posts, so assertions see the result.
	 */
	private void ajaxError(JSWebView webView, String url, int status) {
		((JSWebView) client(webView, "browserObject")).onAjaxError(server.url(), url, status);
		idle();
	}

	@Test
	public void ajaxErrorShowsTheErrorPageAndRetryReloads() throws Exception {
		await(() -> view.getFzService().isLoggedIn());
		JSWebView main = showNews();
		LoadDataWithBaseURL ajax = shadowOf(main).getLastLoadDataWithBaseURL();
		ajaxError(main, "http://other.example/news", 404);
		// assertSame proves that an error for another URL caused no new load.
		assertSame(ajax, shadowOf(main).getLastLoadDataWithBaseURL());

		ajaxError(main, newsUrl, 404);
		LoadDataWithBaseURL error = shadowOf(main).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", error.baseUrl);
		assertTrue(error.data.contains(">" + LocalizedStrings.get(LocalizedStrings.FUNZAY_HTTP_ERROR) + "</div>"));
		assertTrue(error.data.contains(">retry</div>"));
		assertTrue(error.data.contains(">back<br/>to game</div>"));
		assertEquals(VISIBLE, main.getVisibility());
		// Finishing the error page hides the loading wrapper while the main view stays visible.
		finished(main, "file:///android_asset/");
		idle();
		assertEquals(INVISIBLE, view.getLoadingWrapper().getVisibility());

		// Retry reloads the data the error page replaced. It hides the main view and shows the
		// loading wrapper again until the page is ready.
		client(main).retry();
		assertEquals(ajax.data, lastData(main));
		assertEquals(INVISIBLE, main.getVisibility());
		assertEquals(VISIBLE, view.getLoadingWrapper().getVisibility());
	}

	@Test
	public void retryRestartsTheServiceWhenNotLoggedIn() throws Exception {
		// Every request fails, so login never succeeds. The empty loop drains the services started
		// so far, so the next started service can only come from the 401 handling.
		server.setFailAll(true);
		service.onStartCommand(new Intent(app, FzService.class), 0, 2);
		JSWebView main = showNews();
		while (shadowOf(app).getNextStartedService() != null) {
		}
		ajaxError(main, newsUrl, 401);
		assertEquals(FzService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(lastData(main).contains(LocalizedStrings.get(LocalizedStrings.FUNZAY_HTTP_ERROR)));
		assertEquals(VISIBLE, main.getVisibility());

		client(main).retry();
		assertEquals(FzService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(INVISIBLE, main.getVisibility());
		// Without a login, retry restarts the service and blanks the main view instead of
		// reloading.
		assertEquals("about:blank", lastUrl(main));

		showNews();
		// Status 2 shows the auth error text instead of the HTTP error text.
		ajaxError(main, newsUrl, 2);
		assertTrue(lastData(main).contains(LocalizedStrings.get(LocalizedStrings.FUNZAY_AUTH_ERROR)));
	}
}
