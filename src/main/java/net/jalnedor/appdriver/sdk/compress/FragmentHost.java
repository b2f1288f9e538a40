package net.jalnedor.appdriver.sdk.compress;

import android.support.v4.app.FragmentManager;

/**
 * An activity that can hold the interstitial's dialog fragment.
 */
public interface FragmentHost {
	/**
	 * DialogWebViewClient casts the activity to this type to find the dialog fragment.
	 */
	FragmentManager getSupportFragmentManager();
}
