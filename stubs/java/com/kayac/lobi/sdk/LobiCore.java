/*
 * Stand-in for Lobi's community SDK core (com.kayac.lobi.sdk.LobiCore), which can't be had here.
 * The Lobi account lives in the app's own preferences "lobi": LobiCoreAPI makes it, LobiRanking
 * keeps the scores beside it.
 */
package com.kayac.lobi.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class LobiCore {
	private static Context context;

	public static void setup(Context setupContext) {
		context = setupContext;
		Log.d("Lobi", "setup");
	}

	public static boolean isSignedIn() {
		return account().contains("name");
	}

	public static Context getContext() {
		return context;
	}

	public static SharedPreferences account() {
		return context.getSharedPreferences("lobi", Context.MODE_PRIVATE);
	}
}
