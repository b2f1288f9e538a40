/*
 * Stand-in for metaps' Offer, an offer of the metaps SDK's offer wall (the SDK is not served).
 * The stand-in's wall offers a campaign made from the app id and the user id; it names no
 * advertised app and carries no error.
 */
package net.metaps.sdk;

public class Offer {
	/** The status of an offer taken on the wall, the only kind the stand-in hands on. */
	private static final int STATUS_INSTALLED = 1;

	private final String appId;
	private final String campaignId;

	Offer(String appId, String campaignId) {
		this.appId = appId;
		this.campaignId = campaignId;
	}

	public String getAppName() {
		return null;
	}

	public String getAppId() {
		return appId;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public int getStatus() {
		return STATUS_INSTALLED;
	}

	public String getErrorCode() {
		return null;
	}
}
