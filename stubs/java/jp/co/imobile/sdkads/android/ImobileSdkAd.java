/*
 * Stand-in for i-mobile's ImobileSdkAd, the i-mobile SDK's ad walls (the SDK is not served).
 * A spot is registered with its publisher and media ids and started; showAd shows a started
 * spot's wall as a plain dialog; activityDestory closes the walls shown and forgets the spots.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImobileSdkAd {
	private static final Map<String, String> spots = new HashMap<String, String>();
	private static final Set<String> started = new HashSet<String>();
	private static final List<Dialog> shown = new ArrayList<Dialog>();

	public static void registerSpot(Activity activity, String publisherId, String mediaId, String spotId) {
		spots.put(spotId, publisherId + "/" + mediaId + "/" + spotId);
		Log.d("i-mobile", "registerSpot " + spots.get(spotId));
	}

	public static void start(String spotId) {
		if (spots.containsKey(spotId)) {
			started.add(spotId);
			Log.d("i-mobile", "start " + spotId);
		}
	}

	public static void showAd(Activity activity, String spotId) {
		if (!started.contains(spotId)) {
			Log.w("i-mobile", "spot not started: " + spotId);
			return;
		}
		shown.add(new AlertDialog.Builder(activity)
		.setTitle("i-mobile")
		.setMessage(spots.get(spotId))
		.setNegativeButton("閉じる", null)
		.show());
	}

	public static void activityDestory() {
		for (Dialog dialog : shown) {
			dialog.dismiss();
		}
		shown.clear();
		started.clear();
		spots.clear();
	}
}
