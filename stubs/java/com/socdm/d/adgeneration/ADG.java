/*
 * Stand-in for AdGeneration's ADG, the AdGeneration SDK's banner view (the SDK is not served).
 * It draws a plain coloured banner of its frame's size and, once shown, tells its listener
 * that the ad was received, or that it failed when no location id was set.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class ADG extends View {
	/** The frame sizes, in dp. */
	public enum AdFrameSize {
		SP(320, 50);

		final int width;
		final int height;

		AdFrameSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private String locationId;
	private ADGListener listener;

	public ADG(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0, 150, 80));
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
		Log.d("ADG", "setLocationId " + locationId);
	}

	public void setAdFrameSize(AdFrameSize size) {
		float density = getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density + 0.5f), (int) (size.height * density + 0.5f)));
	}

	public void setAdListener(ADGListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener == null) {
			return;
		}
		if (locationId != null) {
			listener.onReceiveAd();
		} else {
			listener.onFailedToReceiveAd();
		}
	}
}
