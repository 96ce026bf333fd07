/*
 * An activity that builds the portal view, makes it the content view and registers the game's
 * observer. It then starts FzService with the same Settings, plus the status bar notification
 * service. Its lifecycle calls, back key and activity results are forwarded to the FzView. Static
 * fields hold the current instance and the player's money.
 */
package ru.teltevex.fishing2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;

/**
 * The game's start: shows the portal view over GIValues' settings, with GIObserver taking its
 * rewards, and starts the portal service with the same settings.
 */
public class GoneFishingMobile extends Activity {
	/** The game server's address; the system property fishing2.server sets it. */
	public static String SERVER_ADDRESS = System.getProperty("fishing2.server", "http://127.0.0.1:8080/");

	public static GoneFishingMobile _instance;
	public static String advertisment_id;

	private static final String RATE_PREFS = "GoneFishing_rate";

	private static int money;

	private FzView fzView;

	public static GoneFishingMobile getInstance() {
		return _instance;
	}

	public static synchronized void addMoney(int amount) {
		// Synchronized together with getMoney, so adds from several threads are not lost.
		money += amount;
	}

	public static synchronized int getMoney() {
		return money;
	}

	/** The player rated the game or refused: the dialog is not shown again. */
	public static void completeRate() {
		// Needs onCreate to have set _instance first; before that, getInstance returns null.
		getInstance().getSharedPreferences(RATE_PREFS, MODE_PRIVATE).edit().putBoolean("rate_completed", true).commit();
	}

	/** The player asked to be reminded later. */
	public static void delayRate() {
		// Stores the time in milliseconds since the epoch.
		getInstance().getSharedPreferences(RATE_PREFS, MODE_PRIVATE).edit().putLong("rate_delayed_at", System.currentTimeMillis()).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		final Settings settings = new Settings(new GIValues(0, "1.0"));
		// The view is built before the service starts, so it reads its host from the settings
		// until the binding connects.
		fzView = new FzView(this, settings);
		fzView.getObservable().addObserver(new GIObserver());
		setContentView(fzView);
		final Intent serviceIntent = new Intent(this, FzService.class);
		serviceIntent.putExtra(Constants.KEY_SETTINGS, settings);
		startService(serviceIntent);
		startService(new Intent(this, StatusBarNotifications.class));
		new getUdidTask().execute();
	}

	public FzView getFzView() {
		return fzView;
	}

	@Override
	protected void onPause() {
		// The view pauses before the activity does, and resumes after it.
		fzView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		fzView.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fzView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity's default handling runs only when the view did not take the key.
		return fzView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
