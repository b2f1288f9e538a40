/*
 * Hosts a Cocos2d-x game whose native library "game" calls the static methods below to drive ads
 * and offer walls, SNS sharing, local notifications, in-app billing, Lobi ranking and the
 * clipboard. Results go back to native code through the native methods declared near the end.
 * onCreate stores the activity, resources, views and SDK controllers in static fields, so it must
 * run before any static entry point. Most entry points post their work to the UI thread. Billing
 * runs in this order: getSkuDetailsList, inventory query, consuming leftovers, getAllSkuDetails,
 * then BuyProductId, the purchase result in onActivityResult, and finishPurchaseOnServer.
 */
package jp.co.landeto.majika.magical_crash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amoad.amoadsdk.view.APSDKAdView;
import com.kayac.lobi.sdk.LobiCore;
import com.kayac.lobi.sdk.LobiCoreAPI;
import com.kayac.lobi.sdk.ranking.LobiRanking;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGListener;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.co.fullspeed.aid.AdController;
import jp.co.imobile.android.AdView;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.landeto.app.InAppBilling.utils.IabException;
import jp.co.landeto.app.InAppBilling.utils.IabHelper;
import jp.co.landeto.app.InAppBilling.utils.IabResult;
import jp.co.landeto.app.InAppBilling.utils.Inventory;
import jp.co.landeto.app.InAppBilling.utils.Purchase;
import jp.co.landeto.app.InAppBilling.utils.SkuDetails;
import jp.co.landeto.app.core.Core;
import jp.co.landeto.app.sns.Delegate;
import jp.co.landeto.app.sns.FacebookSystem;
import jp.co.landeto.app.sns.TwitterClient;
import jp.co.landeto.app.sns.exToast;

import net.metaps.sdk.Factory;
import net.metaps.sdk.Offer;
import net.metaps.sdk.Receiver;

import org.apache.commons.codec.binary.Base64;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * Native code calls static methods with no instance, so the live activity, its views and every SDK
 * controller are kept in static fields that onCreate fills.
 */
public class MagicaPop extends Cocos2dxActivity{
	/**
	 * Store page opened by the positive button of both the update dialog and the three-button
	 * rating dialog.
	 */
	private static final String DIALOG_UPDATE_URL = "https://play.google.com/store/apps/details?id=jp.co.landeto.majika.magical_crash";
	private static final String LINE_DOWNLOAD_URL = "https://play.google.com/store/apps/details?id=jp.naver.line.android";
	/**
	 * Subject for the contact mail in goURL and for the mail sent from openSNSDialog's mail mode.
	 */
	private static final String MAIL_SUBJECT = "マジカる★クラッシュの問い合わせ";

	/**
	 * Values for goURL's urlType; any other value makes goURL do nothing.
	 */
	private static final int URL_TYPE_WEB = 1; // URL_TYPE WEB
	private static final int URL_TYPE_MAIL = 2; // URL_TYPE MAIL

	/**
	 * Mode codes for openSNSDialog; one code picks both the dialog texts and the share action run
	 * on OK.
	 */
	private final static int SNS_FACEBOOK = 1; // facebook request
	private final static int SNS_TWITTER = 2; // twitter request
	private final static int SNS_LINE = 3; // line request
	private static final int SNS_MAIL = 4; // mail request

	public static final String onLaunchFromMessage = "onLaunchFromMessage";

	/**
	 * ServiceRequest loads the bundled asset page only for MODE_SERVICE; every other mode,
	 * MODE_SPECIAL included, loads the remote page.
	 */
	private static final int MODE_SERVICE = 8888;
	private static final int MODE_SPECIAL = 8889;

	private static final int PURCHASE_MODE_LIST_LOAD = 1;
	private static final int PURCHASE_MODE_LIST_LOADED = 2;
	private static final int PURCHASE_MODE_SERVER_UPDATE = 3;
	private static final int PURCHASE_MODE_BUY = 4;
	private static final int PURCHASE_MODE_CONSUME = 5;
	private static final int PURCHASE_MODE_NONE = 6;

	static {
		// The static initializer loads the library when the class is first used, before any of the
		// native methods declared below can be called.
		System.loadLibrary("game");
	}

	/********************* InAppBilling ************************/
	private static IabHelper mHelper;
	/**
	 * SKUs from the last getSkuDetailsList call; their order fixes the order of the prices array
	 * sent to native code and the order in which leftovers are consumed.
	 */
	private static ArrayList<String> skuList;
	/**
	 * Product of the current purchase and prefix of its SharedPreferences keys, e.g.
	 * "<sku>purchaseData", "<sku>dataSignature" and "<sku>payload"; set to "" after a failed
	 * purchase.
	 */
	private static String _productId;
	/**
	 * Payload made by createPayload for the current purchase, checked by verifyDeveloperPayload
	 * and cleared to "" on failure.
	 */
	private static String _payload;

	// Debug
	private static final String TAG = "MagicaPop_Android::";

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	/**
	 * Base64 public key handed to IabHelper when getSkuDetailsList creates it.
	 */
	private static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsdUppQXa/NrHYC2DjJMco/ujkKXWscbxaOlJYl7l51oBnz2GyAXG4Hl6ZthAjStAXvAleR8ZycAC+L+B6S+ADUCTtwFAZG3SUYYB802ZXZSm+4ywnZEZlzyskc1HdtwuJ61qVplHM2xIw1BB3gV/vc//M0va7jYcuI+gutH7dkdsZ1hXVs5/KPmViOZCNG2peLEJsMZmf4xl+uI2tQEgR2XWa/QlQHPSk2V5FeQgwGNIJ+DFY/Z8exLfJzfpeImUHZSuEp5iyeNaQqJHTI8ihMBfoldCowDglztklXTkDFvuBlu9q/uqY162tuq4T5/maaUTEunfsEGEkBJxFtb8ZwIDAQAB";

	/**
	 * Count of consumeAsync calls still pending; mConsumeFinishedListener closes the progress
	 * dialog when it falls to zero.
	 */
	private static int _consumCount;

	/*********************** IMobile ***********************/
	private static AdView adImobile = null;
	/*********************** Aid ***********************/
	static AdController aidAdController = null;
	/**
	 * Popup-image AID controller whose exit dialog showImobiWallExit shows; its quit button
	 * reports to native code through onImobileClose.
	 */
	private static AdController aidAdControllerPic = null;
	/*********************** Gamefeat ***********************/
	private static GameFeatAppController gfAppController = null;	// Reward button
	/*********************** Aid ***********************/
	static Handler aidAdControllerHandler = null;
	/*********************** adGeneration ***********************/
	private static ADG adg = null;
	/*********************** Facebook ***********************/
	static FacebookSystem mFacebook = null;

	/*********************** Twitter ********************* */
	static TwitterClient mTwitter;

	/**
	 * One spinner dialog shared by all showProgress and dismissProgress calls; it is created
	 * non-cancelable in onCreate.
	 */
	private static ProgressDialog _progress;
	/**
	 * Transparent container that ServiceRequest fills with a WebView and ServiceRemove empties.
	 */
	private static RelativeLayout mContentView = null;
	private static WebView mWebView = null;
	/**
	 * Height left for the web view: screen height minus banner height, the button strip below it,
	 * and wvBase_Y taken twice.
	 */
	private static int wvSize_H;
	private static int wvSize_W;
	static RelativeLayout adsView = null;
	static RelativeLayout adCover = null;
	/**
	 * Half the height left over once a width*1.5 area is taken from the screen, e.g. 1080x1920
	 * gives (1920 - 1620) / 2 = 150; it offsets the ad views and web view vertically.
	 */
	private static int wvBase_Y;
	/**
	 * Last value given to setUserInteractionEnabled; while false, adCover is shown over the
	 * banner.
	 */
	private static boolean canTouchAd;

	/**
	 * The running instance, set first thing in onCreate; every static entry point dereferences it.
	 */
	static Activity activity;
	static Resources res;

	/**************** System Notification ************************/
	static String message;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must be assigned before the AID controllers and views below, which are built with the
		// static activity rather than this.
		activity = this;
		// Static fields outlive the activity inside one process, so the consume counter and touch
		// flag are reset on each creation.
		_consumCount = 0;
		canTouchAd = false;
		MagicaPop.res = getResources();

		Core.getCoreInstance().clearUserData();

		// Twitter
		mTwitter = new TwitterClient(this, new TwitterClient.TwitterListener() {
			@Override
			public void onTweetSuccess() {
			}

			@Override
			public void onTweetFailure(TwitterException e) {
				Log.e("Twitter", "" + e.getErrorMessage());
			}
		});

		// Facebook
		mFacebook = new FacebookSystem(this);

		LobiCore.setup(this);
		gfAppController = new GameFeatAppController();
		// Every layout size computed below comes from this display's pixel width and height.
		final Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Log.d( "MagicaPop_android::", "disp:width:" + disp.getWidth() + ":disp:height:" + disp.getHeight());

		/***************** Metaps ***************/
		{
			// Metaps callbacks: an error logs the offer's fields joined by newlines, and a reward
			// is passed to native code through onRecieveReward; both return true.
			Receiver rec = new Receiver() {
				@Override
				public boolean finalizeOnError(Offer offer)
				{
					StringBuffer buf = new StringBuffer();
					// Null offer fields become empty strings so the log line never contains
					// "null".
					String app_name = offer.getAppName() == null ? "" : offer.getAppName().trim();
					String app_id = offer.getAppId() == null ? "" : offer.getAppId().trim();
					String campaign_id = offer.getCampaignId() == null ? "" : offer.getCampaignId().trim();
					String status = String.valueOf(offer.getStatus());
					String err_code = offer.getErrorCode() == null ? "" : offer.getErrorCode().trim();

					buf.append(app_id).append("\n");
					buf.append(campaign_id).append("\n");
					buf.append(app_name).append("\n");
					buf.append(status).append("\n");
					buf.append(err_code);

					Log.e(TAG, "metaps:" + buf.toString());

					return true;
				}
				@Override
				public boolean retrieve(int amount, Offer offer)
				{
					Log.e(TAG, "metaps retrieve");
					onRecieveReward();
					return true;
				}
			};

			// IDs come from the manifest meta-data; Factory.initialize gets only the app id, and
			// any exception is logged while onCreate goes on.
			try{
				ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String client_id = info.metaData.getString("metaps_client_id");
				String app_id = info.metaData.getString("metaps_app_id");
				String app_key = info.metaData.getString("metaps_app_key");

				Factory.initialize(this, rec, app_id, 0);
			}catch (Exception e) {
				e.printStackTrace(); Log.d(TAG, e.getMessage());
			}
		}

		/***********Aid****************/
		try{
			// Two AID controllers are built from two media codes in the meta-data, and both start
			// preloading long before showAIDWall or showImobiWallExit display them.
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			String aid_media_code = info.metaData.getString("aid_media_code");
			String aid_media_code_pic = info.metaData.getString("aid_media_code_pic");

			aidAdController = new AdController(aid_media_code, activity);
			aidAdController.startPreloading();

			// Anonymous subclass overriding the quit button, so the dialog is dismissed and native
			// code is told through onImobileClose.
			aidAdControllerPic = new AdController(aid_media_code_pic, activity)  {
				@Override
				protected void dialogQuitButtonWasClicked(Dialog dialog, View activeView)
				{
					Log.d(TAG, "dialogQuitButtonWasClicked");
					dialog.dismiss();
					onImobileClose();
				}
			};

			aidAdControllerPic.setCreativeStyle(AdController.CreativeStyle.POPUP_IMAGE);
			aidAdControllerPic.startPreloading();
		}catch (Exception e) {
			Log.w(TAG, TAG + "[AID]Exception in onCreate");
			e.printStackTrace();
		}

		/***********Imobile****************/
		try{
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// The i-mobile IDs are stored as ints in the meta-data and turned into strings;
			// showImobiWall1 and showImobiWall2 later reread the same spot keys to show these
			// spots.
			String publisherId = Integer.toString( info.metaData.getInt("i-mobile_Publisher_ID"));
			String mediaId = Integer.toString( info.metaData.getInt("i-mobile_mediaId"));
			String spotId1 = Integer.toString( info.metaData.getInt("i-mobile_spotId1"));
			String spotId2 = Integer.toString( info.metaData.getInt("i-mobile_spotId2"));

			ImobileSdkAd.registerSpot(this, publisherId, mediaId, spotId1);
			ImobileSdkAd.registerSpot(this, publisherId, mediaId, spotId2);
			ImobileSdkAd.start(spotId1);
			ImobileSdkAd.start(spotId2);

		}catch (Exception e) {
			Log.w(TAG, TAG + "[AID]Exception in onCreate");
			e.printStackTrace();
		}

		// Inflate your custom layout containing adview
		// and other ui elements.
		wvBase_Y = (int)((disp.getHeight() - disp.getWidth() * 1.5) / 2);
		// adsView gets the full width and the screen height minus wvBase_Y, e.g. 1920 - 150 =
		// 1770.
		adsView = (RelativeLayout)RelativeLayout.inflate( this, R.layout.adsview,null );
		addContentView(adsView,
				new RelativeLayout.LayoutParams(disp.getWidth(), disp.getHeight()- wvBase_Y ));

		/*************AdGeneration*****************/
		String adg_location_id = "";
		// If the meta-data lookup fails, the location id stays "" and the banner below is still
		// created with it.
		try{
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			adg_location_id = Integer.toString( info.metaData.getInt("adg_location_id1"));
		}catch (Exception e) {
			Log.w(TAG, TAG + "[adg_location_id]Exception in onCreate");
			e.printStackTrace();
		}

		// Banner in SP frame size; all listener callbacks are empty, so load failures go
		// unreported.
		adg = new ADG(this);
		adg.setLocationId(adg_location_id);
		adg.setAdFrameSize(ADG.AdFrameSize.SP);
		adg.setAdListener(new ADGListener() {

			@Override
			public void onInternalBrowserOpen() {
			}

			@Override
			public void onInternalBrowserClose() {
			}

			@Override
			public void onFailedToReceiveAd() {
			}

			@Override
			public void onReceiveAd() {
			}
		});

		// The banner goes into the R.id.adg container of the inflated adsView, centered at the
		// bottom.
		RelativeLayout adviewRelative = (RelativeLayout) MagicaPop.this.findViewById(R.id.adg);
		adviewRelative.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		adviewRelative.addView(adg);

		RelativeLayout.LayoutParams adCoverParams =
				new RelativeLayout.LayoutParams(adg.getLayoutParams());

		int ad_H = adg.getLayoutParams().height;
		// The strip under the banner is 54/50 of the banner's height in integer math, e.g. 50
		// gives 54.
		int btn_H = ad_H * 54 / 50;

		// Example: 1920 high with ad_H 50, btn_H 54 and wvBase_Y 150 gives 1920 - 50 - 54 - 300 =
		// 1516.
		wvSize_H = disp.getHeight() - ad_H - btn_H - wvBase_Y*2;

		wvSize_W = disp.getWidth();
		Log.d( TAG, TAG + "disp:wvSize_W:" + wvSize_W + ":wvSize_H:" + wvSize_H );
		Log.d( TAG, TAG + "disp:wvBase_Y:" + wvBase_Y );

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wvSize_W, wvSize_H);

		mContentView = new RelativeLayout( activity );
		mContentView.setLayoutParams(params);
		mContentView.setBackgroundColor(Color.TRANSPARENT);
		// addContentView applies these full-height params in place of the ones set two lines
		// above; ServiceRequest sets wvSize_W by wvSize_H again before adding its WebView.
		addContentView(mContentView,
				new RelativeLayout.LayoutParams(wvSize_W, disp.getHeight()));

		// The cover copies the banner's layout params and sits at the bottom; it is added after
		// the banner container, so it draws on top and takes its touches.
		adCoverParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adCover = new RelativeLayout( activity );
		adCover.setLayoutParams(adCoverParams);
		// Alpha 220 of 255 keeps the cover mostly opaque.
		adCover.setBackgroundColor(Color.argb(220, 42,41, 18));
		adsView.addView(adCover);
		/*********** Progress dialog *************/
		_progress = new ProgressDialog( this );
		// Non-cancelable, so the back key cannot close it; only dismissProgress does.
		_progress.setCancelable( false );
		_progress.setIndeterminate( true );
		_progress.setProgressStyle( ProgressDialog.STYLE_SPINNER );

		/*********** Lobi *************/
		loginLobiRaning(false);

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// GameFeat is activated again on every onStart, not just once in onCreate.
		gfAppController.activateGF(activity, true, true, true );
	}

	@Override
	protected void onResume()
	{
		Log.d( TAG, "MajicaPop::onResume" );
		super.onResume();

		/************ Konect Process notification *******/
		KonectNotificationsAPI.processIntent( this.getIntent() );

		/*********** Metaps *************/
		try {
			// The Metaps install report runs on every resume; failures are only logged.
			Factory.runInstallReport();
		} catch (Exception e) {
			e.printStackTrace(); Log.d(TAG, e.getMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent pIntent)
	{
		super.onNewIntent(pIntent);
		// Replacing the stored intent lets onResume hand the newest intent to
		// KonectNotificationsAPI.processIntent, not the one that first started the activity.
		setIntent(pIntent);
	}

	//////////// Native call ////////////

	static void setUserInteractionEnabled(final boolean enable)
	{
		// View visibility may only change on the UI thread; true hides the cover so the banner can
		// be tapped.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d( TAG, "MagicaPop_Android::setUserInteractionEnabled");
				canTouchAd = enable;
				if( !canTouchAd ){
					adCover.setVisibility( View.VISIBLE );
				}
				else{
					adCover.setVisibility( View.INVISIBLE );
				}
			}
		});

	}

	/**
	 * Empty body: a native call here returns with no effect.
	 */
	static void showAdImobi(final boolean enable)
	{
	}
	/**
	 * Shows or hides the whole ad layer; on show, the cover is set again from canTouchAd, and on
	 * hide it disappears with its parent.
	 */
	static void showAdAdgFoot(final boolean enable) {

		Log.d( TAG, "MagicaPop_Android::" + "showAdAdgFoot:" + (enable?"true":"false" ));
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d( TAG, "MagicaPop_Android::runOnUiThread:addGameFeatAd");
				if(enable){
					adsView.setVisibility(View.VISIBLE);
					if( !canTouchAd ){
						adCover.setVisibility( View.VISIBLE );
					}
					else{
						adCover.setVisibility( View.INVISIBLE );
					}
				}
				else{
					adsView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Empty body: a native call here returns with no effect.
	 */
	static void showAdAdgHead(boolean enable)
	{
	}

	/**
	 * Opens the GameFeat wall straight on the caller's thread, with no runOnUiThread.
	 */
	static void goGamefeat()
	{
		Log.d( "MagicaPop_android::", "goGamefeat" );
		gfAppController.show(activity);
	}

	/**
	 * Same action as goGamefeat.
	 */
	static void showCustomWall()
	{
		Log.d( "MagicaPop_android::", "showCustomWall" );
		gfAppController.show(activity);
	}

	/**
	 * Reads spot 1's id from the meta-data again at each call; any exception, such as a missing
	 * key, is logged and no ad is shown.
	 */
	static void showImobiWall1()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d( "MagicaPop_android::", "showImobiWall1" );
				try{
					ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					String spotId1 = Integer.toString( info.metaData.getInt("i-mobile_spotId1"));
					ImobileSdkAd.showAd(activity, spotId1);
				}catch (Exception e) {
					Log.w(TAG, TAG + "[showImobiWall1]" + e.getMessage());
					e.printStackTrace();
				}
			}
		});

	}

	static void showImobiWall2()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d( "MagicaPop_android::", "showImobiWall2" );
				try{
					ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					String spotId2 = Integer.toString( info.metaData.getInt("i-mobile_spotId2"));
					ImobileSdkAd.showAd(activity, spotId2);
				}catch (Exception e) {
					Log.w(TAG, TAG + "[showImobiWall2]" + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows the popup-image AID controller's exit dialog; nothing happens if that controller was
	 * not built because onCreate's AID block threw.
	 */
	static void showImobiWallExit()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(aidAdControllerPic != null){
					aidAdControllerPic.showDialog(AdController.DialogType.ON_EXIT);
				}
			}
		});
	}

	/**
	 * Positions one of two AMoAd views; native code passes x and y before density scaling, and
	 * type 1 picks R.id.applipromotion1 with its own offsets while any other type uses
	 * R.id.applipromotion.
	 */
	static void showAMoAdButton( final int x, final int y, final int type )
	{

		Log.d(TAG, "showAMoAdButton(" + Integer.toString(x) + "," + Integer.toString(y)+ ","  + Integer.toString(type));

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int dx = 0, dy = 0;
				float scr_density = getContext().getResources().getDisplayMetrics().density;

				// Add APSDKAdView at the desired position
				if(isTablet())
				{ 
					dx = (int) (((x ) + 180) * scr_density + 0.5f);
					dy = (int) (((y ) + 330) * scr_density + 0.5f)+ wvBase_Y;
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
				{ 
					// Example on a Lollipop phone with density 3, x=100, y=200 and wvBase_Y 150:
					// dx = (80*3 + 0.5) = 240 and dy = (216*3 + 0.5) + 150 = 798.
					dx = (int) (((x ) + (-20)) * scr_density + 0.5f);
					dy = (int) (((y ) + ( 16)) * scr_density + 0.5f)+ wvBase_Y;
				}
				else
				{
					dx = (int) (((x ) + 10) * scr_density + 0.5f);
					dy = (int) (((y ) + 20) * scr_density + 0.5f )+ wvBase_Y ;
				}

				int r_id = R.id.applipromotion;

				if( type == 1 )
				{
					if(isTablet())
					{ 
						dx = (int) (((x ) +  100) * scr_density + 0.5f);
						dy = (int) (((y ) +  60) * scr_density )+ wvBase_Y ;
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
					{ 
						dx = (int) (((x ) +  (-60)) * scr_density + 0.5f);
						dy = (int) (((y ) +   (-4)) * scr_density )+ wvBase_Y ;
					}
					else
					{ 
						dx = (int) (((x ) +  (-40)) * scr_density + 0.5f);
						dy = (int) (((y ) +   (-4)) * scr_density )+ wvBase_Y ;
					}

					r_id = R.id.applipromotion1;
				}

				Log.d(TAG, "showAMoAdButtonPx(" + Integer.toString(dx) + "," + Integer.toString(dy));

				APSDKAdView v = (APSDKAdView) activity.findViewById( r_id );
				// From Lollipop on, the view is placed through margins and shrunk to 0.7 by 0.54;
				// older versions only translate it, without scaling.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
				{
					ViewGroup.LayoutParams params = v.getLayoutParams();
					((ViewGroup.MarginLayoutParams)params).setMargins (dx, dy, 0, 0);
					v.setLayoutParams(params);
					v.setPadding( 0, 0, 0, 0 );
					v.setScaleX(0.7f);
					v.setScaleY(0.54f);
				} 
				else 
				{
					v.setTranslationX( dx );
					v.setTranslationY( dy );
				}

				v.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Below HONEYCOMB_MR2 a screen counts as a tablet when its size bucket is LARGE or bigger;
	 * from then on, when its smallest width is at least 600dp.
	 */
	public static boolean isTablet() {
		Context context = activity.getApplicationContext();
		Resources r = context.getResources();
		boolean isTablet;
		Configuration configuration = r.getConfiguration();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			isTablet = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		} else {
			isTablet = configuration.smallestScreenWidthDp >= 600;
		}
		Log.i(TAG, "  isTablet = " +isTablet);
		return isTablet;
	}

	static void hideAMoAdButton(final int type)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Matches the choice in showAMoAdButton: type 1 hides the second view and every
				// other value hides the first.
				int r_id =type == 1 ? R.id.applipromotion1 : R.id.applipromotion;

				APSDKAdView v = (APSDKAdView) activity.findViewById(r_id );
				v.setVisibility( View.INVISIBLE );
			}
		});
	}


	/**
	 * Rereads the AID media code and sets aidAdControllerHandler on the controller before showing
	 * the page; only NameNotFoundException is caught here.
	 */
	static void showAIDWall()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d( TAG, "showAIDWall" );

				ApplicationInfo info;
				try {
					info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					String media_cd = info.metaData.getString("aid_media_code");

					aidAdController.setHandler(aidAdControllerHandler);
					aidAdController.showPage(media_cd, 0);
				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * The user id becomes a decimal string for the Metaps offer wall; rewards come back through
	 * the Receiver set up in onCreate.
	 */
	static void goReward(final int user_id)
	{
		Log.d( "MagicaPop_android::", "goReward" );
		final String str_user_id = String.format("%d", user_id);
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d( "MagicaPop_android::", String.format("goReward run metaps user:%s", str_user_id));
				Factory.launchOfferWall(activity, str_user_id, "");
			}
		});
	}

	/**
	 * Update dialog with one button, which opens the store page through ACTION_VIEW.
	 */
	static void goUpdateDialog()
	{
		Log.d( "MagicaPop_android", "goUpdateDialog" );
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.quickUpdate)
				.setMessage(R.string.aboutXXWasNotABTesting)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(DIALOG_UPDATE_URL);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
					}
				})
				.create();
				dialog.show();
			}
		});
	}

	/**
	 * Three-button dialog: the positive button opens the store page, "later" only dismisses, and
	 * the neutral button tells native code through notReview.
	 */
	static void goReviewDialog()
	{
		Log.d(TAG, TAG + "goUpdateDialog");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.review)
				.setMessage(R.string.aboutXXWasNotABTesting)
				.setPositiveButton(R.string.reviewToUs, new DialogInterface.OnClickListener() { 
					@Override
					public void onClick( DialogInterface dialog, int which ) { 
						Uri uri = Uri.parse(DIALOG_UPDATE_URL);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() { 
					@Override
					public void onClick( DialogInterface dialog, int which ) { 
						dialog.dismiss();
					}
				})
				.setNeutralButton( R.string.noReview, new DialogInterface.OnClickListener() { 
					@Override
					public void onClick( DialogInterface dialog, int which ) { 
						// not review
						notReview();
					}
				}) 
				.create();
				dialog.show();
			}
		}); 
	} 

	static void notifyMessage( final String label, final String msg, final float interval_sec)
	{
		// The casting drops the fraction of the delay, so 90.9 seconds becomes 90.
		final int interval_sec_f = (int) interval_sec;

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Scheduled only when Konect notifications are enabled; otherwise the call does
				// nothing, and the label is the key notifyCansel cancels by.
				if( KonectNotificationsAPI.isNotificationsEnabled() ){
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.SECOND, interval_sec_f);   //secondって読んでいるフィールドは秒のこと、  msはミリ秒
					Log.d( TAG, TAG + "notifyMessage(" + label + "," + msg + "," + cal.getTime().toString());
					KonectNotificationsAPI.scheduleLocalNotification( msg, cal.getTime(), label );
				}
			}
		});
	}

	static void notifyCansel( final String label )
	{
		Log.d( TAG, "MagicaPop_Android::" + "notifyMessage" );

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Cancels by the same label given to notifyMessage.
				KonectNotificationsAPI.cancelLocalNotification( label );
			}
		});
	}

	/**
	 * Builds a new WebView on each call and adds it to mContentView; ServiceRemove drops every
	 * child of that container.
	 */
	static void ServiceRequest(int mode)
	{
		// service -> general property
		// special -> tokutei
		Log.d(TAG, TAG + "ServiceRequest:" + mode);
		final int lc_mode = mode;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mWebView = new WebView( activity );
				mWebView.setBackgroundColor( Color.WHITE );

				float scr_density = getContext().getResources().getDisplayMetrics().density;
				// Example with density 3, wvSize_H 1516 and wvBase_Y 150: the margin is 390px and
				// viewHeight = 1516 - 390 + 150 = 1276.
				float bottom_margin_px = 130 * scr_density;
				int viewHeight = (int) (wvSize_H - bottom_margin_px + wvBase_Y);
				mWebView.setLayoutParams(new FrameLayout.LayoutParams(wvSize_W, viewHeight));
				WebSettings webSettings = mWebView.getSettings();
				webSettings.setSavePassword( false );
				webSettings.setTextSize( WebSettings.TextSize.SMALLEST );

				webSettings.setJavaScriptEnabled( true );

				mContentView.setLayoutParams(new FrameLayout.LayoutParams(wvSize_W, wvSize_H));

				mContentView.addView(mWebView);

				String url;
				if( lc_mode == MODE_SERVICE ){
					String key = "service";
					url = String.format("file:///android_asset/hd/Service/%s.html", key);
				}
				else{
					url = "https://assets.example/app/tokutei.html";
				}

				mWebView.loadUrl(url);
			}
		});
	}

	static void ServiceRemove()
	{
		Log.d(TAG, TAG + "ServiceRemove");
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mContentView.removeAllViews();
			}
		});
	}

	static void goURL(String urlName,int userID, int urlType)
	{
		Log.d(TAG, TAG + "goURL");
		final int lc_UserID     = userID;
		final String lc_UrlName = urlName;
		final int lc_UrlType    = urlType;

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// URL_TYPE_WEB opens urlName in a browser; URL_TYPE_MAIL treats urlName as the
				// recipient address.
				if( lc_UrlType == URL_TYPE_WEB ){
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( lc_UrlName ));
					activity.startActivity(browserIntent);                    
				}
				else if( lc_UrlType == URL_TYPE_MAIL ){
					String version = Build.VERSION.RELEASE;
					String model = Build.MODEL;
					// The mail body carries the user id, device model and OS release so replies
					// can be matched to a device.
					String contactMess = String.format( "ユーザーID：%d\nお使いの端末：%s\nOSのバージョン：%s\n",  lc_UserID, model, version);

					Log.d(TAG, TAG + "goURL:" + contactMess);
					// メール送信
					Intent i = new Intent( Intent.ACTION_SEND );
					i.setType( "plain/text" );
					i.putExtra( Intent.EXTRA_EMAIL,new String[]{ lc_UrlName });
					i.putExtra( Intent.EXTRA_SUBJECT, MAIL_SUBJECT );
					i.putExtra( Intent.EXTRA_TEXT, contactMess );
					try {
						// The chooser is titled with the app name; with no app able to send,
						// ActivityNotFoundException ends in a toast instead of a crash.
						activity.startActivity( Intent.createChooser( i, res.getString(R.string.app_name) ));
					} catch( ActivityNotFoundException ee ) {
						String mailRequest = MagicaPop.res.getString( R.string.mailRequest );
						Toast( mailRequest );
					}
				}
			}
		});
	}

	static void setMessage( String stringMess )
	{
		Log.d( TAG, "MagicaPop_Android::" + "setMessage:" + stringMess );
		// Only stores the text; the next goTwitter, goFacebook, goLine or FacebookUpload call
		// posts it.
		message = stringMess;
	}

	static void setMessageFacebook( String title, String msg ) {
		Log.d(TAG, TAG + "setMessageFacebook : " + title + ", " + msg);
		// The title is only logged; only msg is kept for sharing.
		message = msg;
	}

	static void goMail( String stringMess, String stringSubject )
	{
		// Stores the text and asks native code to close its SNS window before the mail intent is
		// posted; the recipient list holds one empty address.
		setMessage( stringMess );
		final String lc_Subject = stringSubject;
		removeSnsWindow();

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Intent i = new Intent( Intent.ACTION_SEND );
				i.setType( "plain/text" );
				i.putExtra( Intent.EXTRA_EMAIL,new String[]{ "" });
				i.putExtra( Intent.EXTRA_SUBJECT,lc_Subject);
				i.putExtra( Intent.EXTRA_TEXT,message );

				try {
					activity.startActivity( Intent.createChooser( i, res.getString(R.string.app_name) ));
				} catch( ActivityNotFoundException ee ) {
					String mailRequest = MagicaPop.res.getString( R.string.mailRequest );
					Toast( mailRequest );
				}
			}
		});
	}

	static void goTwitter()
	{
		Log.d( TAG, "MagicaPop_Android::" + "goTwitter" );

		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				removeSnsWindow();

				// Text is posted only when newClient returns true; the access token is written in
				// onActivityResult under TwitterClient.REQUEST_CODE.
				if( mTwitter.newClient( activity ) ) {
					mTwitter.setText( message ).commit( activity );
				}
			}
		});
	}

	static void goFacebook()
	{
		Log.d( TAG, "MagicaPop_Android::" + "goFacebook" );

		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				removeSnsWindow();

				mFacebook.PostMessage( activity, message );
			}
		});
	}

	static void goLine(){
		Log.d( TAG, "MagicaPop_Android::" + "goLine" );
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				removeSnsWindow();

				String mess = message;
				Intent it = new Intent( Intent.ACTION_SEND );
				it.setType( "text/plain" );
				it.putExtra(Intent.EXTRA_TEXT,mess);
				// Targets LINE's chat-selection activity by class name; any failure shows a toast
				// and opens LINE's store page, and that second startActivity has no try.
				it.setClassName("jp.naver.line.android","jp.naver.line.android.activity.selectchat.SelectChatActivity");
				try {
					activity.startActivity(it);
				}
				catch( Exception err ) {
					Toast( "LINEをインストールしているアドレスのみ送信可能です" );
					Log.d(TAG, TAG + err);
					//ＬＩＮＥアプリに飛ぶ
					Uri uri = Uri.parse(LINE_DOWNLOAD_URL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
			}
		});
	}

	static void openSNSDialog( Delegate.I1<String> delegate, String stringMess, int mode ){
		// This local shadows the static message: only the mail mode passes it on, while the
		// Facebook, Twitter and LINE modes post whatever setMessage stored last.
		final String message = stringMess;
		final int clMode = mode;

		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder dialog = new AlertDialog.Builder( activity );

				String t = null;
				String m = null;
				// A mode outside the four constants leaves the title null, puts "null" in front of
				// the text, and makes OK do nothing.
				switch( clMode )
				{
				case SNS_FACEBOOK:
					t = res.getString( R.string.connectWithFB );
					m = res.getString( R.string.sendToFB );
					break;
				case SNS_TWITTER:
					t = res.getString( R.string.connectWithTW );
					m = res.getString(R.string.sendToFB);
					break;
				case SNS_MAIL:
					t = res.getString( R.string.sendWithMail );
					m = res.getString( R.string.sendToMail );
					break;
				case SNS_LINE:
					t = res.getString( R.string.connectWithLINE );
					m = res.getString( R.string.sendToLINE );
					break;
				}

				m =  m + "\n" + message;
				dialog.setTitle( t );
				dialog.setMessage( m );
				dialog.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {

						switch( clMode )
						{
						case SNS_FACEBOOK:
							goFacebook();
							break;
						case SNS_TWITTER:
							goTwitter();
							break;
						case SNS_MAIL:
							goMail( message ,MAIL_SUBJECT );
							break;
						case SNS_LINE:
							goLine();
							break;
						}

					}
				});
				dialog.setNegativeButton( "Cancel",null );
				dialog.show();
			}
		});
	}

	static void FacebookLogin()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Starts Facebook login with a null listener, so no result reaches this class from
				// that call.
				mFacebook.Login( activity, null );
			}
		});
	}


	static void FacebookSaveToken()
	{
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Saves the token and expiry currently held by FacebookSystem.
				mFacebook.SaveToken(activity, mFacebook.getToken(), mFacebook.getExpires());
			}
		});
	}

	static void FacebookUpload()
	{
		// Posts straight on the caller's thread, with no runOnUiThread.
		mFacebook.PostMessage(activity, message);
	}

	/**
	 * Inside this class a bare call Toast(msg) resolves to this method, while Toast.makeText still
	 * refers to the widget class.
	 */
	static void Toast( String msg )
	{
		final String mess = msg;

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				new exToast( activity, mess ).run();
			}
		});
	}



	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
		Log.d( TAG, "MagicaPop_Android::" + "onActivityResult(" + requestCode + "," + resultCode + "," + data );
		super.onActivityResult(requestCode, resultCode, data);

		final int lc_requestCode = requestCode;
		final int lc_resultCode  = resultCode;
		final Intent lc_intent = data;

		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// Branches are checked in order: Twitter's request code, then the Facebook branch,
				// then IabHelper; the RC_REQUEST branch is reached only when handleActivityResult
				// returns true.
				if ( lc_requestCode == TwitterClient.REQUEST_CODE)
				{
					// Only RESULT_OK writes the access token and commits it.
					if (lc_resultCode == Activity.RESULT_OK) { 
						if ( mTwitter != null) {
							mTwitter.writeAccessToken( activity );
						}
					}
				} 
				else if (lc_requestCode == Activity.RESULT_OK)
				{
					mFacebook.AuthCallback(lc_requestCode, lc_resultCode, lc_intent);
				} 
				else if ( !mHelper.handleActivityResult( lc_requestCode, lc_resultCode, lc_intent)) 
				{	// not handled similar to your activity's existing activity result handling
				}
				else if( lc_requestCode == RC_REQUEST )
				{
					// Raw billing extras; RESPONSE_CODE defaults to -2 when absent, and only
					// RESULT_OK together with response code 0 goes on.
					int responseCode 		= lc_intent.getIntExtra("RESPONSE_CODE", -2);      
					String purchaseData 		= lc_intent.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature 	= lc_intent.getStringExtra("INAPP_DATA_SIGNATURE");
					if (lc_resultCode == Activity.RESULT_OK && responseCode == 0){ //RESULT_OK
						Log.d( TAG, TAG + "responseCode : " + responseCode);
						Log.d( TAG, TAG + "purchaseData : " + purchaseData);
						Log.d( TAG, TAG + "dataSignature : " + dataSignature);
						Log.d( TAG, TAG + "_productId : " + _productId);

						Editor edit;
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
						edit = pref.edit();	
						// Stored under the product's keys so mGotInventoryListener can resend this
						// receipt later if the item is still owned, e.g. after a restart.
						edit.putString(_productId + "purchaseData", purchaseData);
						edit.putString(_productId + "dataSignature", dataSignature);
						edit.commit();

						// The receipt sent to native code is the Base64 of the purchase JSON
						// bytes; the signature is passed unchanged.
						byte[] receipt = Base64.encodeBase64(purchaseData.getBytes());
						String strReceipt = new String(receipt);

						Log.d( TAG, TAG + "receipt: " + strReceipt);

						onSuccessPurchase( strReceipt, dataSignature );
					}
				}
			}
		});

	}

	static String createPayload()
	{
		//Date型で現在の日付・時刻を取得
		Date date = new Date();
		//日付・時刻のフォーマットを定義
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd(EE)HH:mm:ss.SSSzz");
		//フォーマットに従って文字列化
		String time = df.format( date );

		// If MD5 or UTF-8 is unavailable the payload stays the plain timestamp; otherwise the
		// 16-byte digest becomes 24 Base64 characters.
		String payload = time;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] src = digest.digest(time.getBytes()); 
			byte[] dst = Base64.encodeBase64(src);
			payload = new String(dst,"UTF-8");
			Log.d( TAG, TAG + payload);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Editor edit;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		edit = pref.edit();	
		// Saved under _productId, so BuyProductId sets _productId before calling this.
		edit.putString(_productId + "payload", payload);
		edit.commit();

		return  payload;
	}

	static boolean verifyDeveloperPayload( Purchase p )
	{
		String payload = p.getDeveloperPayload();
		// Compares against the payload of the purchase started by BuyProductId.
		return payload.equals( _payload );
	}

	static void alert( String message )
	{
		// Builds and shows a dialog on the caller's thread, so callers must already be on the UI
		// thread.
		AlertDialog.Builder bld = new AlertDialog.Builder( activity );
		bld.setMessage( message );
		bld.setNeutralButton( "OK", null );
		bld.create().show();
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() 
	{
		// Disposing the helper and then setting mHelper to null lets mConsumeFinishedListener see
		// the null and stop.
		ImobileSdkAd.activityDestory();
		super.onDestroy();

		Log.d( TAG, TAG + "Destroying helper.");
		if (mHelper != null){
			mHelper.dispose();
		}
		mHelper = null;

		if (adImobile != null)
		{
			adImobile.stop();
		}


	}

	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// A failed query toasts and cancels; otherwise each owned SKU is consumed and its
			// stored receipt resent when payloads match or cleared when not, and then prices are
			// fetched.
			Log.d( TAG, TAG + "Query inventory finished." );
			if ( result.isFailure()) {
				Log.d( TAG, TAG + "Query inventory finished. failure" );
				purchaseToast( R.string.purchased_failure );
				onCancelGetProductId();

				return;
			}
			Log.d( TAG, TAG + "Query inventory was successful." );
			// Reset before leftovers are counted, so each consume callback below lowers it once.
			_consumCount = 0;
			for(String sku : skuList)
			{
				Log.d( TAG, TAG + "before request comsume:" + sku);
				Purchase purchase = inventory.getPurchase(sku);
				Log.d( TAG, TAG + "before request comsume:" + purchase);

				if(purchase != null)
				{
					// An owned purchase is left over: consume it and resend its receipt
					_consumCount++;
					_productId = sku;

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
					String purchaseData = pref.getString(sku + "purchaseData", "");
					String dataSignature = pref.getString(sku + "dataSignature", "");
					String payload = pref.getString(sku + "payload", "");

					Log.d( TAG, TAG + "server_update:purchaseData:" + sku + "::" + purchaseData + "::");
					Log.d( TAG, TAG + "server_update:dataSignature:" + sku + "::" + dataSignature + "::");
					Log.d( TAG, TAG + "server_update:payload:" + sku + "::" + payload + "::");
					showProgress( "チケット更新" );
					Log.d( TAG, TAG + "We have purchase. Consuming it." + sku);

					// Consumption starts before the payload check, so an owned item is consumed
					// even when its receipt is not resent.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					String pay = purchase.getDeveloperPayload();
					// With nothing stored, the stored payload defaults to "", which fails to match
					// a non-empty purchase payload and sends the SKU down the clearing branch.
					if(pay.equals(payload)){
						Log.d( TAG, TAG + "server_update::valid payload");

						byte[] receipt = Base64.encodeBase64(purchaseData.getBytes());
						String strReceipt = new String(receipt);

						Log.d( TAG, TAG + "receipt: " + strReceipt);

						onSuccessPurchase( strReceipt, dataSignature );
					}else{
						Log.d( TAG, TAG + "server_update::invalid payload");

						SharedPreferences.Editor edit;
						edit = pref.edit();			            
						edit.putString(sku + "purchaseData", "");
						edit.putString(sku + "dataSignature", "");
						edit.putString(sku + "payload","");
						edit.commit();
					}

				}                 
			}

			// Fetch the prices of all SKUs
			getAllSkuDetails(); 
		}
	};

	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d( TAG, TAG + "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Lowered and floored at zero whatever the result; e.g. two leftovers set it to 2, and
			// the second callback reaches 0 and closes the dialog.
			_consumCount--;
			if(_consumCount < 0 ){
				_consumCount = 0;
			}
			if(_consumCount == 0 ){
				dismissProgress();
			}	
			if (result.isFailure() || mHelper == null) {
				Log.d( TAG, TAG + "End consumption flow. failure");
				return;
			}
			Log.d( TAG, TAG + "End consumption flow.");
		}
	};

	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d( TAG, TAG + "Purchase finished: " + result + ", purchase: " + purchase);

			// The || stops at a failed result, so verifyDeveloperPayload is not reached when the
			// failure comes with no purchase.
			if ( result.isFailure() || !verifyDeveloperPayload(purchase)) {
				Log.d( TAG, TAG + "Purchase finished: failure");

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
				Editor edit = pref.edit();	

				// On failure or payload mismatch the stored data and current ids are cleared, and
				// no native callback is made here.
				edit.putString(_productId + "purchaseData", "");
				edit.putString(_productId + "dataSignature", "");
				edit.putString(_productId + "payload", "");
				edit.commit();
				_productId = "";
				_payload = "";
				return;
			}
			Log.d( TAG, TAG + "Purchase successful.");

			for(String sku : skuList)
			{
				if(purchase.getSku().equals(sku)){
					Log.d( TAG, TAG + "onIabPurchaseFinished");
					showProgress( "チケット更新" );
					// Set to 1, not raised, since a purchase flow consumes exactly one item; the
					// receipt itself goes to native code from onActivityResult.
					_consumCount = 1;
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		}
	};

	/**
	 * Sets up in-app billing for the given SKUs and queries the owned items.
	 */
	public static void getSkuDetailsList( String[] list )
	{
		// Each call rebuilds the SKU list and creates a new IabHelper; setup failure toasts and
		// calls onCancelGetProductId, and success starts the inventory query.
		skuList = new ArrayList<String>();

		final int size = list.length;
		for ( int i = 0; i < size; i++ )
		{
			skuList.add( list[i] );
		}

		String base64EncodedPublicKey = MagicaPop.base64EncodedPublicKey;
		mHelper = new IabHelper( activity, base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        Log.d( TAG, TAG + "Starting setup.");
		mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) 
			{
				Log.d( TAG, TAG + "Setup finished.");

				if (!result.isSuccess()) {
					purchaseToast( R.string.purchased_failure );
					onCancelGetProductId();
					return;
				}

				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public static void getAllSkuDetails()
	{
		// queryInventory is the blocking form, so it runs on a new thread, and the native
		// callbacks below run on that thread too.
		Thread getSkuThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d( TAG, TAG + "getAllSkuDetails:start");
				boolean success = true;
				Inventory inv = null;
				try {
					inv = mHelper.queryInventory( true, skuList );
				} catch (IabException e) {
					Log.d( TAG, TAG + "getAllSkuDetails:IabException");
					e.printStackTrace();
					success = false;
				}

				String[] prices = null;
				if ( inv != null && success )
				{
					int size = skuList.size();
					Log.d( TAG, TAG + "getAllSkuDetails::" + size);
					prices = new String[size];
					int p = 0;

					for (int i = 0; i < size; i++) 
					{
						if ( inv.hasDetails(skuList.get(i) ) ) 
						{
							SkuDetails item = inv.getSkuDetails( skuList.get(i) );
							// Strips the full-width yen sign and thousands commas, e.g. "￥1,200"
							// becomes "1200".
							String nPrice = item.getPrice()
							.replace("\uffe5","")
							.replace(",","");
							prices[p++] = nPrice;
							Log.d( TAG, TAG + "getAllSkuDetails::" + nPrice );
						} 
						else 
						{
							// One SKU without details fails the whole batch, so native code gets
							// only onCancelGetProductId, not a partial price list.
							success = false;
							break;
						}
					}

					if ( success ) 
					{
						onSuccessGetProductId(prices);
					}
				} 
				else 
				{
					success = false;
				}

				if( !success )
				{
					purchaseToast( R.string.purchased_failure );
					onCancelGetProductId();
				}
			}
		});
		getSkuThread.start();
	}

	public static void BuyProductId( String productId )
	{
		// A call made while another helper operation runs is dropped silently.
		if( !mHelper.isInProgress() )
		{
			_productId = productId; 

			// _productId must already be set here, because createPayload stores the payload under
			// that product's key.
			_payload = createPayload();	

			mHelper.launchPurchaseFlow(activity, _productId, RC_REQUEST,
					mPurchaseFinishedListener,_payload);	
		}
	}

	public static void finishPurchaseOnServer()
	{
		purchaseToast( R.string.purchased );

		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Log.d( TAG, TAG + "finishPurchaseOnServer");
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
				Editor edit = pref.edit();	
				// Clears the three stored values for the current _productId, so a later inventory
				// pass finds no receipt to resend.
				edit.putString(_productId + "purchaseData", "");
				edit.putString(_productId + "dataSignature", "");
				edit.putString(_productId + "payload","");
				edit.commit();
			}
		});
	}

	public static void purchaseToast( int messID )
	{
		final int lc_mesID = messID;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Centered toast built from a string resource id.
				Toast t = Toast.makeText( activity, lc_mesID, 2);
				t.setGravity( Gravity.CENTER , 0, 0 );
				t.show();
			}
		});
	}

	protected static void showProgress( String title )
	{
		final String lc_title = title;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posts to the UI thread, where the two-argument form posts once more; the default
				// text is used as the message.
				showProgress( lc_title, "しばらくお待ちください..." );
			}
		});
	}

	protected static void showProgress( String title, String pMessage )
	{
		final String lc_title = title;
		final String lc_message = pMessage;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_progress.setTitle( lc_title );
				_progress.setMessage( lc_message );
				_progress.show();
			}
		});


	}

	protected static void dismissProgress()
	{
		// Runs on the caller's thread; mConsumeFinishedListener calls it from the billing
		// callback.
		if ( _progress.isShowing() )
		{
			_progress.dismiss();
		}
	}

	/**
	 * Implemented in the native library loaded by the static initializer; calls from
	 * getAllSkuDetails arrive there on its background thread.
	 */
	public static native void onSuccessGetProductId( String[] prices );
	public static native void onCancelGetProductId();
	public static native void onSuccessBuy( String receipt, String productId );
	public static native void onSuccessConsume();
	public static native void onCancelBuy();
	public static native void onCancelConsume();
	public static native void onSuccessPurchase( String receipt, String signature );
	public static native void onCancelPurchase();
	public static native void onImobileClose();
	public static native void onRecieveReward();
	public static native void removeSnsWindow();
	public static native void notReview();

	/**
	 * Returns the sign-in state at call time; when signed out it starts a signup named after the
	 * app and returns false, and with present true a successful signup then calls showLobiRanking.
	 */
	boolean loginLobiRaning( boolean present )
	{
		boolean isLogin = LobiCore.isSignedIn();
		if (!isLogin) {
			LobiCoreAPI.signupWithBaseName(res.getString(R.string.app_name), new LobiCoreAPI.APICallback() {
				@Override
				public void onResult(int status, JSONObject json) {
					if (status != 0) {
						Log.d( TAG, "LobiCoreAPI.signupWithBaseName : fail" );
					}
					else{
						if( present ){
							showLobiRanking();
						}
						Log.d( TAG, "LobiCoreAPI.signupWithBaseName : success" );
					}
				}
			});
		}

		return isLogin;
	}

	/***************** Lobi Ranking ****************/
	public static void showLobiRanking()
	{
		Log.d( TAG, TAG + "showLobiRanking" );

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On the call after a signup, loginLobiRaning returns true and the ranking opens.
				boolean isLogin = ((MagicaPop)activity).loginLobiRaning( true );
				if( isLogin ){
					LobiRanking.presentRanking();
				}
			}
		});
	}

	public static void sendRankScore(String score)
	{
		Log.d( TAG, TAG + "sendRankScore" );
		final String lc_score = score;

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {

				// The string must hold an integer, or parseInt throws on the UI thread; 0 to 4
				// pick resource pairs 1 to 5 and any other value falls back to pair 1, e.g. "2"
				// gives rs_raids_str3 and rs_raids_num3.
				final int type = Integer.parseInt( lc_score );
				Long score;
				String t = "0";
				switch (type)
				{
				case 0:
					t = res.getString( R.string.rs_raids_str1 );
					score = Long.parseLong(res.getString(R.string.rs_raids_num1));
					break;
				case 1:
					t = res.getString( R.string.rs_raids_str2 );
					score = Long.parseLong(res.getString( R.string.rs_raids_num2));
					break;
				case 2:
					t = res.getString( R.string.rs_raids_str3 );
					score = Long.parseLong(res.getString( R.string.rs_raids_num3));
					break;
				case 3:
					t = res.getString( R.string.rs_raids_str4 );
					score = Long.parseLong(res.getString(R.string.rs_raids_num4));
					break;
				case 4:
					t = res.getString( R.string.rs_raids_str5 );
					score = Long.parseLong(res.getString(R.string.rs_raids_num5));
					break;
				default:
					t = res.getString( R.string.rs_raids_str1 );
					score = Long.parseLong(res.getString(R.string.rs_raids_num1));

				}

				JSONObject jsonDic = new JSONObject();

				try {
					jsonDic.put("title", "ステージクリア");
					jsonDic.put("text", t);
					jsonDic.put("new_score", type);
				} catch (JSONException e) {
					Log.d( TAG, e.getMessage() );
				}
				Log.d( TAG, jsonDic.toString() );
				// The score sent is the number parsed from the resources; the JSON's new_score
				// holds the chosen index.
				LobiRanking.sendJSONScore( activity, score, jsonDic );
			}
		});



	}

	public static void setPasteBoard(String data){
		final String lc_data = data;

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.d( TAG, TAG + "setPasteBoard" );
				// Uses the text-only ClipboardManager from android.text, then confirms with a
				// toast.
				ClipboardManager cp = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cp.setText(lc_data);
				Toast t = Toast.makeText( activity, "クリップボードへコピーしました", 2);
				t.show();
			}
		});
	}
}
