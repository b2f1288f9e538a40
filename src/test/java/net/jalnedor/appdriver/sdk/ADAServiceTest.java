/*
 * Tests ADAService's ad screens and tracking calls against a local AdServer whose getRequests list
 * logs each request it receives. The server and the "appdriver.url" property are set once per
 * class. Each test gets a fresh caller activity, sandbox setup with media 7 and key "key", no
 * individual params, and an empty request log. Helpers follow one path: screen() builds the
 * AdaActivity the caller started for result, web() finds its WebView, and click() drives its
 * client. Expected URLs are rebuilt by signed(), and request() and params() read what reached the
 * server.
 */
package net.jalnedor.appdriver.sdk;

import static org.junit.Assert.*;
import static jp.co.landeto.majika.magical_crash.GameTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.Collectors;
import net.jalnedor.appdriver.sdk.compress.AdaActivity;
import net.jalnedor.appdriver.server.AdServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ADAServiceTest {
	/**
	 * Static because the server is shared by all tests; it is started in BeforeClass and stopped
	 * in AfterClass.
	 */
	static AdServer server;
	Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AdServer();
		System.setProperty("appdriver.url", server.getUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		ADAService.setupInSandbox(activity, 7, "key");
		ADAService.setIndividualParams(new HashMap());
		// Cleared per test because request() reads index 0, which must be this test's first
		// request.
		server.getRequests().clear();
	}

	AdaActivity screen() {
		// Takes the caller's next activity started for result; the assert rejects a screen opened
		// with another request code.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ADAService.REWARD_ACTIVITY_REQUEST_CODE, started.requestCode);
		return Robolectric.buildActivity(AdaActivity.class, started.intent).setup().get();
	}

	static WebView web(View view) {
		while (!(view instanceof WebView)) view = ((ViewGroup) view).getChildAt(0);
		return (WebView) view;
	}

	static WebView web(Activity screen) {
		return web(screen.findViewById(android.R.id.content));
	}

	static String page(WebView view) throws Exception {
		// Polled because the page content is loaded with loadDataWithBaseURL only after a fetch
		// that does not finish at once.
		waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	static void click(WebView view, String url) {
		// True means the client handled the URL itself rather than letting the WebView navigate.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
	}

	static String params(String url, String... names) {
		// Missing parameters come out as the text "null" through String.valueOf, so the expected
		// strings can assert absence, as in "220 null".
		return Arrays.stream(names).map(Uri.parse(url)::getQueryParameter).map(String::valueOf).collect(Collectors.joining(" "));
	}

	static String request() throws Exception {
		waitFor(() -> !server.getRequests().isEmpty());
		return server.getRequests().get(0);
	}

	/**
	 * Rebuilds the signature the SDK is expected to append: a SHA-256 hex digest of the query
	 * followed by the key. For "identifier=user+1&media_id=7", the digest is taken over
	 * "identifier=user+1&media_id=7key". %064x pads to 64 digits, because BigInteger drops leading
	 * zeros.
	 */
	static String signed(String path, String query) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((query + "key").getBytes("UTF-8"));
		return server.getUrl() + path + "?" + query + "&digest=" + String.format("%064x", new BigInteger(1, hash));
	}

	@Test
	public void offerWallUrlIsSortedEncodedAndSigned() throws Exception {
		ADAService.openOfferWall(activity, 7, "user 1");
		AdaActivity screen = screen();
		// Parameters are expected in alphabetical order, with the space in "user 1" sent as '+'.
		String url = signed("sandbox/3.1/i", "identifier=user+1&media_id=7");
		assertEquals(url, shadowOf(web(screen)).getLastLoadedUrl());
		assertEquals(ADAService.REWARD_ACTIVITY_SUCCESS, shadowOf(screen).getResultCode());
		ADAService.setup(activity, 7, "key");
		// After the non-sandbox setup the same URL is expected, only without the "sandbox/" path
		// prefix.
		assertEquals(url.replace("sandbox/", ""), shadowOf(web(ADAService.getOfferWallLayout(activity, 7, "user 1"))).getLastLoadedUrl());
	}

	@Test
	public void itemOptionSendsItemAndIndividualParams() {
		// Individual params are expected to be added to the query beside the item's own fields.
		ADAService.setIndividualParams(Collections.singletonMap("lang", "ja"));
		ADAService.openOfferWallItemOption(activity, 7, "u", "gem", 120, "ジェム", "http://img/gem.png");
		String url = shadowOf(web(screen())).getLastLoadedUrl();
		assertEquals("gem 120 ジェム http://img/gem.png ja", params(url, "item_identifier", "item_price", "item_name", "item_image", "lang"));
	}

	@Test
	public void detailLoadsCampaignAndDirectClickOpensUrlOutside() throws Exception {
		ADAService.openOfferWallDetail(activity, 7, "u", 11);
		// The offer wall detail is expected on path 3.1/r, while the direct click below goes to
		// 3.0/c.
		assertEquals(signed("sandbox/3.1/r", "campaign_id=11&identifier=u&media_id=7"), shadowOf(web(screen())).getLastLoadedUrl());
		ADAService.executeDirectClick(activity, 7, "u", 12);
		AdaActivity screen = screen();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(signed("sandbox/3.0/c", "campaign_id=12&identifier=u&media_id=7"), open.getDataString());
		// A direct click shows no page: it opens the signed URL outside as ACTION_VIEW and
		// finishes with success.
		assertTrue(screen.isFinishing());
		assertEquals(ADAService.REWARD_ACTIVITY_SUCCESS, shadowOf(screen).getResultCode());
	}

	@Test
	public void crossWallSendsTwoDistinctClickedCampaigns() throws Exception {
		ADAService.openOfferWall(activity, 7, "u");
		AdaActivity wall = screen();
		String link = server.getUrl() + "click?campaign_id=";
		click(web(wall), link + 21);
		// The same campaign is clicked twice, and the first cross wall request must still carry 21
		// only once.
		click(web(wall), link + 21);
		assertEquals(link + 21, shadowOf(wall).getNextStartedActivity().getDataString());
		ADAService.openCrossWall(activity, 9);
		screen();
		assertEquals("21", params(request(), "campaign_id"));
		server.getRequests().clear();
		click(web(wall), link + 22);
		ADAService.openCrossWall(activity, 9, "s1");
		AdaActivity screen = screen();
		String request = request();
		assertEquals("9 s1", params(request, "cross_media_id", "separate_id"));
		// The clicked campaigns are sent joined by '-'. Their order is not asserted, so they are
		// sorted before comparing.
		List<String> ids = Arrays.asList(Uri.parse(request).getQueryParameter("campaign_id").split("-"));
		assertEquals(Arrays.asList("21", "22"), ids.stream().sorted().collect(Collectors.toList()));
		assertTrue(page(web(screen)).contains("campaign_id=" + ids.get(1)));
	}

	@Test
	public void interstitialSizeFollowsOrientationAndClosesOnItsLink() throws Exception {
		// A fixed 400x600 dp portrait screen keeps the size parameters predictable.
		RuntimeEnvironment.setQualifiers("w400dp-h600dp-port");
		ADAService.openInterstitial(setUpCaller(), 9);
		AdaActivity screen = screen();
		// Portrait is expected to send width 220 and no height; landscape, below, sends height 220
		// and no width.
		assertEquals("/sandbox/3.0/si portrait 220 null", Uri.parse(request()).getPath() + " " + params(request(), "orientation", "width", "height"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView view = web(dialog.findViewById(android.R.id.content));
		assertTrue(page(view).contains("ada://close"));
		click(view, "ada://close");
		assertFalse(dialog.isShowing());
		assertTrue(screen.isFinishing());
		// "+land" switches only the orientation and keeps the other qualifiers.
		RuntimeEnvironment.setQualifiers("+land");
		server.getRequests().clear();
		ADAService.openInterstitial(setUpCaller(), 9);
		screen();
		assertEquals("landscape null 220", params(request(), "orientation", "width", "height"));
	}

	@Test
	public void failedFetchDismissesDialogAndFails() throws Exception {
		AdServer closed = new AdServer();
		// A stopped server's URL points at a port with nothing listening, so the fetch fails.
		closed.stop();
		System.setProperty("appdriver.url", closed.getUrl());
		try {
			ADAService.openInterstitial(activity, 9);
			AdaActivity screen = screen();
			waitFor(screen::isFinishing);
			assertEquals(ADAService.REWARD_ACTIVITY_FAILD, shadowOf(screen).getResultCode());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Restored in finally so a failed assertion does not leave later tests aimed at the
			// closed port.
			System.setProperty("appdriver.url", server.getUrl());
		}
	}

	Activity setUpCaller() {
		// Replaces the caller, so screen() reads the intent started by this new activity.
		return activity = Robolectric.setupActivity(Activity.class);
	}

	@Test
	public void trackingCallReachesServer() throws Exception {
		ADAService.payInApp(activity, "gem", "user", 1.5f, ADAService.MODE_PROMOTION, "JPY");
		// MODE_PROMOTION is expected to be sent as mode 1.
		assertEquals("7 user track pay_in_app gem 1.5 1 JPY", params(request(), "media_id", "identifier", "advertisement", "action", "item_identifier", "price", "mode", "currency_code"));
	}

	@Test
	public void invalidArgumentsFailWithNoRequest() throws Exception {
		// The inputs are a negative price, media id 0, campaign id 0 and cross media id 0; each
		// should be refused before any request is made.
		ADAService.openOfferWallItemOption(activity, 7, "u", "gem", -1, "g", "i");
		ADAService.openOfferWallDetail(activity, 0, "u", 11);
		ADAService.executeDirectClick(activity, 7, "u", 0);
		ADAService.openCrossWall(activity, 0);
		for (int i = 0; i < 4; i++) {
			AdaActivity screen = screen();
			assertTrue(screen.isFinishing());
			assertEquals(ADAService.REWARD_ACTIVITY_FAILD, shadowOf(screen).getResultCode());
			// A refused screen is expected to have added no view to its content.
			assertEquals(0, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
		}
		// The pause gives any late background request time to reach the server before the log is
		// checked for none.
		Thread.sleep(300);
		assertEquals(0, server.getRequests().size());
	}
}
