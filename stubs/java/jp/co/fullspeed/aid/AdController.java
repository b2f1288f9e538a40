/*
 * Stand-in for AID's AdController, the AID SDK's ad page and exit dialog (the SDK is not served).
 * The page and the dialog are plain dialogs titled with the media code; the dialog's quit button
 * is handed to dialogQuitButtonWasClicked, which by default closes the dialog and the activity.
 */
package jp.co.fullspeed.aid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdController {
	public enum CreativeStyle {
		POPUP_IMAGE
	}

	public enum DialogType {
		ON_EXIT
	}

	private final String mediaCode;
	private final Activity activity;
	private CreativeStyle creativeStyle = null;
	private Handler handler = null;

	public AdController(String mediaCode, Activity activity) {
		this.mediaCode = mediaCode;
		this.activity = activity;
	}

	/** The stand-in has nothing to fetch ahead; it logs the call. */
	public void startPreloading() {
		Log.d("AID", "startPreloading " + mediaCode);
	}

	public void setCreativeStyle(CreativeStyle style) {
		creativeStyle = style;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Shows the exit dialog: the ad, an image placeholder for POPUP_IMAGE, with quit and cancel. */
	public void showDialog(DialogType type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setTitle(mediaCode)
		.setPositiveButton("終了", null)
		.setNegativeButton("キャンセル", null);
		if (creativeStyle == CreativeStyle.POPUP_IMAGE) {
			View image = new View(activity);
			image.setBackgroundColor(Color.rgb(0, 160, 220));
			image.setMinimumHeight(250);
			builder.setView(image);
		}
		final AlertDialog dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogQuitButtonWasClicked(dialog, v);
			}
		});
	}

	protected void dialogQuitButtonWasClicked(Dialog dialog, View activeView) {
		dialog.dismiss();
		activity.finish();
	}

	/** Shows the ad page for the media code, posted through the handler set, else the main thread's. */
	public void showPage(final String mediaCode, final int page) {
		Handler poster = handler != null ? handler : new Handler(Looper.getMainLooper());
		poster.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
				.setTitle(mediaCode)
				.setMessage("ページ " + page)
				.setNegativeButton("閉じる", null)
				.show();
			}
		});
	}
}
