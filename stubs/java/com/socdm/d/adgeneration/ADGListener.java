/*
 * Stand-in for AdGeneration's ADGListener, the banner's listener in the AdGeneration SDK
 * (the SDK is not served).
 */
package com.socdm.d.adgeneration;

public interface ADGListener {
	void onReceiveAd();

	void onFailedToReceiveAd();

	void onInternalBrowserOpen();

	void onInternalBrowserClose();
}
