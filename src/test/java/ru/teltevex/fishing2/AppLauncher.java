package ru.teltevex.fishing2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elravo.fzmobile.fzview.FzView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts GoneFishingMobile through Robolectric's activity controller
 * and prints what the start set going.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() {
		GoneFishingMobile activity = Robolectric.buildActivity(GoneFishingMobile.class).setup().get();
		FzView fzView = activity.getFzView();
		System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
		System.out.println("Portal view on screen: " + (fzView.getParent() != null) + ", hidden page: "
				+ shadowOf(fzView.getWebViewHidden()).getLastLoadedUrl());
		Intent service;
		while ((service = shadowOf(activity).getNextStartedService()) != null) {
			System.out.println("Service requested: " + service.getComponent().getClassName());
		}
	}
}
