package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;

/**
 * A request that shows itself on the SDK's screen once its arguments are valid.
 */
public interface AdFormat {
	/**
	 * Throws when the request URL can't be built, such as before setup.
	 */
	void show(Activity activity) throws AdaException;

	/**
	 * Checked before show; a format that fails it is not shown.
	 */
	boolean isValid();
}
