package net.jalnedor.appdriver.sdk.compress;

/**
 * The kinds of request, one for each format and one for tracking.
 */
public enum RewardType {
	/**
	 * Reordering these changes each constant's ordinal() and values() index.
	 */
	REWARD_INDEX_I,
	REWARD_RETRIEVE_R,
	REWARD_CLICK_C,
	REWARD_CROSSWALL_XI,
	REWARD_INTERSTATIAL_SI,
	REWARD_SCHEME_TRACKING_N
}
