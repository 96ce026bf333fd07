/*
 * Robolectric tests of FzUDID_manager.sync. Fake apps answer through binders registered on the
 * shadow application, and the main looper is idled to deliver the bindings. The tests check the
 * chosen id, the use of a stored id, blocking in waitForData, and an action that cannot be bound.
 */
package com.elravo.fzmobile.fzudid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.service.FzServiceTest;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FzUDIDManagerTest {
	private static final String HOST = "http://127.0.0.1:1";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the id saved under the host's key, or null when none is kept.
	 */
	private String storedId() {
		return app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0)
				.getString(FzUDID_manager.getKeyForHost(FzUDID_manager.hostForURI(URI.create(HOST))), null);
	}

	/** Another app's FzUDID service: answers the id, echoing the token or not. */
	private void addApp(int n, final String id, final boolean echo) {
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.other.app" + n;
		info.serviceInfo.name = "com.other.FzUDID_service";
		info.serviceInfo.applicationInfo = new ApplicationInfo();
		info.serviceInfo.applicationInfo.packageName = info.serviceInfo.packageName;
		info.nonLocalizedLabel = info.serviceInfo.packageName;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(FzUDID_service.FZUDID_GET_ACTION), info);
		ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(FzUDID_service.FZUDID_GET_ACTION).setComponent(name), name, new Binder() {
					@Override
					protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
						// Replies with the int read from the request, plus one when echo is false,
						// then writes the id.
						reply.writeInt(data.readInt() + (echo ? 0 : 1));
						reply.writeString(id);
						return true;
					}
				});
	}

	@Test
	public void syncTakesTheIdMostTrustedAppsGive() throws Exception {
		FzServiceTest.answerFzUDID(app, HOST);
		// A is given by two echoing apps and B by one. C is given by three apps, but none echoes,
		// so the expected A shows that answers with a wrong token are not counted.
		addApp(1, "B", true);
		addApp(2, "A", true);
		addApp(3, "C", false);
		addApp(4, "A", true);
		addApp(5, "C", false);
		addApp(6, "C", false);

		FzUDID_manager.sync(app, URI.create(HOST));
		// Idling the main looper delivers the queued service connections, so sync can finish.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(FzUDID_manager.isInitialized());
		assertEquals("A", FzUDID_manager.getFzUDID());
		assertEquals("A", storedId());
	}

	@Test
	public void storedIdIsUsedWithoutAsking() throws Exception {
		app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0).edit()
				.putString(FzUDID_manager.getKeyForHost(FzUDID_manager.hostForURI(URI.create(HOST))), "kept").commit();
		FzUDID_manager.sync(app, URI.create(HOST));
		assertEquals("kept", FzUDID_manager.getFzUDID());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void waitForDataReturnsOnceSyncedAndNoNewIdBefore() throws Exception {
		FzServiceTest.answerFzUDID(app, HOST);
		FzUDID_manager.sync(app, URI.create(HOST));
		Thread waiter = new Thread(new Runnable() {
			@Override
			public void run() {
				FzUDID_manager.waitForData();
			}
		});
		waiter.start();
		// While sync is still pending, setting a new id throws and the waiter stays blocked for at
		// least 100 ms.
		try {
			FzUDID_manager.setNewFzUDID(app, "early", URI.create(HOST));
			fail();
		} catch (FzNotReadyException e) {
			// sync has not finished
		}
		waiter.join(100);
		assertTrue(waiter.isAlive());

		shadowOf(Looper.getMainLooper()).idle();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		// With no other apps answering, sync ends without an id, and only then can a new one be
		// set and stored.
		assertEquals(null, FzUDID_manager.getFzUDID());
		assertEquals(null, storedId());
		FzUDID_manager.setNewFzUDID(app, "new", URI.create(HOST));
		assertEquals("new", FzUDID_manager.getFzUDID());
		assertEquals("new", storedId());
	}

	@Test
	public void syncEndsWhenNoServiceCanBeBound() {
		shadowOf(app).declareActionUnbindable(FzUDID_service.FZUDID_GET_ACTION);
		FzUDID_manager.sync(app, URI.create(HOST));
		// Sync ends at once when binding fails, with no looper idle needed.
		assertTrue(FzUDID_manager.isInitialized());
	}
}
