/*
 * Stand-in for the Facebook Android SDK's DialogError (com.facebook.android), which can't be had
 * here: an error of the login dialog itself.
 */
package com.facebook.android;

/**
 * Unlike the SDK's class, it carries no message, error code or failing URL.
 */
public class DialogError extends Throwable {
}
