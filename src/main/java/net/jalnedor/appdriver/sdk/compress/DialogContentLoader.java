package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The interstitial's loader: a failed fetch also dismisses the dialog.
 */
public class DialogContentLoader extends ContentLoader {
	public DialogContentLoader(InterstitialDialog interstitial, Activity activity, WebView webView) {
		super(interstitial, activity, webView);
	}

	@Override
	protected void fail() {
		// The dialog is dismissed before the base failure handling runs, so it is gone whatever
		// that handling does.
		DialogWebViewClient.dismiss(activity);
		super.fail();
	}
}
