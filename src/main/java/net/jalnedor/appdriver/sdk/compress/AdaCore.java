/*
 * Holds the setup values in one lazily made instance that AdRequest reads for the key and the
 * sandbox flag. Each open method packs a format's arguments into a Bundle, and start launches
 * AdaActivity for a result with that Bundle and a RewardType, which picks the format there. Reward
 * formats carry media_id and identifier, and cross formats carry cross_media_id. Both carry a copy
 * of the individual params. The tracking methods build a SchemeTracking request and send it on a
 * new thread, only logging the answer.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.jalnedor.appdriver.sdk.ADAService;
import net.jalnedor.appdriver.sdk.ADAServiceOption;

/**
 * The SDK's one instance: keeps the setup, fills each format's arguments and starts the SDK's
 * screen for it, and sends the tracking requests.
 */
public final class AdaCore {
	/**
	 * Created on first getInstance; the fields below are read and written without synchronization.
	 */
	private static AdaCore instance;

	private int mediaId;
	/**
	 * Null until setup; AdRequest.buildDefaultUrl throws while it is null.
	 */
	private String securityKey;
	private boolean sandbox;
	private ADAServiceOption options;
	/**
	 * setIndividualParams stores a copy, so later changes to the caller's map are not seen.
	 */
	private HashMap individualParams = new HashMap();

	public static synchronized AdaCore getInstance() {
		if (instance == null) {
			instance = new AdaCore();
		}
		return instance;
	}

	public void setup(Activity activity, int mediaId, String securityKey) {
		setup(activity, mediaId, securityKey, null);
	}

	public void setup(Activity activity, int mediaId, String securityKey, ADAServiceOption options) {
		// The activity is not used; setup only stores values, and a later setup call replaces all
		// of them.
		keep(mediaId, securityKey, false, options);
	}

	public void setupInSandbox(Activity activity, int mediaId, String securityKey) {
		setupInSandbox(activity, mediaId, securityKey, null);
	}

	public void setupInSandbox(Activity activity, int mediaId, String securityKey, ADAServiceOption options) {
		keep(mediaId, securityKey, true, options);
	}

	private void keep(int mediaId, String securityKey, boolean sandbox, ADAServiceOption options) {
		this.mediaId = mediaId;
		this.securityKey = securityKey;
		this.sandbox = sandbox;
		this.options = options;
	}

	String getSecurityKey() {
		return securityKey;
	}

	boolean isSandbox() {
		return sandbox;
	}

	public void setIndividualParams(Map params) {
		individualParams = new HashMap(params);
	}

	public void openOfferWall(Activity activity, int mediaId, String identifier) {
		start(activity, RewardType.REWARD_INDEX_I, rewardArguments(mediaId, identifier));
	}

	public void openOfferWallItemOption(Activity activity, int mediaId, String identifier, String item_identifier, int item_price, String item_name, String item_image) {
		// The item options ride in the same arguments as the plain offer wall and use the same
		// type.
		Bundle arguments = rewardArguments(mediaId, identifier);
		arguments.putString("item_identifier", item_identifier);
		arguments.putInt("item_price", item_price);
		arguments.putString("item_name", item_name);
		arguments.putString("item_image", item_image);
		start(activity, RewardType.REWARD_INDEX_I, arguments);
	}

	public void openOfferWallDetail(Activity activity, int mediaId, String identifier, int campaignId) {
		Bundle arguments = rewardArguments(mediaId, identifier);
		arguments.putInt("campaign_id", campaignId);
		// Same arguments as executeDirectClick; only the type differs, and AdaActivity builds
		// RewardRetrieve for this one and ClickRedirect for the other.
		start(activity, RewardType.REWARD_RETRIEVE_R, arguments);
	}

	public void executeDirectClick(Activity activity, int mediaId, String identifier, int campaignId) {
		Bundle arguments = rewardArguments(mediaId, identifier);
		arguments.putInt("campaign_id", campaignId);
		start(activity, RewardType.REWARD_CLICK_C, arguments);
	}

	/** The offer wall for the caller's own screen; null when it can't be shown. */
	public FrameLayout getOfferWallLayout(Activity activity, int mediaId, String identifier) {
		// Built here without AdaActivity, so no activity result is sent; null covers both an
		// invalid request and a failed layout.
		OfferWall offerWall = new OfferWall(rewardArguments(mediaId, identifier));
		if (offerWall.isValid()) {
			try {
				return offerWall.getLayout(activity);
			} catch (AdaException e) {
				Log.e("appdriver-log", e.getMessage());
			}
		}
		return null;
	}

	public void openCrossWall(Activity activity, int mediaId) {
		openCrossWall(activity, mediaId, null);
	}

	public void openCrossWall(Activity activity, int mediaId, String separateId) {
		start(activity, RewardType.REWARD_CROSSWALL_XI, crossArguments(mediaId, separateId));
	}

	public void openInterstitial(Activity activity, int mediaId) {
		openInterstitial(activity, mediaId, null);
	}

	public void openInterstitial(Activity activity, int mediaId, String separateId) {
		Bundle arguments = crossArguments(mediaId, separateId);
		// The current screen's orientation and size in pixels go to the server, e.g. portrait with
		// width 1080 and height 1920.
		boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		arguments.putString("orientation", landscape ? ADAService.REWARD_LANDSCAPE : ADAService.REWARD_PORTRAIT);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		arguments.putInt("width", metrics.widthPixels);
		arguments.putInt("height", metrics.heightPixels);
		// AdaActivity has no branch of its own for this type; it falls to its last branch,
		// InterstitialDialog.
		start(activity, RewardType.REWARD_INTERSTATIAL_SI, arguments);
	}

	private Bundle rewardArguments(int mediaId, String identifier) {
		Bundle arguments = new Bundle();
		arguments.putInt("media_id", mediaId);
		arguments.putString("identifier", identifier);
		// Copied per request, so a later setIndividualParams can't change a screen already
		// started.
		arguments.putSerializable("individual", new HashMap(individualParams));
		return arguments;
	}

	private Bundle crossArguments(int mediaId, String separateId) {
		Bundle arguments = new Bundle();
		arguments.putInt("cross_media_id", mediaId);
		HashMap individual = new HashMap(individualParams);
		if (separateId != null) {
			// A separateId replaces any individual param of the same name; null leaves the map as
			// set.
			individual.put("separate_id", separateId);
		}
		arguments.putSerializable("individual", individual);
		return arguments;
	}

	private void start(Activity activity, RewardType type, Bundle arguments) {
		Intent intent = new Intent(activity, AdaActivity.class);
		intent.putExtra(AdaActivity.TYPE, type);
		intent.putExtra(AdaActivity.ARGUMENTS, arguments);
		// AdaActivity answers REWARD_ACTIVITY_SUCCESS or REWARD_ACTIVITY_FAILD under this request
		// code in the caller's onActivityResult.
		activity.startActivityForResult(intent, ADAService.REWARD_ACTIVITY_REQUEST_CODE);
	}

	public void multiAchieve(Activity activity) {
		// No session user, so the identifier argument is null.
		track(activity, null, "multi_achieve", new HashMap());
	}

	public void achieve(Activity activity, String sessionUser) {
		track(activity, sessionUser, "achieve", new HashMap());
	}

	public void childAchieve(Activity activity, String sessionUser) {
		track(activity, sessionUser, "child_achieve", new HashMap());
	}

	public void childAchieve(Activity activity, String sessionUser, String ex) {
		HashMap values = new HashMap();
		values.put("ex", ex);
		track(activity, sessionUser, "child_achieve", values);
	}

	public void monthlyIn(Activity activity, String sessionUser) {
		track(activity, sessionUser, "monthly_in", new HashMap());
	}

	public void monthlyOut(Activity activity, String sessionUser) {
		track(activity, sessionUser, "monthly_out", new HashMap());
	}

	public void payInApp(Activity activity, String identifier, String sessionUser, float price, int mode, String currencyCode) {
		HashMap values = new HashMap();
		values.put("item_identifier", identifier);
		// Price and mode go in boxed, as Float and Integer.
		values.put("price", price);
		values.put("mode", mode);
		values.put("currency_code", currencyCode);
		track(activity, sessionUser, "pay_in_app", values);
	}

	/** Sends one tracking request off the UI thread; the call's values go among the individual parameters. */
	private void track(final Activity activity, String sessionUser, String action, HashMap values) {
		// Only this call's values are sent; the individual params set through setIndividualParams
		// are not merged in, and an "action" key in values is overwritten.
		values.put("action", action);
		Bundle arguments = new Bundle();
		arguments.putInt("media_id", mediaId);
		arguments.putString("identifier", sessionUser);
		arguments.putSerializable("individual", values);
		final SchemeTracking tracking = new SchemeTracking(arguments);
		new Thread(new Runnable() {
			public void run() {
				try {
					// The URL is built on the worker thread, so a request before setup fails there
					// with an AdaException; only the response code is read.
					HttpURLConnection connection = (HttpURLConnection) new URL(tracking.createRequestUrl(activity)).openConnection();
					Log.d("appdriver-log", "tracking answered " + connection.getResponseCode());
					connection.disconnect();
				} catch (Exception e) {
					// A failure is only logged, with no retry and no answer to the caller.
					Log.e("appdriver-log", "tracking failed : " + e);
				}
			}
		}).start();
	}
}
