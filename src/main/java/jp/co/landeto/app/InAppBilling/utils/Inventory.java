package jp.co.landeto.app.InAppBilling.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What queryInventory found: the owned purchases whose signature was checked, and the details
 * of the SKUs asked for, each by SKU.
 */
public class Inventory {
	/**
	 * Both maps are keyed by SKU; a later add with the same SKU replaces the earlier one.
	 */
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Null when the SKU isn't owned or its purchase failed the signature check.
	 */
	public Purchase getPurchase( String sku )
	{
		return mPurchaseMap.get( sku );
	}

	public boolean hasDetails( String sku )
	{
		return mSkuMap.containsKey( sku );
	}

	public SkuDetails getSkuDetails( String sku )
	{
		return mSkuMap.get( sku );
	}

	Set<String> getAllOwnedSkus()
	{
		// A live view of the purchase map; callers copy it before changing anything.
		return mPurchaseMap.keySet();
	}

	void addPurchase( Purchase p )
	{
		mPurchaseMap.put( p.getSku(), p );
	}

	void addSkuDetails( SkuDetails d )
	{
		mSkuMap.put( d.getSku(), d );
	}
}
