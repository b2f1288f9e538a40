/*
 * Stand-in for AMoAd's APSDKAdView, the AMoAd SDK's ad button (the SDK is not served).
 * Inflated from the adsview layout, it draws a plain coloured square in place of the ad.
 */
package com.amoad.amoadsdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class APSDKAdView extends View {
	public APSDKAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(255, 160, 0));
	}
}
