package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows the ad pages, with their scripts enabled.
 */
public class AdWebView extends WebView {
	public AdWebView(Context context) {
		super(context);
		// The ad pages' scripts run only with JavaScript enabled.
		getSettings().setJavaScriptEnabled(true);
	}
}
