package jp.co.landeto.majika.magical_crash;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;

import org.json.JSONObject;

/**
 * Receives launch callbacks from the push notification SDK, using the Context given at
 * construction. Both callbacks log the launch and any extra JSON, but only a launch from a message
 * also tells the rest of the app, through a local broadcast.
 */
public class NotificationsCallback implements IKonectNotificationsCallback {

	private Context context;

	public NotificationsCallback(Context context) {
		this.context = context;
	}

	/**
	 * プッシュ通知から起動された場合に呼ばれます。
	 */
	@Override
	public void onLaunchFromNotification(String id, String message,
			JSONObject extra) {
		Log.d("KonectNotificationCallback", "プッシュ通知から起動しました");

		// extra.putしたデータを取得
		if (extra != null) {
			Log.d("KonectNotificationCallback", "extra = " + extra.toString());
		}
	}

	/**
	 * お知らせから起動された場合に呼ばれます。
	 */
	@Override
	public void onLaunchFromMessage(String id, String message,
			JSONObject extra) {
		Log.d("KonectNotificationCallback", "お知らせから起動しました");

		// extra.putしたデータを取得
		if (extra != null) {
			Log.d("KonectNotificationCallback", "extra = " + extra.toString());
		}
		
		// Receivers registered with LocalBroadcastManager for the action "onLaunchFromMessage" get
		// the message id under the "id" extra.
		Intent i = new Intent("onLaunchFromMessage");
		i.putExtra("id", id);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

}
