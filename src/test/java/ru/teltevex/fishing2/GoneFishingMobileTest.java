/*
 * Checks what GoneFishingMobile sets up at start when the portal host comes from the
 * "fishing2.portal" system property: the portal view is the first content view, it holds five web
 * views, the hidden one loads host + "/scripts", and an FzService start carries Settings with that
 * host.
 */
package ru.teltevex.fishing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoneFishingMobileTest {

	private static int countWebViews(View view) {
		// A JSWebView counts once and its children are not searched. Other view groups are walked
		// recursively.
		if (view instanceof JSWebView) {
			return 1;
		}
		int count = 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += countWebViews(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}

	@After
	public void clearPortal() {
		// System properties live for the whole JVM, so the portal override is removed for the
		// tests that follow.
		System.clearProperty("fishing2.portal");
	}

	@Test
	public void startShowsThePortalViewAndStartsTheService() {
		String host = "http://127.0.0.1:9";
		System.setProperty("fishing2.portal", host);
		GoneFishingMobile activity = Robolectric.buildActivity(GoneFishingMobile.class).setup().get();
		FzView fzView = activity.getFzView();

		assertSame(fzView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(5, countWebViews(fzView));
		assertEquals(host + "/scripts", shadowOf(fzView.getWebViewHidden()).getLastLoadedUrl());

		Intent service = shadowOf(activity).getNextStartedService();
		// Skips started services that carry no settings. If none carries them,
		// getNextStartedService returns null and the loop throws.
		while (!service.hasExtra(Constants.KEY_SETTINGS)) {
			service = shadowOf(activity).getNextStartedService();
		}
		assertEquals(FzService.class.getName(), service.getComponent().getClassName());
		Settings settings = (Settings) service.getSerializableExtra(Constants.KEY_SETTINGS);
		assertEquals(host, settings.getHost().toString());
	}
}
