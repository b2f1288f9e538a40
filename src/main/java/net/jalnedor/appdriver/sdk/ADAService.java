package net.jalnedor.appdriver.sdk;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Map;

import net.jalnedor.appdriver.sdk.compress.AdaCore;

/**
 * Static entry point that forwards each call, with its arguments unchanged, to the shared AdaCore,
 * fetched from AdaCore.getInstance() on every call. It covers normal and sandbox setup,
 * achievement and monthly reporting, in-app payment reports, individual parameters, and opening
 * offer walls, cross walls and interstitials for an Activity. Apart from its constants it holds no
 * state of its own.
 */
public final class ADAService {
    public static final int MODE_REWARD=0;
    public static final int MODE_PROMOTION=1;
    public static final int MODE_GYRO=2;

    /**
     * The interstitial request accepts only these two strings for its "orientation" argument.
     */
    public static final String REWARD_LANDSCAPE="landscape";
    public static final String REWARD_PORTRAIT="portrait";

    /**
     * Unlike the other constants this one is not final, so it can be reassigned at run time.
     */
    public static int REWARD_ACTIVITY_REQUEST_CODE=0x2193;
    public static final int REWARD_ACTIVITY_FAILD=0;
    public static final int REWARD_ACTIVITY_SUCCESS=1;

    public static void multiAchieve(Activity activity) {
    	AdaCore core = AdaCore.getInstance();
    	core.multiAchieve(activity);
    }

    public static void achieve(Activity activity, String sessionUser) {
        AdaCore core = AdaCore.getInstance();
    	core.achieve(activity, sessionUser);
    }

    public static void childAchieve(Activity activity, String sessionUser) {
        AdaCore core = AdaCore.getInstance();
    	core.childAchieve(activity, sessionUser);
    }

    /**
     * This overload adds an extra string, ex, which is forwarded as a third argument.
     */
    public static void childAchieve(Activity activity, String sessionUser, String ex) {
        AdaCore core = AdaCore.getInstance();
    	core.childAchieve(activity, sessionUser, ex);
    }

    public static void monthlyIn(Activity activity, String sessionUser) {
        AdaCore core = AdaCore.getInstance();
    	core.monthlyIn(activity, sessionUser);
    }

    public static void monthlyOut(Activity activity, String sessionUser) {
        AdaCore core = AdaCore.getInstance();
    	core.monthlyOut(activity, sessionUser);
    }

    /**
     * The float price, int mode and currencyCode string all reach AdaCore unchanged.
     */
    public static void payInApp(Activity activity, String identifier, String sessionUser, float price, int mode,String currencyCode) {
        AdaCore core = AdaCore.getInstance();
    	core.payInApp(activity, identifier, sessionUser, price, mode,currencyCode);
    }

    /**
     * params is a raw Map, so the compiler checks no key or value types.
     */
    public static void setIndividualParams(Map params) {
        AdaCore core = AdaCore.getInstance();
    	core.setIndividualParams(params);

    }


    /**
     * The three offer wall calls differ only in their extra arguments: item fields in one case, a
     * campaignId in the other.
     */
    public static void openOfferWall(Activity activity, int mediaId, String identifier) {
        AdaCore core = AdaCore.getInstance();
    	core.openOfferWall(activity, mediaId, identifier);
    }

    public static void openOfferWallItemOption(Activity activity, int mediaId, String identifier, String item_identifier, int item_price, String item_name, String item_image) {
        AdaCore core = AdaCore.getInstance();
    	core.openOfferWallItemOption(activity, mediaId, identifier, item_identifier, item_price, item_name, item_image);
    }

    public static void openOfferWallDetail(Activity activity, int mediaId, String identifier, int campaignId) {
        AdaCore core = AdaCore.getInstance();
    	core.openOfferWallDetail(activity, mediaId, identifier, campaignId);
    }
    /**
     * Takes the same arguments as openOfferWallDetail.
     */
    public static void executeDirectClick(Activity activity, int mediaId, String identifier, int campaignId) {
        AdaCore core = AdaCore.getInstance();
    	core.executeDirectClick(activity, mediaId, identifier, campaignId);
    }
    /**
     * This is the only call that returns a value: AdaCore's FrameLayout, for the caller to place.
     */
    public static FrameLayout getOfferWallLayout(Activity activity, int mediaId, String identifier) {
        AdaCore core = AdaCore.getInstance();
    	return core.getOfferWallLayout(activity, mediaId, identifier);
    }
    /**
     * Each open call has an overload that adds a separateId string.
     */
    public static void openCrossWall(Activity activity, int mediaId) {
        AdaCore core = AdaCore.getInstance();
    	core.openCrossWall(activity, mediaId);
    }
    public static void openCrossWall(Activity activity, int mediaId ,String separateId) {
    	AdaCore core = AdaCore.getInstance();
    	core.openCrossWall(activity, mediaId, separateId);
	}
    public static void openInterstitial(Activity activity, int mediaId) {
        AdaCore core = AdaCore.getInstance();
    	core.openInterstitial(activity, mediaId);
    }

    public static void openInterstitial(Activity activity, int mediaId ,String separateId) {
    	AdaCore core = AdaCore.getInstance();
    	core.openInterstitial(activity, mediaId, separateId);
	}

    /**
     * Setup comes in four forms, normal or sandbox, each with or without an ADAServiceOption.
     */
    public static void setup(Activity activity, int mediaId, String securityKey) {
    	AdaCore core = AdaCore.getInstance();
    	core.setup(activity, mediaId, securityKey);
    }

    public static void setup(Activity activity, int mediaId, String securityKey, ADAServiceOption options) {
    	AdaCore core = AdaCore.getInstance();
    	core.setup(activity, mediaId, securityKey, options);
    }

    public static void setupInSandbox(Activity activity, int mediaId, String securityKey) {
    	AdaCore core = AdaCore.getInstance();
    	core.setupInSandbox(activity, mediaId, securityKey);
    }

	public static void setupInSandbox(Activity activity, int mediaId,
			String securityKey, ADAServiceOption options) {
    	AdaCore core = AdaCore.getInstance();
    	core.setupInSandbox(activity, mediaId, securityKey, options);
	}
}
