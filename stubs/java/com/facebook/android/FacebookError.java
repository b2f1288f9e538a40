/*
 * Stand-in for the Facebook Android SDK's FacebookError (com.facebook.android), which can't be
 * had here: an error the service answered.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
