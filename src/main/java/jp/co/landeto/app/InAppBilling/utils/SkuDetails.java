package jp.co.landeto.app.InAppBilling.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from Google Play's JSON; the price is the formatted one, e.g. "￥1,200".
 */
public class SkuDetails {
	private String mSku;
	private String mPrice;

	public SkuDetails( String jsonSkuDetails ) throws JSONException
	{
		JSONObject o = new JSONObject( jsonSkuDetails );
		// Missing fields become empty strings.
		mSku = o.optString( "productId" );
		mPrice = o.optString( "price" );
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
}
