/*
 * Stand-in for the Facebook Android SDK's session (com.facebook.android.Facebook), a sign-in
 * service that can't be had here. authorize shows a plain login dialog: approving signs in with a
 * token made here (AsyncFacebookRunner takes posts only with a token issued here), refusing the
 * permissions calls onFacebookError, cancelling calls onCancel.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Facebook {
	private static final long EXPIRES_IN = 60L * 24 * 60 * 60; // seconds

	// the service's side: the tokens it has issued and not yet dropped
	static final Set<String> issuedTokens = Collections.synchronizedSet(new HashSet<String>());

	private final String appId;
	String accessToken = null;
	long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle("Facebookにログイン")
				.setMessage(appId + "\n" + TextUtils.join(", ", permissions))
				.setPositiveButton("ログイン", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						accessToken = UUID.randomUUID().toString();
						accessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000;
						issuedTokens.add(accessToken);
						Bundle values = new Bundle();
						values.putString("access_token", accessToken);
						values.putString("expires_in", String.valueOf(EXPIRES_IN));
						listener.onComplete(values);
					}
				})
				.setNeutralButton("許可しない", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onFacebookError(new FacebookError("access_denied"));
					}
				})
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// the login here is a dialog, not an activity: there is no result to take
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
