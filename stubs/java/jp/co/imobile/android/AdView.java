/*
 * Stand-in for i-mobile's AdView, the i-mobile SDK's banner view (the SDK is not served).
 * MagicaPop only stops one and never makes one, so the stand-in has no banner to stop.
 */
package jp.co.imobile.android;

public class AdView {
	public void stop() {
	}
}
