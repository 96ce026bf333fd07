// Stand-in for the social sign-in SDK's Session. There is no sign-in service here: a session
// opens only with a token that a test handed over through setTokenForNextOpen, otherwise the
// open request ends CLOSED. Callbacks run synchronously on the caller's thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final Logger logger = Logger.getLogger("Session");

	private static volatile Session activeSession;
	private static String tokenForNextOpen;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;
	private volatile String accessToken;

	private Session() {
	}

	/**
	 * Test hook: the next openForPublish (on any session) consumes this token and opens.
	 */
	public static synchronized void setTokenForNextOpen(String token) {
		tokenForNextOpen = token;
	}

	private static synchronized String takeTokenForNextOpen() {
		String token = tokenForNextOpen;
		tokenForNextOpen = null;
		return token;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/**
	 * Unlike the SDK, no login activity starts and no OPENING state is reported: each callback
	 * hears only the final state, on the caller's thread, before this method returns.
	 */
	public void openForPublish(OpenRequest request) {
		if (request.callback != null) {
			synchronized (callbacks) {
				callbacks.add(request.callback);
			}
		}
		String token = takeTokenForNextOpen();
		Exception exception = null;
		if (token != null) {
			accessToken = token;
			state = SessionState.OPENED;
		} else {
			accessToken = null;
			state = SessionState.CLOSED;
			exception = new Exception("No sign-in service available");
			logger.info("No token handed over: session closed");
		}
		List<StatusCallback> copy;
		synchronized (callbacks) {
			copy = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : copy) {
			callback.call(this, state, exception);
		}
	}

	/**
	 * Open requests finish synchronously, so no activity result is ever awaited.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Builder setTokenCachingStrategy(NonCachingTokenCachingStrategy strategy) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/**
		 * The permissions are ignored and kept nowhere, unlike the SDK.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public void setIsLegacy(boolean isLegacy) {
		}
	}
}
