/*
 * Stand-in for GameFeat's GameFeatAppController, the GameFeat SDK's app wall (the SDK is not
 * served). Once activated, show opens the wall as a plain dialog; the options are not used.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public class GameFeatAppController {
	private boolean active = false;

	public void activateGF(Activity activity, boolean option1, boolean option2, boolean option3) {
		active = true;
		Log.d("GameFeat", "activateGF");
	}

	public void show(Context context) {
		if (!active) {
			return;
		}
		new AlertDialog.Builder(context)
		.setTitle("GameFeat")
		.setMessage("おすすめアプリ")
		.setNegativeButton("閉じる", null)
		.show();
	}
}
