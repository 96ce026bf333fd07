/*
 * Implements Facebook login with the older Facebook SDK object, which is created on the first
 * authorize call. authorize maps the SDK's dialog outcomes onto the caller's callback as success
 * or error, copies the permission list into an array, and picks the SDK authorize overload by the
 * calling activity's launch mode. The host activity must forward its onActivityResult here so the
 * SDK can finish the flow. getAccessToken returns null until authorize has run at least once.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FacebookProvider2 implements FacebookProvider
{
	private volatile com.facebook.android.Facebook facebook;
	private final Logger logger = Logger.getLogger("FacebookProvider3");
	
	/**
	 * Time in milliseconds of the last accepted authorize call; any call within two seconds of it
	 * is dropped without invoking the callback.
	 */
	private long lastConnectTime = 0;

	@Override
	public void authorize(Activity activity, final List<String> permissions, final FacebookCallback callback)
	{
		if (facebook == null)
			facebook = new com.facebook.android.Facebook("YOUR_FACEBOOK_APP_ID");
		// ignore repeated login attempts within two seconds
		if (System.currentTimeMillis() - lastConnectTime < 2000L)
			return;
		
		lastConnectTime = System.currentTimeMillis();
		final Facebook.DialogListener listener = new Facebook.DialogListener()
		{
			@Override
			public void onComplete(Bundle values)
			{
				callback.onSuccess();
			}

			@Override
			public void onFacebookError(FacebookError e)
			{
				callback.onError();
			}

			@Override
			public void onError(DialogError e)
			{
				callback.onError();
			}

			@Override
			public void onCancel()
			{
				// the same as error
				callback.onError();
			}
		};
		
		final String[] permissionsArray = new String[permissions.size()];
		for (int i = 0; i < permissions.size(); i++) {
			permissionsArray[i] = permissions.get(i);
		}
		
		try {
			ActivityInfo info = activity.getPackageManager().
					getActivityInfo(activity.getComponentName(), 0);
			// A single-instance activity gets the overload with request code -1; every other
			// launch mode uses the default overload.
			if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
				facebook.authorize(activity, permissionsArray, -1, listener);
			} 
			else {
				facebook.authorize(activity, permissionsArray, listener);
			}

		} catch (PackageManager.NameNotFoundException e) {
			// If the launch mode cannot be read, the error is logged and the default overload is
			// used anyway, so the login still starts.
			logger.log(Level.SEVERE, "Could not extract activity launch mode", e);
			facebook.authorize(activity, permissionsArray, listener);
		}
	}

	@Override
	public String getAccessToken()
	{
		return facebook == null ? null : facebook.getAccessToken();
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (facebook != null)
			facebook.authorizeCallback(requestCode, resultCode, data);
	}

}
