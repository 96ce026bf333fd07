/*
 * Implements Facebook login with the Session-based SDK. authorize builds a new session that caches
 * no token, makes it the active session for the duration of the login, and opens it for publish
 * with the given permissions. The status callback stores the token, reports success or error,
 * detaches itself and restores the session that was active before. The host activity must forward
 * activity results, which go to whichever session is active at that moment.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

public class FacebookProvider3 implements FacebookProvider 
{
	private static boolean IsLegacy = false;
	
	private volatile Session lastSession;
	/**
	 * Token from the last session that reached the opened state; it stays an empty string until
	 * the first successful login.
	 */
	private volatile String token = "";
	
	private long lastConnectTime = 0;

	@Override
	public void authorize(Activity activity, List<String> permissions, final FacebookCallback callback) {
		Session session = new Session.Builder(activity).setApplicationId("YOUR_FACEBOOK_APP_ID").setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();
		
		// ignore repeated login attempts within two seconds
		if (System.currentTimeMillis() - lastConnectTime < 2000L)
			return;
		lastConnectTime = System.currentTimeMillis();
		// The previously active session is saved before the swap so the callback can restore it
		// after either outcome.
		lastSession = Session.getActiveSession();
		Session.setActiveSession(session);
				
		Session.StatusCallback fbCallback = new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				if (state.isOpened()) {
					token = session.getAccessToken();
					callback.onSuccess();
					session.removeCallback(this);
					Session.setActiveSession(lastSession);
				}
				
				if (state.isClosed()) {
					callback.onError();
					session.removeCallback(this);
					Session.setActiveSession(lastSession);
				}
			}
		};
		 
		Session.OpenRequest request =  new Session.OpenRequest(activity).setPermissions(permissions).setCallback(fbCallback);
		
		request.setIsLegacy(IsLegacy);
		
		session.openForPublish(request);
	}

	@Override
	public String getAccessToken() {
		return token;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		final Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

}
