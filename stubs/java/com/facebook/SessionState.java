/*
 * Stand-in for the Facebook SDK's SessionState (a sign-in service that can't be had here):
 * the states that the app names and those that the Session stand-in moves through.
 */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENING and OPENED_TOKEN_UPDATED, which this stub lacks.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
