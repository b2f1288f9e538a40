/*
 * Stand-in for Lobi's ranking (com.kayac.lobi.sdk.ranking.LobiRanking), which can't be had here:
 * sendJSONScore keeps each score with its text under the account, presentRanking lists them in a
 * plain dialog titled with the account's name.
 */
package com.kayac.lobi.sdk.ranking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.kayac.lobi.sdk.LobiCore;

import org.json.JSONObject;

public class LobiRanking {
	public static void presentRanking() {
		SharedPreferences account = LobiCore.account();
		new AlertDialog.Builder(LobiCore.getContext())
				.setTitle(account.getString("name", ""))
				.setMessage(account.getString("scores", ""))
				.setPositiveButton("OK", null)
				.show();
	}

	public static void sendJSONScore(Activity activity, long score, JSONObject json) {
		SharedPreferences account = LobiCore.account();
		String line = json.optString("text") + " " + score + "\n";
		account.edit().putString("scores", account.getString("scores", "") + line).commit();
	}
}
