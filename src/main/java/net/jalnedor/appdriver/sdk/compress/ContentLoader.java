/*
 * Runs as a Runnable on a worker thread: it builds the request's URL, reads the whole page into
 * memory and hands it to the UI thread for the web view. Any failure along the way, including a
 * request made before setup, goes to fail on the UI thread. Subclasses can override fail.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import net.jalnedor.appdriver.sdk.ADAService;

/**
 * Fetches a format's page off the UI thread and loads it into the web view on the UI thread; a
 * failed fetch ends the screen with REWARD_ACTIVITY_FAILD.
 */
public class ContentLoader implements Runnable {
	private final AdRequest request;
	protected final Activity activity;
	private final WebView webView;

	public ContentLoader(AdRequest request, Activity activity, WebView webView) {
		this.request = request;
		this.activity = activity;
		this.webView = webView;
	}

	public void run() {
		try {
			final String url = request.createRequestUrl(activity);
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
			in.close();
			final String page = out.toString("UTF-8");
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The request URL is the base, so relative links and resources in the page
					// resolve against the ad server.
					webView.loadDataWithBaseURL(url, page, "text/html", "UTF-8", null);
				}
			});
		} catch (Exception e) {
			Log.e("appdriver-log", "content can not be loaded : " + e);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					fail();
				}
			});
		}
	}

	/**
	 * Sets the result before finishing so the caller's onActivityResult gets
	 * REWARD_ACTIVITY_FAILD.
	 */
	protected void fail() {
		activity.setResult(ADAService.REWARD_ACTIVITY_FAILD);
		activity.finish();
	}
}
