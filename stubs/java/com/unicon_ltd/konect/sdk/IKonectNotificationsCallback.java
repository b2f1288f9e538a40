/*
 * Stand-in for Konect's notifications SDK callback (com.unicon_ltd.konect.sdk), which can't be had
 * here: KonectNotificationsAPI.processIntent calls it for a launch from a notification or a message.
 */
package com.unicon_ltd.konect.sdk;

import org.json.JSONObject;

public interface IKonectNotificationsCallback {
	public void onLaunchFromNotification(String id, String message, JSONObject extra);

	public void onLaunchFromMessage(String id, String message, JSONObject extra);
}
