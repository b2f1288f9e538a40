package net.jalnedor.appdriver.sdk.compress;

/**
 * Thrown when a request URL can't be built, as before setup.
 */
public class AdaException extends Exception {
	public AdaException(String message) {
		// Callers log this message; AdRequest also wraps encoding and digest failures in it.
		super(message);
	}
}
