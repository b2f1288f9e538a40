package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens an ad's link outside the SDK (ACTION_VIEW) and stores its campaign_id, which the cross
 * wall and the interstitial send back.
 */
public class AdWebViewClient extends WebViewClient {
	protected final Activity activity;

	public AdWebViewClient(Activity activity) {
		this.activity = activity;
	}

	/** The format's arguments are not needed: the ad links carry their campaign_id. */
	public AdWebViewClient(Activity activity, Bundle arguments) {
		this(activity);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// getQueryParameter is null when the link has no campaign_id.
		String campaignId = uri.getQueryParameter("campaign_id");
		if (campaignId != null) {
			new ParamUtil(activity).addCampaignId(campaignId);
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		// Returning true keeps the web view from loading the link itself.
		return true;
	}
}
