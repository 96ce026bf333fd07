/*
 * Runs as both a started and a bound service. Each start command may first relaunch the app from a
 * push tap, then takes its Settings from the intent and saves them, or falls back to the saved
 * copy, and starts a login. start syncs the FzUDID, registers for pushes when the game allows it,
 * and logs in on a new thread. The settings and loggedIn fields are volatile because that thread
 * and the binder share them with the main thread; the binder only reads them.
 */
package com.elravo.fzmobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.IoHelper;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs in to the portal server with the Settings given under KEY_SETTINGS, or with the ones kept
 * from an earlier start, and tells bound clients the host and whether the login succeeded. A tap
 * on a push notification starts it with ACTION_LAUNCH, which brings up the app.
 */
public class FzService extends Service {
	public static final String ACTION_LAUNCH = "com.elravo.fzmobile.c2dm.intent.LAUNCH";

	private static final String SETTINGS_OBJECT = "ServiceSettings";

	private final Logger logger = Logger.getLogger("FzService");

	private volatile Settings settings;

	/**
	 * True only after a login has finished for the settings that are still current. Every start
	 * resets it.
	 */
	private volatile boolean loggedIn;

	private final IBinder binder = new FzBinder();

	private class FzBinder extends Binder implements FzServiceInterface {
		@Override
		public String getHost() {
			final Settings current = settings;
			return current == null ? null : current.getHost().toString();
		}

		@Override
		public boolean isLoggedIn() {
			return loggedIn;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A launch intent still goes on below to load settings and log in.
		if (intent != null && ACTION_LAUNCH.equals(intent.getAction())) {
			launchApp(intent);
		}
		Settings newSettings = intent == null ? null : (Settings) intent.getSerializableExtra(Constants.KEY_SETTINGS);
		if (newSettings != null) {
			IoHelper.saveObject(this, SETTINGS_OBJECT, newSettings);
		} else {
			try {
				newSettings = IoHelper.loadObject(this, SETTINGS_OBJECT);
			} catch (Exception e) {
				logger.log(Level.WARNING, "No settings given or kept", e);
				// Without settings the service keeps running but does nothing until a later start
				// brings them.
				return START_STICKY;
			}
		}
		start(newSettings);
		// With START_STICKY the system restarts the service with a null intent, which then falls
		// back to the saved settings.
		return START_STICKY;
	}

	private void start(final Settings newSettings) {
		settings = newSettings;
		loggedIn = false;
		final URI host = newSettings.getHost();
		final GameValuesProvider provider = newSettings.getGameValuesProvider();
		FzUDID_manager.sync(this, host);
		if (provider.isGcmEnabled()) {
			registerPushes(provider);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new LoginManager(getApplicationContext(), provider).login(host);
					// A later start may have replaced settings while this login ran. The reference
					// comparison marks the service logged in only for the settings this login
					// used.
					loggedIn = settings == newSettings;
				} catch (Exception e) {
					logger.log(Level.WARNING, "Login to " + host + " failed", e);
				}
			}
		}).start();
	}

	private void registerPushes(GameValuesProvider provider) {
		final String customSenderId = provider.getCustomGcmSenderID();
		// A game's own sender id wins, and null falls back to the default. The chosen id is saved
		// as a property before registering.
		final String senderId = customSenderId != null ? customSenderId : Constants.FUNZAY_SENDER_ID;
		IoHelper.setProperty(this, Constants.GCM_SENDER_ID, senderId);
		try {
			PushRegistrar.checkManifest(this);
			PushRegistrar.checkDevice(this);
			if (!PushRegistrar.isRegistered(this)) {
				PushRegistrar.register(this, senderId);
			}
		} catch (RuntimeException e) {
			// The checks throw when the manifest or the device cannot take pushes; then only
			// pushes are lost.
			logger.log(Level.WARNING, "Pushes are not available", e);
		}
	}

	/**
	 * Brings up the app named by package_name, this one when absent, and hands it the push's url
	 * and _PK.
	 */
	private void launchApp(Intent intent) {
		final String packageName = intent.hasExtra("package_name") ? intent.getStringExtra("package_name") : getPackageName();
		final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent == null) {
			logger.log(Level.WARNING, "No app to launch for " + packageName);
			return;
		}
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.hasExtra("url")) {
			launchIntent.putExtra("url", intent.getStringExtra("url"));
		}
		if (intent.hasExtra("_PK")) {
			launchIntent.putExtra("_PK", intent.getStringExtra("_PK"));
		}
		startActivity(launchIntent);
	}
}
