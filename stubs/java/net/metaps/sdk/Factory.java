/*
 * Stand-in for metaps' Factory, the metaps SDK's offer wall and reward reports (the SDK is not
 * served). initialize keeps the receiver and the app id; launchOfferWall shows the user's wall as
 * a plain dialog whose offer, once taken, waits as installed; runInstallReport hands each waiting
 * offer to the receiver's retrieve (one reward each) and drops those it took.
 */
package net.metaps.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Factory {
	private static Receiver receiver = null;
	private static String appId = null;
	private static final List<Offer> installed = new ArrayList<Offer>();

	public static void initialize(Activity activity, Receiver rec, String applicationId, int mode) {
		receiver = rec;
		appId = applicationId;
		Log.d("metaps", "initialize " + applicationId);
	}

	public static void launchOfferWall(Activity activity, final String userId, String scenario) {
		new AlertDialog.Builder(activity)
		.setTitle("オファーウォール")
		.setMessage("ユーザーID：" + userId)
		.setPositiveButton("インストール", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				installed.add(new Offer(appId, appId + ":" + userId));
			}
		})
		.setNegativeButton("閉じる", null)
		.show();
	}

	public static void runInstallReport() {
		Iterator<Offer> it = installed.iterator();
		while (it.hasNext()) {
			if (receiver.retrieve(1, it.next())) {
				it.remove();
			}
		}
	}
}
