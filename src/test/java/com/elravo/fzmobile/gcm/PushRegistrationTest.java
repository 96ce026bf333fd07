/*
 * Starts FzService with settings built from a SimpleGameValuesProvider, then delivers the
 * registration the service started to its handler, as the system would. It checks that a fresh
 * registration clears the on-server flag. It also checks that the hidden web view is given the
 * registration id through jsBridge.updatePushToken, and that a success reply sets the flag again.
 * Further checks cover which GCM sender id is used, the default or the one from
 * getCustomGcmSenderID, and that a false push flag starts no registration.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.SimpleGameValuesProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import ru.teltevex.fishing2.GoneFishingMobile;
import standin.StandInServer;

/** Issue 5, job 2: the SDK's start registers for pushes and the hidden page gets the id. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	/**
	 * Overrides only the sender id, so a test can see that GCM registration uses the provider's id
	 * instead of FUNZAY_SENDER_ID.
	 */
	public static class CustomSender extends SimpleGameValuesProvider {
		public CustomSender(String host, boolean gcm) {
			super("key", "secret", host, "1.0", "1", gcm);
		}

		@Override
		public String getCustomGcmSenderID() {
			return "custom";
		}
	}

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		server.setConsumerSecret("secret");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void startSdk(SimpleGameValuesProvider provider) {
		ComponentName udid = new ComponentName(app, FzUDID_service.class);
		Intent bind = new Intent(FzUDID_service.FZUDID_GET_ACTION).setComponent(udid);
		// Binds for the UDID action are answered by a created FzUDID_service, so the started
		// service can look up the device id.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, udid,
				Robolectric.buildService(FzUDID_service.class).create().get().onBind(bind));
		Intent intent = new Intent(app, FzService.class).putExtra(Constants.KEY_SETTINGS, new Settings(provider));
		// The started service is never destroyed here; each call builds a new instance with its
		// own settings.
		Robolectric.buildService(FzService.class, intent).create().startCommand(0, 1);
	}

	private Intent started(Class<?> service) {
		Intent intent;
		// Consumes started services of other classes along the way and returns null once the queue
		// runs out without a match.
		while ((intent = shadowOf(app).getNextStartedService()) != null && !service.getName().equals(intent.getComponent().getClassName())) {
		}
		return intent;
	}

	private String senderId() {
		// Reads the first sender id from a fresh GCMIntentService; the test shows it follows the
		// settings of the last startSdk call.
		return Robolectric.buildService(GCMIntentService.class).create().get().getSenderIds(app)[0];
	}

	/** The hidden page sends a message, and its scripts run. */
	private static String page(FzView view, String message) throws Exception {
		Object fzClient = shadowOf(view.getWebViewHidden()).getJavascriptInterface("FzClient");
		// The method is looked up on the object's runtime class and made accessible, so the call
		// works whatever type the interface is declared as.
		Method onJsMessage = fzClient.getClass().getMethod("onJsMessage", String.class);
		onJsMessage.setAccessible(true);
		onJsMessage.invoke(fzClient, message);
		shadowOf(Looper.getMainLooper()).idle();
		// The hidden view's scripts arrive as javascript: URLs, so the last loaded URL is the last
		// script it ran.
		return shadowOf(view.getWebViewHidden()).getLastLoadedUrl();
	}

	@Test
	public void startRegistersAndTheHiddenPageGetsTheId() throws Exception {
		startSdk(new SimpleGameValuesProvider("key", "secret", server.url(), "1.0", "1", true));
		// The flag is set true first, so the next assertion shows that handling a new registration
		// clears it.
		PushRegistrar.setRegisteredOnServer(app, true);
		PushMessagesTest.deliver(ADMMessageHandler.class, started(ADMMessageHandler.class));
		assertFalse(PushRegistrar.isRegisteredOnServer(app));
		String token = "javascript:jsBridge.updatePushToken('" + PushRegistrar.getRegistrationId(app) + "');";

		ActivityController<GoneFishingMobile> activity = Robolectric.buildActivity(GoneFishingMobile.class).create().visible();
		FzView view = activity.get().getFzView();
		assertEquals(token, page(view, "fzclient_ready"));
		// After rpc_token_update_sucess the token script is still the last one loaded, and that
		// message sets the on-server flag.
		assertEquals(token, page(view, "rpc_token_update_sucess"));
		assertTrue(PushRegistrar.isRegisteredOnServer(app));
		activity.start().resume();
		// After an error reply while resumed, onSDKResume() is the last script. After a pause and
		// resume the token is loaded again, even for a message the page does not handle.
		assertEquals("javascript:onSDKResume();", page(view, "rpc_token_update_error"));
		activity.pause().resume();
		assertEquals(token, page(view, "none"));
	}

	@Test
	public void gcmRegistersWithTheSenderIdOfTheSettings() {
		PushRegistrarTest.info(app).receivers[0].permission = null;
		PushRegistrarTest.installGsf();
		startSdk(new CustomSender(server.url(), false));
		// The provider's push flag is false here, so no GCM registration is started.
		assertNull(started(GCMIntentService.class));
		startSdk(new SimpleGameValuesProvider("key", "secret", server.url(), "1.0", "1", true));
		assertEquals(Constants.FUNZAY_SENDER_ID, senderId());
		PushRegistrar.setRegisteredOnServer(app, true);
		// Delivering the started registration to GCMIntentService marks GCM registered and clears
		// the on-server flag set just before.
		PushMessagesTest.deliver(GCMIntentService.class, started(GCMIntentService.class));
		assertTrue(GCMRegistrar.isRegistered(app));
		assertFalse(PushRegistrar.isRegisteredOnServer(app));
		startSdk(new CustomSender(server.url(), true));
		assertEquals("custom", senderId());
	}

	@Test
	public void noIdYetSendsNoToken() throws Exception {
		// checkManifest runs without any registration, so there is no id and fzclient_ready gets
		// onSDKStart() instead of a token.
		PushRegistrar.checkManifest(app);
		FzView view = Robolectric.buildActivity(GoneFishingMobile.class).setup().get().getFzView();
		assertEquals("javascript:onSDKStart();", page(view, "fzclient_ready"));
	}
}
