/*
 * Wraps Google Play's billing service, which startSetup binds and stores in mService; every later
 * call uses mService, so callers must wait for a successful setup answer first. launchPurchaseFlow
 * saves the request code and listener, and handleActivityResult clears them once it has answered.
 * mAsyncCount counts operations still running and backs isInProgress. It goes up when an operation
 * starts and down when that operation answers. queryInventoryAsync and consumeAsync do their work
 * on a new thread and post the answer through a Handler made on the calling thread. Purchases from
 * the purchase screen and from the owned list both pass through checkedPurchase.
 */
package jp.co.landeto.app.InAppBilling.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The game's helper for Google Play's in-app billing (version 3): it binds the billing service,
 * queries the owned items and the SKU details, runs the purchase flow and consumes purchases.
 * Each purchase's signature is checked against the public key given (SHA1withRSA over the
 * purchase JSON); one that fails is neither reported as bought nor added to the inventory.
 */
public class IabHelper {
	/**
	 * Package-visible because IabResult.isSuccess compares against it; Play's own codes are zero
	 * or positive, and the helper's codes below are negative so they can't collide.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Set only in onServiceConnected and cleared on disconnect or dispose; no method checks it for
	 * null.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * A counter, not a lock: overlapping operations are allowed and each one adds one until it
	 * answers.
	 */
	private int mAsyncCount = 0;
	/**
	 * Paired with mPurchaseListener; both are set only by a launchPurchaseFlow that got a buy
	 * intent, and handleActivityResult needs both to match.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished( IabResult result );
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished( IabResult result, Inventory inv );
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished( IabResult result, Purchase info );
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished( Purchase purchase, IabResult result );
	}

	public IabHelper( Context ctx, String base64PublicKey )
	{
		// The application context is kept, so bindService and unbindService always use the same
		// context and the helper holds no Activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging( boolean enable )
	{
		mDebugLog = enable;
	}

	/**
	 * Binds Google Play's billing service and checks that in-app billing is supported. Where no
	 * service resolves for the bind, as on a device without Play, the answer is a failure.
	 */
	public void startSetup( final OnIabSetupFinishedListener listener )
	{
		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		serviceIntent.setPackage( "com.android.vending" );
		// With no service to resolve, the helper answers code 3 without binding; mServiceConn
		// stays null, so dispose then skips unbinding.
		if ( mContext.getPackageManager().queryIntentServices( serviceIntent, 0 ).isEmpty() )
		{
			listener.onIabSetupFinished( new IabResult( BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device." ) );
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected( ComponentName name ) {
				mService = null;
			}

			@Override
			public void onServiceConnected( ComponentName name, IBinder service ) {
				mService = IInAppBillingService.Stub.asInterface( service );
				int response;
				try {
					// The service answers a Play response code; a RemoteException is mapped to
					// -1001 so the listener still hears once.
					response = mService.isBillingSupported( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP );
				} catch ( RemoteException e ) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug( "Setup finished: " + response );
				listener.onIabSetupFinished( new IabResult( response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support." ) );
			}
		};
		mContext.bindService( serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE );
	}

	public void dispose()
	{
		logDebug( "Disposing." );
		// Unbinding is done only when startSetup got as far as creating the connection.
		if ( mServiceConn != null )
		{
			mContext.unbindService( mServiceConn );
		}
		mServiceConn = null;
		mService = null;
		// Clearing the listener makes a late handleActivityResult return false instead of
		// answering a disposed helper.
		mPurchaseListener = null;
	}

	public synchronized boolean isInProgress()
	{
		return mAsyncCount > 0;
	}

	private synchronized void flagStartAsync( String operation )
	{
		logDebug( "Starting async operation: " + operation );
		mAsyncCount++;
	}

	private synchronized void flagEndAsync()
	{
		mAsyncCount--;
	}

	/**
	 * Asks the service for the buy intent and starts it for result; the answer comes through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow( Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData )
	{
		// Counted before the try so each exit balances it: the two failure paths end it here,
		// while a launched flow stays counted until handleActivityResult.
		flagStartAsync( "launchPurchaseFlow" );
		try {
			Bundle buyIntentBundle = mService.getBuyIntent( API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData );
			// Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE reads as
			// OK.
			int response = buyIntentBundle.getInt( RESPONSE_CODE );
			if ( response != BILLING_RESPONSE_RESULT_OK )
			{
				flagEndAsync();
				listener.onIabPurchaseFinished( new IabResult( response, "Unable to buy item " + sku ), null );
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
			// Stored before the purchase screen is started, so its result can be matched however
			// soon it comes back.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
		} catch ( Exception e ) {
			flagEndAsync();
			mPurchaseListener = null;
			listener.onIabPurchaseFinished( new IabResult( IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e ), null );
		}
	}

	/**
	 * Answers the purchase listener from the purchase screen's result. Returns false for any
	 * request but the running purchase flow's.
	 */
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// A foreign request code, or no flow running, leaves the helper's state untouched so the
		// caller can handle the result itself.
		if ( requestCode != mRequestCode || listener == null )
		{
			return false;
		}
		// Cleared and uncounted before the listener runs, so the listener may start a new flow at
		// once.
		mPurchaseListener = null;
		flagEndAsync();

		// No data means no code: -1002.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra( RESPONSE_CODE, IABHELPER_BAD_RESPONSE );
		IabResult result;
		// resultCode is checked first, so a screen closed with RESULT_CANCELED reports -1005 even
		// if the data says 0.
		if ( resultCode != Activity.RESULT_OK )
		{
			result = new IabResult( IABHELPER_USER_CANCELLED, "User canceled." );
		}
		else if ( response != BILLING_RESPONSE_RESULT_OK )
		{
			result = new IabResult( response, "Problem purchasing item." );
		}
		else
		{
			// Only a signature that verifies yields a Purchase; a null purchase becomes -1003 and
			// the listener gets no purchase.
			Purchase purchase = checkedPurchase( data.getStringExtra( "INAPP_PURCHASE_DATA" ), data.getStringExtra( "INAPP_DATA_SIGNATURE" ) );
			if ( purchase != null )
			{
				listener.onIabPurchaseFinished( new IabResult( BILLING_RESPONSE_RESULT_OK, "Success" ), purchase );
				return true;
			}
			result = new IabResult( IABHELPER_VERIFICATION_FAILED, "Signature verification failed." );
		}
		logDebug( "Purchase failed: " + result );
		listener.onIabPurchaseFinished( result, null );
		return true;
	}

	/**
	 * The owned purchases whose signature checks and, when querySkuDetails is set, the details
	 * of the owned SKUs and of moreSkus.
	 */
	public Inventory queryInventory( boolean querySkuDetails, List<String> moreSkus ) throws IabException
	{
		Inventory inv = new Inventory();
		try {
			// A null continuation token asks for the owned items from the start.
			Bundle owned = mService.getPurchases( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null );
			checkResponse( owned, "Error refreshing inventory (querying owned items)." );
			ArrayList<String> purchaseDataList = owned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
			ArrayList<String> signatureList = owned.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
			// The two lists are paired by index, so purchase i is checked against signature i.
			for ( int i = 0; i < purchaseDataList.size(); i++ )
			{
				Purchase purchase = checkedPurchase( purchaseDataList.get( i ), signatureList.get( i ) );
				if ( purchase != null )
				{
					inv.addPurchase( purchase );
				}
			}
			if ( querySkuDetails )
			{
				// The owned key set is copied, so adding moreSkus leaves the inventory unchanged;
				// owned {a} with moreSkus [a, b] asks for [a, b].
				ArrayList<String> skuList = new ArrayList<String>( inv.getAllOwnedSkus() );
				if ( moreSkus != null )
				{
					for ( String sku : moreSkus )
					{
						if ( !skuList.contains( sku ) ) skuList.add( sku );
					}
				}
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList( "ITEM_ID_LIST", skuList );
				Bundle skuDetails = mService.getSkuDetails( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus );
				checkResponse( skuDetails, "Error refreshing inventory (querying prices of items)." );
				for ( String json : skuDetails.getStringArrayList( "DETAILS_LIST" ) )
				{
					inv.addSkuDetails( new SkuDetails( json ) );
				}
			}
		} catch ( RemoteException e ) {
			// Both failure kinds become an IabException carrying a helper code, so
			// queryInventoryAsync can pass the result on.
			throw new IabException( new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory." ) );
		} catch ( JSONException e ) {
			throw new IabException( new IabResult( IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory." ) );
		}
		return inv;
	}

	/** queryInventory with the owned SKUs' details, off the UI thread; answers on the caller's thread. */
	public void queryInventoryAsync( final QueryInventoryFinishedListener listener )
	{
		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the UI thread.
		final Handler handler = new Handler();
		flagStartAsync( "refresh inventory" );
		new Thread( new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult( BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful." );
				Inventory inv = null;
				try {
					// Only the owned SKUs' details are fetched here, since moreSkus is null.
					inv = queryInventory( true, null );
				} catch ( IabException e ) {
					result = e.getResult();
				}
				// Uncounted before posting, so isInProgress is already false when the listener
				// runs.
				flagEndAsync();
				final IabResult lc_result = result;
				final Inventory lc_inv = inv;
				handler.post( new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished( lc_result, lc_inv );
					}
				});
			}
		}).start();
	}

	/** Consumes the purchase by its token off the UI thread; answers on the caller's thread. */
	public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener )
	{
		final Handler handler = new Handler();
		flagStartAsync( "consume" );
		new Thread( new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Consuming goes by the purchase token; any code Play answers, failing or not,
					// is passed on with the SKU in the message.
					int response = mService.consumePurchase( API_VERSION, mContext.getPackageName(), purchase.getToken() );
					result = new IabResult( response, ( response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku " ) + purchase.getSku() );
				} catch ( RemoteException e ) {
					result = new IabResult( IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku() );
				}
				flagEndAsync();
				final IabResult lc_result = result;
				handler.post( new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished( purchase, lc_result );
					}
				});
			}
		}).start();
	}

	private void checkResponse( Bundle bundle, String message ) throws IabException
	{
		// A missing code reads as 0, so such a bundle passes.
		int response = bundle.getInt( RESPONSE_CODE );
		if ( response != BILLING_RESPONSE_RESULT_OK )
		{
			throw new IabException( new IabResult( response, message ) );
		}
	}

	/** The purchase, when its signature verifies against the public key; else null. */
	private Purchase checkedPurchase( String purchaseData, String signature )
	{
		try {
			Signature sig = Signature.getInstance( "SHA1withRSA" );
			// The key is decoded from base64 and parsed as an X.509 public key on each call.
			sig.initVerify( KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( mSignatureBase64, Base64.DEFAULT ) ) ) );
			// getBytes uses the platform's default charset for the bytes that are verified.
			sig.update( purchaseData.getBytes() );
			if ( sig.verify( Base64.decode( signature, Base64.DEFAULT ) ) )
			{
				return new Purchase( purchaseData, signature );
			}
		} catch ( Exception e ) {
			logDebug( "Purchase check: " + e );
		}
		// Logged at warning level whether the check failed or threw, whatever the debug flag.
		Log.w( TAG, "Signature verification failed: " + purchaseData );
		return null;
	}

	private void logDebug( String msg )
	{
		if ( mDebugLog ) Log.d( TAG, msg );
	}
}
