/*
 * Shows a three-button dialog asking the user to rate the app, using texts stored earlier by
 * setup, so setup must be called before run. The dialog is built on the
 * GoneFishingMobile.getInstance() context. The rate and cancel buttons both end in
 * GoneFishingMobile.completeRate, while the remind button calls GoneFishingMobile.delayRate
 * instead.
 */
package ru.teltevex.fishing2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ShowRateRunnable implements Runnable {

	/**
	 * Dialog title, message and button labels; each stays null until setup assigns it.
	 */
	private String title;
	private String rate;
	private String remind;
	private String cancel;
	private String text;
	
	@Override
	public void run() {
		new AlertDialog.Builder(GoneFishingMobile.getInstance())
			.setTitle(title)
			.setMessage(text)
			.setPositiveButton(rate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// The store link carries this app's own package name, so the store opens this
					// app's page.
					Uri uri = Uri.parse("market://details?id=" + GoneFishingMobile.getInstance().getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
						GoneFishingMobile.getInstance().startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						// No store app installed: open the store page in a browser instead
						GoneFishingMobile.getInstance().startActivity(new Intent(Intent.ACTION_VIEW,
	                            Uri.parse("http://play.google.com/store/apps/details?id=" + GoneFishingMobile.getInstance().getPackageName())));
					}
					// Reached after either the store or the browser intent starts; if the browser
					// fallback also throws, the exception escapes and this line is skipped.
					GoneFishingMobile.completeRate();
				}
			})
			.setNeutralButton(remind, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					GoneFishingMobile.delayRate();
				}
			})
			.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GoneFishingMobile.completeRate();
				}
			})
			.show();
	}
	
	/**
	 * Arguments come in a different order from the fields: the message text is second, before the
	 * three button labels.
	 */
	public void setup(String title, String text, String rate, String remind, String cancel) {
		this.title = title;
		this.text = text;
		this.rate = rate;
		this.remind = remind;
		this.cancel = cancel;
	}
}
