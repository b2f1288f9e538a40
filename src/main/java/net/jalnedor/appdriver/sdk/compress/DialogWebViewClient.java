package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

/**
 * The interstitial's client: its close link dismisses the dialog and ends the screen, any other
 * link is an ad's.
 */
public class DialogWebViewClient extends AdWebViewClient {
	static final String CLOSE_URL = "ada://close";

	public DialogWebViewClient(InterstitialDialog interstitial, Activity activity) {
		super(activity);
	}

	/**
	 * The activity must implement FragmentHost, or the cast throws ClassCastException.
	 */
	static void dismiss(Activity activity) {
		DialogFragment dialog = (DialogFragment) ((FragmentHost) activity).getSupportFragmentManager().findFragmentByTag("dialog");
		// With no fragment under the "dialog" tag, there is nothing to dismiss.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (CLOSE_URL.equals(url)) {
			dismiss(activity);
			activity.finish();
			// Returning true keeps the WebView from loading the close link itself.
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
