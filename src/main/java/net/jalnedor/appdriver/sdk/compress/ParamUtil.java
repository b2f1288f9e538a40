package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parameter helpers and the campaign ids of the ads the user opened, kept in the preferences.
 */
public final class ParamUtil {
	private static final String CAMPAIGN_IDS = "campaign_ids";
	private final SharedPreferences preferences;

	public ParamUtil(Context context) {
		preferences = context.getSharedPreferences("appdriver", Context.MODE_PRIVATE);
	}

	public static String normalize(String value) {
		return value == null ? "" : value;
	}

	/** A fresh list, which the caller may change. */
	public List<String> getCampaignIds() {
		List<String> campaignIds = new ArrayList<String>();
		String stored = preferences.getString(CAMPAIGN_IDS, "");
		// "".split(",") would give one empty id, so nothing stored must give an empty list.
		if (stored.length() > 0) {
			// Ids are stored comma-joined, so an id must hold no comma to read back whole: "a,b"
			// comes back as "a" and "b".
			campaignIds.addAll(Arrays.asList(stored.split(",")));
		}
		return campaignIds;
	}

	public void addCampaignId(String campaignId) {
		List<String> campaignIds = getCampaignIds();
		// A duplicate writes nothing, so each id is stored once.
		if (!campaignIds.contains(campaignId)) {
			campaignIds.add(campaignId);
			// commit() writes synchronously, and the whole list is rewritten each time.
			preferences.edit().putString(CAMPAIGN_IDS, TextUtils.join(",", campaignIds)).commit();
		}
	}
}
