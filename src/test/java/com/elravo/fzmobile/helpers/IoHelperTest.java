/*
 * Checks IoHelper's two property stores. getProperty and setProperty use the default shared
 * preferences, while the ...2 forms use the per-device store that Signer.getStoredValue reads,
 * keyed by the current FzUDID. Reading a key through either form moves it out of the other store
 * into that one, as the assertions after each read show. The file also round-trips a Settings
 * object through saveObject and loadObject. Finally, it checks that FzController's support id
 * reaches the login request and that its cheater flag lands in the device store.
 */
package com.elravo.fzmobile.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.FzController;
import com.elravo.fzmobile.service.FzServiceTest;

import java.io.FileNotFoundException;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.teltevex.fishing2.GoneFishingMobile;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IoHelperTest {
	private static final URI HOST = URI.create("http://127.0.0.1:1");
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file that getProperty writes to, as the assertions on prefs show.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("default", 0);

	private String stored(String id, String name) {
		// Reads the device store directly for one device id; a null id reads values stored before
		// any device id was set.
		return new Signer().getStoredValue(id, name, null, app);
	}

	@Test
	public void propertiesMoveBetweenPreferencesAndTheDeviceStore() throws Exception {
		FzServiceTest.answerFzUDID(app, HOST.toString());
		FzUDID_manager.sync(app, HOST);
		IoHelper.setProperty2(app, "early", "e");
		// The write is not visible at once, so the test runs the looper and then polls for up to
		// 5000 ms for the value under the null device id.
		shadowOf(Looper.getMainLooper()).idle();
		long end = System.currentTimeMillis() + 5000;
		while (stored(null, "early") == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("e", IoHelper.getProperty2(app, "early", "none"));
		// Once dev1 is the device id, the value stored under no id is no longer found.
		FzUDID_manager.setNewFzUDID(app, "dev1", HOST);
		assertEquals("none", IoHelper.getProperty2(app, "early", "none"));

		assertEquals("none", IoHelper.getProperty(app, "p", "none"));
		IoHelper.setProperty(app, "p", "1");
		assertEquals("1", IoHelper.getProperty(app, "p", "none"));

		IoHelper.setProperty2(app, "s", "2");
		assertEquals("2", IoHelper.getProperty2(app, "s", "none"));
		// setProperty2 leaves preferences untouched, and the value is readable through
		// getProperty2.
		assertFalse(prefs.contains("s"));
		// Reading through getProperty copies the value into preferences and removes it from dev1's
		// store.
		assertEquals("2", IoHelper.getProperty(app, "s", "none"));
		assertEquals("2", prefs.getString("s", null));
		assertEquals(null, stored("dev1", "s"));

		// Reading p, which was set through setProperty, via getProperty2 moves it the other way.
		assertEquals("1", IoHelper.getProperty2(app, "p", "none"));
		assertFalse(prefs.contains("p"));
		assertEquals("1", stored("dev1", "p"));
	}

	@Test
	public void objectsRoundTripAndAMissingOneThrows() throws Exception {
		// saveObject keeps the object under the given name and loadObject rebuilds it, so the host
		// and the consumer secret survive the round trip.
		IoHelper.saveObject(app, "Kept", new Settings("key", "secret", "http://127.0.0.1:5/", "1.0", "3", false));
		Settings kept = IoHelper.loadObject(app, "Kept");
		assertEquals("http://127.0.0.1:5/", kept.getHost().toString());
		assertEquals("secret", kept.getGameValuesProvider().getConsumerSecret());
		try {
			// A name that was never saved throws FileNotFoundException rather than returning null.
			IoHelper.loadObject(app, "Other");
			fail();
		} catch (FileNotFoundException e) {
			// nothing kept under that name
		}
	}

	@Test
	public void controllerKeepsSupportIdAndCheaterForTheDevice() throws Exception {
		StandInServer server = StandInServer.start(0);
		try {
			server.setConsumerSecret(FzServiceTest.SECRET);
			FzController controller = Robolectric.buildActivity(GoneFishingMobile.class).setup().get().getFzView().getController();
			// The support id is set before the service starts, so it appears as a query parameter
			// in the first request the server sees.
			controller.setSupportId("p42");
			FzServiceTest.answerFzUDID(app, server.url());
			assertTrue(FzServiceTest.start(FzServiceTest.settingsIntent(server.url(), FzServiceTest.SECRET)).isLoggedIn());
			assertTrue(server.requests().get(0).pathAndQuery.contains("&supportId=p42&"));

			String id = controller.getUDID();
			// getUDID returns the id the UDID manager stored for this server's host in its own
			// preferences file.
			assertEquals(app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0).getString(
					FzUDID_manager.getKeyForHost(FzUDID_manager.hostForURI(URI.create(server.url()))), "none"), id);
			controller.setIsCheater(true);
			// The cheater flag is stored as the string "true" in the device store under that id.
			assertEquals("true", stored(id, FzController.IS_CHEATER_KEY));
		} finally {
			server.stop();
		}
	}
}
