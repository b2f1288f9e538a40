/*
 * Stand-in for metaps' Receiver, the metaps SDK's reward callback (the SDK is not served).
 * retrieve answers true once the app has given the reward, so that it is not handed again.
 */
package net.metaps.sdk;

public interface Receiver {
	boolean retrieve(int amount, Offer offer);

	boolean finalizeOnError(Offer offer);
}
