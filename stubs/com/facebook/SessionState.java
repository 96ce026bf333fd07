// Stand-in for the social sign-in SDK's session state enum (no such SDK in this build).
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED;

	/**
	 * The SDK has more states, so there isOpened also covers OPENED_TOKEN_UPDATED and isClosed
	 * also CLOSED_LOGIN_FAILED; here each matches one constant.
	 */
	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
