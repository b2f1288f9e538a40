package net.jalnedor.appdriver.sdk.compress;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import net.jalnedor.appdriver.sdk.ADAService;

/**
 * The SDK's screen: shows the format it was started for, when its arguments are valid, and
 * answers REWARD_ACTIVITY_SUCCESS, or REWARD_ACTIVITY_FAILD when it can't be shown.
 */
public class AdaActivity extends FragmentActivity implements FragmentHost {
	static final String TYPE = "type";
	static final String ARGUMENTS = "arguments";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getIntent().getBundleExtra(ARGUMENTS);
		// A missing or unknown type falls through to the interstitial.
		RewardType type = (RewardType) getIntent().getSerializableExtra(TYPE);
		AdFormat format;
		if (type == RewardType.REWARD_INDEX_I) {
			format = new OfferWall(arguments);
		} else if (type == RewardType.REWARD_RETRIEVE_R) {
			format = new RewardRetrieve(arguments);
		} else if (type == RewardType.REWARD_CLICK_C) {
			format = new ClickRedirect(arguments);
		} else if (type == RewardType.REWARD_CROSSWALL_XI) {
			format = new CrossWallXi(arguments);
		} else {
			format = new InterstitialDialog(arguments);
		}
		try {
			if (format.isValid()) {
				// Set first: ClickRedirect finishes the screen while it shows.
				setResult(ADAService.REWARD_ACTIVITY_SUCCESS);
				format.show(this);
				// The screen stays open while the format shows.
				return;
			}
		} catch (AdaException e) {
			Log.e("appdriver-log", e.getMessage());
		}
		// Invalid arguments or a failed show both answer FAILD and close the screen.
		setResult(ADAService.REWARD_ACTIVITY_FAILD);
		finish();
	}
}
