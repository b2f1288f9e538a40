/*
 * Stand-in for cocos2d-x's Cocos2dxActivity, the game engine's activity (not rebuilt here).
 * In place of the engine's GL surface it sets a plain coloured view as the game view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		View gameView = new View(this);
		gameView.setBackgroundColor(Color.rgb(48, 32, 96));
		setContentView(gameView);
	}
}
