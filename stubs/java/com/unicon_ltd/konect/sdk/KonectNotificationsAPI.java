/*
 * Stand-in for Konect's notifications SDK (com.unicon_ltd.konect.sdk), which can't be had here.
 * Local notifications are kept by label as alarms in Android's AlarmManager; when one goes off,
 * Receiver shows it as a notification that launches the app. A launch is marked by the extras
 * EXTRA_TYPE ("notification" or "message"), EXTRA_ID, EXTRA_MESSAGE and EXTRA_EXTRA (JSON text),
 * which processIntent hands to the app's callback.
 */
package com.unicon_ltd.konect.sdk;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class KonectNotificationsAPI {
	public static final String EXTRA_TYPE = "konect_type";
	public static final String EXTRA_ID = "konect_id";
	public static final String EXTRA_MESSAGE = "konect_message";
	public static final String EXTRA_EXTRA = "konect_extra";
	private static final String CHANNEL = "konect";

	private static Application app;
	private static IKonectNotificationsCallback callback;

	public static void initialize(Application application, IKonectNotificationsCallback notificationsCallback) {
		app = application;
		callback = notificationsCallback;
		Log.d("Konect", "initialize " + application.getPackageName());
	}

	public static void setupNotifications() {
		Log.d("Konect", "setupNotifications");
		manager(app).createNotificationChannel(new NotificationChannel(CHANNEL,
				app.getApplicationInfo().loadLabel(app.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
	}

	public static boolean isNotificationsEnabled() {
		return manager(app).areNotificationsEnabled();
	}

	public static void scheduleLocalNotification(String message, Date date, String label) {
		alarms().set(AlarmManager.RTC_WAKEUP, date.getTime(), alarm(label, message));
	}

	public static void cancelLocalNotification(String label) {
		alarms().cancel(alarm(label, null));
	}

	public static void processIntent(Intent intent) {
		String type = intent.getStringExtra(EXTRA_TYPE);
		if (type == null) {
			return;
		}
		// a launch is reported once, not again at each resume
		intent.removeExtra(EXTRA_TYPE);
		String id = intent.getStringExtra(EXTRA_ID);
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		JSONObject extra = null;
		try {
			if (intent.hasExtra(EXTRA_EXTRA)) {
				extra = new JSONObject(intent.getStringExtra(EXTRA_EXTRA));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (type.equals("message")) {
			callback.onLaunchFromMessage(id, message, extra);
		} else {
			callback.onLaunchFromNotification(id, message, extra);
		}
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	// one alarm per label: the label is the intent's data, so a new one replaces the old
	private static PendingIntent alarm(String label, String message) {
		Intent intent = new Intent(app, Receiver.class);
		intent.setData(Uri.fromParts("konect", label, null));
		intent.putExtra(EXTRA_ID, label);
		intent.putExtra(EXTRA_MESSAGE, message);
		return PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Shows a local notification when its alarm goes off; tapping it launches the app. */
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			launch.putExtras(intent);
			launch.putExtra(EXTRA_TYPE, "notification");
			String label = intent.getStringExtra(EXTRA_ID);
			Notification notification = new Notification.Builder(context, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_dialog_info)
					.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
					.setContentText(intent.getStringExtra(EXTRA_MESSAGE))
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, label.hashCode(), launch,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.build();
			manager(context).notify(label, 0, notification);
		}
	}
}
