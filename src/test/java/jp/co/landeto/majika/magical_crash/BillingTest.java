/*
 * Tests MagicaPop's in-app billing against an InAppBillingService that Robolectric resolves and
 * binds when the billing bind intent is used. start registers two products and waits for the price
 * list. The purchase tests then feed onActivityResult with request code 10001 and check
 * preferences and game calls. Signature rules are checked on a separate IabHelper, built with the
 * public half of a key pair generated here.
 */
package jp.co.landeto.majika.magical_crash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import jp.co.landeto.app.InAppBilling.utils.IabHelper;
import jp.co.landeto.app.InAppBilling.utils.IabResult;
import jp.co.landeto.app.InAppBilling.utils.Inventory;
import jp.co.landeto.app.InAppBilling.utils.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends GameTest {
	/** Registers the billing stand-in as the service that IabHelper's bind reaches, as Play is on a device. */
	public static InAppBillingService installBilling(Application application) {
		InAppBillingService service = new InAppBillingService(application);
		// The intent carries both the action and the package, so that the package manager's
		// resolve step and bindService both reach this service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = InAppBillingService.class.getName();
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", info.serviceInfo.name), service);
		return service;
	}

	/**
	 * Generated once and shared across the class, so signatures made by sign keep verifying
	 * against a helper that is built later.
	 */
	static KeyPair keys;
	IabResult result;
	Purchase bought;

	SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	InAppBillingService start() throws Exception {
		InAppBillingService billing = installBilling(app.getApplication());
		// Prices are yen strings with a thousands separator. The game receives them as plain
		// integers in the order the skus were requested, so asking for b then a yields [360,
		// 1200].
		billing.addProduct("a", "￥1,200");
		billing.addProduct("b", "￥360");
		MagicaPop.getSkuDetailsList(new String[] {"b", "a"});
		waitFor(() -> gameCalls().contains("MagicaPop.onSuccessGetProductId([360, 1200])"));
		return billing;
	}

	/**
	 * Each failed price query both calls the game and shows one failure toast, so the two counts
	 * must match times.
	 */
	void assertCancelled(int times) {
		assertEquals(times, Collections.frequency(gameCalls(), "MagicaPop.onCancelGetProductId()"));
		assertEquals(times, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.purchased_failure), ShadowToast.getTextOfLatestToast());
	}

	static String sign(String data) throws Exception {
		// Creates the pair lazily; testHelper calls sign("") only so that keys exists before it
		// reads the public key.
		if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes());
		return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
	}

	/** A helper checking against the test's own key. */
	IabHelper testHelper() throws Exception {
		sign("");
		IabHelper helper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		boolean[] ready = new boolean[1];
		// startSetup reports through a callback, and waitFor pumps the looper until it reports
		// success. A failed setup leaves ready false, and the test then times out.
		helper.startSetup(r -> ready[0] = r.isSuccess());
		waitFor(() -> ready[0]);
		return helper;
	}

	static Intent answer(int response, String data, String signature) {
		return new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Test
	public void priceList() throws Exception {
		// No billing service is installed yet, so this query fails and is reported as a
		// cancellation.
		MagicaPop.getSkuDetailsList(new String[] {"a"});
		assertCancelled(1);
		InAppBillingService billing = start();
		// the prices are fetched off the UI thread, which a busy billing service doesn't hold up
		String prices = "MagicaPop.onSuccessGetProductId([360, 1200])";
		synchronized (billing) {
			MagicaPop.getAllSkuDetails();
			// The count is still 1 inside the block, which shows that getAllSkuDetails returned
			// while the service's monitor was held. The second result only arrives after the block
			// ends.
			assertEquals(1, Collections.frequency(gameCalls(), prices));
		}
		waitFor(() -> Collections.frequency(gameCalls(), prices) == 2);
		// The unknown sku c makes the whole query fail, giving the second cancellation.
		MagicaPop.getSkuDetailsList(new String[] {"a", "c"});
		waitFor(() -> Collections.frequency(gameCalls(), "MagicaPop.onCancelGetProductId()") == 2 && ShadowToast.shownToastCount() == 2);
		assertCancelled(2);
	}

	@Test
	public void buyingEndsUnpaid() throws Exception {
		start();
		MagicaPop.BuyProductId("a");
		assertEquals(24, pref().getString("apayload", "").length());
		Intent buy = shadowOf(app).getNextStartedActivity();
		// A second purchase while one is pending stores no payload for b and starts no activity.
		MagicaPop.BuyProductId("b");
		assertEquals("", pref().getString("bpayload", ""));
		assertNull(shadowOf(app).getNextStartedActivity());
		Activity screen = Robolectric.buildActivity(InAppBillingService.PurchaseScreen.class, buy).create().get();
		// Passing the purchase screen's own result back clears apayload, and the game gets no
		// success call.
		app.onActivityResult(10001, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("", pref().getString("apayload", null));
		assertFalse(gameCalls().toString().contains("onSuccessPurchase"));
	}

	@Test
	public void purchaseResultSavedAndSent() throws Exception {
		start();
		MagicaPop.BuyProductId("a");
		String data = "{\"productId\":\"a\"}";
		// Response code 0 with purchase data; the game call carries the signature unchanged after
		// the encoded data.
		app.onActivityResult(10001, Activity.RESULT_OK, answer(0, data, "c2ln"));
		assertTrue(gameCalls().contains("MagicaPop.onSuccessPurchase(eyJwcm9kdWN0SWQiOiJhIn0=, c2ln)"));
		// refused by the purchase check, so the listener reset the product id before the save
		assertEquals(data, pref().getString("purchaseData", null));
		assertEquals("c2ln", pref().getString("dataSignature", null));
	}

	@Test
	public void leftoverPurchasesConsumedThenFinished() throws Exception {
		InAppBillingService billing = start();
		String a = "{\"productId\":\"a\",\"purchaseToken\":\"ta\",\"developerPayload\":\"pa\"}";
		String b = "{\"productId\":\"b\",\"purchaseToken\":\"tb\",\"developerPayload\":\"pb\"}";
		billing.addPurchase(a, sign(a));
		billing.addPurchase(b, sign(b));
		// a's stored payload pa matches its purchase, while b's stored payload x does not match
		// its payload pb.
		pref().edit().putString("apayload", "pa").putString("apurchaseData", "da").putString("adataSignature", "sa")
				.putString("bpayload", "x").putString("bpurchaseData", "db").commit();
		IabHelper checked = testHelper();
		// The inventory comes from the test's helper, so both purchases pass the signature check
		// before the listener sees them.
		MagicaPop.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), checked.queryInventory(false, null));
		// A progress dialog shows while the purchases are consumed and closes when consumption
		// ends.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Only a, whose payload matches, is sent to the game, using its stored data and signature;
		// b's stored data is cleared instead.
		assertTrue(gameCalls().contains("MagicaPop.onSuccessPurchase(ZGE=, sa)"));
		assertEquals("", pref().getString("bpurchaseData", null));
		// Both purchases were consumed, so a fresh query finds neither of them.
		Inventory left = checked.queryInventory(false, null);
		assertNull(left.getPurchase("a"));
		assertNull(left.getPurchase("b"));
		// Finishing on the server shows the purchased toast and clears a's saved data and
		// signature.
		MagicaPop.finishPurchaseOnServer();
		assertEquals(app.getString(R.string.purchased), ShadowToast.getTextOfLatestToast());
		assertEquals("", pref().getString("apurchaseData", null));
		assertEquals("", pref().getString("adataSignature", null));
	}

	@Test
	public void destroyDisposesHelper() throws Exception {
		start();
		app.onDestroy();
		// Destroying the activity releases exactly one service connection.
		assertEquals(1, shadowOf(app.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void helperRules() throws Exception {
		InAppBillingService billing = installBilling(app.getApplication());
		billing.addProduct("a", "￥100");
		String good = "{\"productId\":\"a\",\"purchaseToken\":\"t\",\"developerPayload\":\"p\"}";
		String bad = "{\"productId\":\"b\",\"purchaseToken\":\"u\",\"developerPayload\":\"p\"}";
		billing.addPurchase(good, sign(good));
		// bad carries good's signature, so verification rejects it and the query keeps only a.
		billing.addPurchase(bad, sign(good));
		IabHelper helper = testHelper();
		Inventory inv = helper.queryInventory(false, null);
		assertNotNull(inv.getPurchase("a"));
		assertNull(inv.getPurchase("b"));
		IabHelper.OnIabPurchaseFinishedListener listener = (r, p) -> { result = r; bought = p; };
		helper.launchPurchaseFlow(app, "a", 10001, listener, "p");
		// A different request code is not the helper's, so it returns false and leaves the flow
		// pending for 10001. That flow then fails on the mismatched signature and yields no
		// Purchase.
		assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, answer(0, good, sign(good))));
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, answer(0, bad, sign(good))));
		assertTrue(result.isFailure() && bought == null);
		helper.launchPurchaseFlow(app, "a", 10001, listener, "p");
		// A non-zero response code fails as well, even with valid data and signature.
		helper.handleActivityResult(10001, Activity.RESULT_OK, answer(7, good, sign(good)));
		assertTrue(result.isFailure() && bought == null);
		helper.launchPurchaseFlow(app, "a", 10001, listener, "p");
		// Only a correctly signed answer with code 0 succeeds, returning the payload given to
		// launchPurchaseFlow.
		helper.handleActivityResult(10001, Activity.RESULT_OK, answer(0, good, sign(good)));
		assertTrue(result.isSuccess());
		assertEquals("p", bought.getDeveloperPayload());
	}
}
