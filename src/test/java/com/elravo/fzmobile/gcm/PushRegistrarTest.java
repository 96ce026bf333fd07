/*
 * Checks how PushRegistrar.checkManifest picks a push backend from the app's own package info, and
 * how later calls follow that pick. ADM needs receivers[0] to carry the SEND permission and a
 * permission ending in .RECEIVE_ADM_MESSAGE. Breaking either requirement falls back to GCM, and
 * removing .C2D_MESSAGE as well leaves no backend. The helpers edit the mutable PackageInfo held
 * by the shadow package manager, so each test changes the manifest as the registrar sees it.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;

import com.amazon.device.messaging.ADM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Issue 5, job 1: checkManifest chooses ADM, GCM or none, and every call goes to the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static PackageInfo info(Application app) {
		// Returns the shadow's live PackageInfo, so assignments to its fields change what later
		// lookups see.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	static void removePermission(Application app, String suffix) {
		List<PermissionInfo> kept = new ArrayList<>();
		// Keeps every permission whose name does not end in suffix; the array is replaced as a
		// whole because its length changes.
		for (PermissionInfo p : info(app).permissions) {
			if (!p.name.endsWith(suffix)) kept.add(p);
		}
		info(app).permissions = kept.toArray(new PermissionInfo[0]);
	}

	static void installGsf() {
		// An otherwise empty package with this name is enough for checkDevice to accept GCM, as
		// the test below shows.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
	}

	/** Chooses, registers, and names the service the registration was handed to. */
	private String choose() {
		PushRegistrar.checkManifest(app);
		PushRegistrar.register(app, "sender");
		Intent started = shadowOf(app).getNextStartedService();
		// register starts the chosen service, and with no backend nothing starts and this returns
		// null. getShortClassName keeps the full name because the service classes lie outside the
		// app package.
		return started == null ? null : started.getComponent().getShortClassName();
	}

	@Test
	public void appManifestChoosesAdm() {
		assertEquals("com.elravo.fzmobile.gcm.ADMMessageHandler", choose());
		PushRegistrar.checkDevice(app);
		String id = new ADM(app).getRegistrationId();
		// With ADM chosen, the registrar's id is ADM's own, and GCM's registered and on-server
		// flags stay false.
		assertEquals(id, PushRegistrar.getRegistrationId(app));
		assertTrue(PushRegistrar.isRegistered(app));
		assertFalse(GCMRegistrar.isRegistered(app));
		PushRegistrar.setRegisteredOnServer(app, true);
		assertTrue(PushRegistrar.isRegisteredOnServer(app));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		PushRegistrar.unregister(app);
		assertFalse(PushRegistrar.isRegistered(app));
	}

	@Test
	public void anyFailedAdmCheckChoosesGcm() {
		String gcm = "com.elravo.fzmobile.gcm.GCMIntentService";
		ActivityInfo[] receivers = info(app).receivers;
		// Each ADM requirement is broken in turn and restored before the next: no SEND permission
		// on the receiver, then no receivers at all, then no .RECEIVE_ADM_MESSAGE permission.
		receivers[0].permission = null;
		assertEquals(gcm, choose());
		receivers[0].permission = "com.amazon.device.messaging.permission.SEND";
		info(app).receivers = null;
		assertEquals(gcm, choose());
		info(app).receivers = receivers;
		removePermission(app, ".RECEIVE_ADM_MESSAGE");
		assertEquals(gcm, choose());
		// Choosing GCM does not check the device; checkDevice throws UnsupportedOperationException
		// until the gsf package is installed.
		try {
			PushRegistrar.checkDevice(app);
			fail("no GCM framework installed");
		} catch (UnsupportedOperationException expected) {
		}
		installGsf();
		PushRegistrar.checkDevice(app);
		assertTrue(PushRegistrar.isRegistered(app));
		assertEquals(GCMRegistrar.getRegistrationId(app), PushRegistrar.getRegistrationId(app));
		assertNull(new ADM(app).getRegistrationId());
		PushRegistrar.setRegisteredOnServer(app, true);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertTrue(PushRegistrar.isRegisteredOnServer(app));
		PushRegistrar.unregister(app);
		// After unregister the id reads back as the empty string, not null.
		assertEquals("", PushRegistrar.getRegistrationId(app));
	}

	@Test
	public void noServiceDeclaredDoesNothing() {
		removePermission(app, ".RECEIVE_ADM_MESSAGE");
		removePermission(app, ".C2D_MESSAGE");
		// Old GCM state is stored first to show two things: with no backend the registrar reports
		// an empty id and false flags, and GCM's own stored flag is left untouched.
		GCMRegistrar.storeRegistrationId(app, "old");
		GCMRegistrar.setRegisteredOnServer(app, true);
		assertNull(choose());
		PushRegistrar.checkDevice(app);
		PushRegistrar.unregister(app);
		PushRegistrar.setRegisteredOnServer(app, false);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("", PushRegistrar.getRegistrationId(app));
		assertFalse(PushRegistrar.isRegistered(app));
		assertFalse(PushRegistrar.isRegisteredOnServer(app));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}
}
