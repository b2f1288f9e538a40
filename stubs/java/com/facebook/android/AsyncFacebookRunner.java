/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (com.facebook.android), which can't
 * be had here. request runs off the UI thread: a post with a token that Facebook issued is kept
 * (logged under the tag "Facebook") and answered with its id and fields; any other token fails.
 * logout drops the session's token.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	// the service's side: every post it has taken
	private static final List<JSONObject> posts = new ArrayList<JSONObject>();

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!Facebook.issuedTokens.contains(parameters.getString("access_token"))) {
					listener.onFacebookError(new FacebookError("invalid access token"), state);
					return;
				}
				JSONObject post = new JSONObject();
				try {
					for (String key : parameters.keySet()) {
						if (!key.equals("access_token")) {
							post.put(key, parameters.getString(key));
						}
					}
					synchronized (posts) {
						posts.add(post);
						post.put("id", String.valueOf(posts.size()));
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				// graphPath and httpMethod are only logged. The SDK's runner sends the request to
				// them on the Graph API.
				Log.i("Facebook", httpMethod + " " + graphPath + " " + post);
				listener.onComplete(post.toString(), state);
			}
		}.start();
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String token = facebook.accessToken;
				if (!Facebook.issuedTokens.remove(token)) {
					listener.onFacebookError(new FacebookError("not signed in"), null);
					return;
				}
				facebook.accessToken = null;
				facebook.accessExpires = 0;
				listener.onComplete(token, null);
			}
		}.start();
	}

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
