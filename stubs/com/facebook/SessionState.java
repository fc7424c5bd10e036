package com.facebook;

/**
 * Stand-in for the Facebook SDK's session states (a sign-in service that can't be had here).
 */
public enum SessionState {
	/**
	 * Lacks the SDK's CREATED_TOKEN_LOADED and CLOSED states.
	 */
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED;
	}
}
