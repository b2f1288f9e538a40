/*
 * Stand-in for Lobi's account API (com.kayac.lobi.sdk.LobiCoreAPI), which can't be had here:
 * signing up makes the account from the base name given and answers with it (status 0).
 */
package com.kayac.lobi.sdk;

import android.util.Log;

import java.util.Collections;

import org.json.JSONObject;

public class LobiCoreAPI {
	public interface APICallback {
		public void onResult(int status, JSONObject json);
	}

	public static void signupWithBaseName(String baseName, APICallback callback) {
		Log.d("Lobi", "signupWithBaseName " + baseName);
		LobiCore.account().edit().putString("name", baseName).commit();
		callback.onResult(0, new JSONObject(Collections.singletonMap("name", baseName)));
	}
}
