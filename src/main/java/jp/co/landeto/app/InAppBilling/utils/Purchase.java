package jp.co.landeto.app.InAppBilling.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the purchase JSON and its signature. The developer
 * payload is null when the purchase carries none.
 */
public class Purchase {
	private String mOriginalJson;
	private String mSignature;
	private String mSku;
	private String mDeveloperPayload;
	private String mToken;

	public Purchase( String jsonPurchaseInfo, String signature ) throws JSONException
	{
		// Parsed first, so bad JSON throws before any field is set.
		JSONObject o = new JSONObject( jsonPurchaseInfo );
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// A missing productId or purchaseToken becomes an empty string.
		mSku = o.optString( "productId" );
		// The null fallback makes a missing payload null, not "".
		mDeveloperPayload = o.optString( "developerPayload", null );
		mToken = o.optString( "purchaseToken" );
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
