/*
 * Stand-in for Google Play's in-app billing service (version 3), the host that IabHelper binds.
 * It answers unpaid: it knows no products and owns nothing until its caller gives it some
 * (addProduct, addPurchase), and a purchase it is asked for ends as cancelled: its buy intent
 * opens PurchaseScreen, which finishes with RESULT_CANCELED and no purchase data.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/** Makes a product known; its details JSON is made from the SKU and the price given. */
	public synchronized void addProduct(String sku, String price) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
	}

	/** Adds an owned purchase, handed back as given and consumed by its purchaseToken. */
	public synchronized void addPurchase(String purchaseData, String signature) throws JSONException {
		owned.put(new JSONObject(purchaseData).optString("purchaseToken"), new String[] {purchaseData, signature});
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku)) {
			return answer(4); // item unavailable
		}
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(context, PurchaseScreen.class), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}

	/** Play's purchase screen: the purchase ends unpaid, cancelled by the user, with no purchase data. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			finish();
		}
	}
}
