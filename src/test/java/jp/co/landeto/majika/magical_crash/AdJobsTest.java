/*
 * Drives the ad and dialog entry points that MagicaPop exposes to the game, on the activity that
 * GameTest launches. The tests check view visibility and margins, which alert dialog each call
 * shows, what its buttons start and which calls reach the game log. Each dialog is taken as the
 * latest Robolectric AlertDialog after the main looper has been idled.
 */
package jp.co.landeto.majika.magical_crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class AdJobsTest extends GameTest {
	private static final String STORE = "https://play.google.com/store/apps/details?id=jp.co.landeto.majika.magical_crash";

	/**
	 * Idles the main looper first so that a dialog posted by the entry point exists. It returns
	 * the latest dialog only if that dialog is showing and has the given title; otherwise it
	 * fails.
	 */
	private static AlertDialog shown(String title) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		return d;
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * Idling after the click lets work posted by the button's handler run before the test asserts.
	 */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next started activity off the queue, so each call checks one store launch and a
	 * later check only sees what follows it.
	 */
	private void assertStoreOpened() {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(STORE, i.getDataString());
	}

	private static void assertShown(int visibility, View v) {
		assertEquals(visibility, v.getVisibility());
	}

	@Test
	public void userInteractionHidesOrShowsAdCover() {
		// The cover's visibility follows the inverse of the flag: disabling interaction shows it,
		// and enabling interaction hides it.
		MagicaPop.setUserInteractionEnabled(false);
		assertShown(View.VISIBLE, MagicaPop.adCover);
		MagicaPop.setUserInteractionEnabled(true);
		assertShown(View.INVISIBLE, MagicaPop.adCover);
	}

	@Test
	public void adgFootShowsOrHidesAdsKeepingCoverAsSet() {
		MagicaPop.setUserInteractionEnabled(true);
		// showAdAdgFoot only toggles adsView. The cover stays as the interaction flag last set it:
		// it is hidden while interaction is enabled and shown after interaction is disabled, even
		// when the ads are shown again.
		MagicaPop.showAdAdgFoot(false);
		assertShown(View.INVISIBLE, MagicaPop.adsView);
		MagicaPop.showAdAdgFoot(true);
		assertShown(View.VISIBLE, MagicaPop.adsView);
		assertShown(View.INVISIBLE, MagicaPop.adCover);
		MagicaPop.setUserInteractionEnabled(false);
		MagicaPop.showAdAdgFoot(true);
		assertShown(View.VISIBLE, MagicaPop.adCover);
	}

	@Test
	public void amoadButtonOfTypePlacedInPixelsThenHidden() {
		float d = app.getResources().getDisplayMetrics().density;
		Display disp = app.getWindowManager().getDefaultDisplay();
		// base is the vertical margin left when a 2:3 area of full width is centred. For example,
		// on a 480x800 display base is (800 - 720) / 2 = 40.
		int base = (int) ((disp.getHeight() - disp.getWidth() * 1.5) / 2);
		View first = app.findViewById(R.id.applipromotion), second = app.findViewById(R.id.applipromotion1);
		// Type 2 places the first button and type 1 the second, each at dp margins scaled by
		// density. Type 2 rounds both margins with +0.5f, while type 1 rounds left but truncates
		// top. At density 1.5, type 2 gets left (int) (120 + 0.5) = 120.
		MagicaPop.showAMoAdButton(100, 200, 2);
		assertPlaced(first, (int) (80 * d + 0.5f), (int) (216 * d + 0.5f) + base);
		assertShown(View.INVISIBLE, second);
		MagicaPop.showAMoAdButton(100, 200, 1);
		assertPlaced(second, (int) (40 * d + 0.5f), (int) (196 * d) + base);
		// Hiding one type leaves the other type's button visible and placed.
		MagicaPop.hideAMoAdButton(1);
		assertShown(View.INVISIBLE, second);
		assertShown(View.VISIBLE, first);
		MagicaPop.hideAMoAdButton(2);
		assertShown(View.INVISIBLE, first);
	}

	private static void assertPlaced(View v, int x, int y) {
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		assertEquals(x, p.leftMargin);
		assertEquals(y, p.topMargin);
		assertShown(View.VISIBLE, v);
	}

	@Test
	public void gameFeatWallShows() {
		MagicaPop.goGamefeat();
		shown("GameFeat").dismiss();
		MagicaPop.showCustomWall();
		shown("GameFeat");
	}

	@Test
	public void imobileWallsShowSpotsFromMetaData() {
		MagicaPop.showImobiWall1();
		// The message is three spot ids joined by slashes, read from the app's metadata. Only the
		// last id differs between the two walls.
		assertEquals("10001/20001/30001", message(shown("i-mobile")));
		MagicaPop.showImobiWall2();
		assertEquals("10001/20001/30002", message(shown("i-mobile")));
	}

	@Test
	public void exitDialogQuitClosesItAndTellsGame() {
		MagicaPop.showImobiWallExit();
		AlertDialog d = shown("YOUR_AID_MEDIA_CODE_PIC");
		// Quitting through the positive button closes the dialog and notifies the game, but it
		// does not finish the activity.
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertFalse(app.isFinishing());
		assertTrue(gameCalls().contains("MagicaPop.onImobileClose()"));
	}

	@Test
	public void aidWallShowsMediaPage() {
		MagicaPop.showAIDWall();
		shown("YOUR_AID_MEDIA_CODE");
	}

	@Test
	public void offerTakenOnWallRewardsGameOnceAtNextResume() {
		MagicaPop.goReward(42);
		AlertDialog d = shown("オファーウォール");
		assertTrue(message(d).contains("42"));
		// Accepting the offer sends no reward at once. The reward arrives on the next resume, and
		// the second pause/resume cycle must not send it again, so exactly one call is expected.
		click(d, AlertDialog.BUTTON_POSITIVE);
		String reward = "MagicaPop.onRecieveReward()";
		assertFalse(gameCalls().contains(reward));
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		for (int i = 0; i < 2; i++) {
			in.callActivityOnPause(app);
			in.callActivityOnResume(app);
		}
		assertEquals(1, Collections.frequency(gameCalls(), reward));
	}

	@Test
	public void updateDialogOpensStore() {
		MagicaPop.goUpdateDialog();
		AlertDialog d = shown("アップデートのお知らせ");
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertStoreOpened();
		assertFalse(d.isShowing());
	}

	@Test
	public void reviewDialogButtons() {
		MagicaPop.goReviewDialog();
		click(shown("レビューのお願い"), AlertDialog.BUTTON_POSITIVE);
		assertStoreOpened();
		MagicaPop.goReviewDialog();
		AlertDialog d = shown("レビューのお願い");
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		MagicaPop.goReviewDialog();
		click(shown("レビューのお願い"), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(gameCalls().contains("MagicaPop.notReview()"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void serviceRequestShowsPageOverGameAndRemoveTakesIt() {
		// The third child of the content frame holds the service pages. Each request adds a
		// WebView, and lastUrl reads the newest one: 8888 loads a bundled asset, 8889 loads a
		// remote page, and ServiceRemove empties the frame.
		ViewGroup content = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(2);
		MagicaPop.ServiceRequest(8888);
		assertEquals("file:///android_asset/hd/Service/service.html", lastUrl(content));
		MagicaPop.ServiceRequest(8889);
		assertEquals("https://assets.example/app/tokutei.html", lastUrl(content));
		MagicaPop.ServiceRemove();
		assertEquals(0, content.getChildCount());
	}

	private static String lastUrl(ViewGroup content) {
		return shadowOf((WebView) content.getChildAt(content.getChildCount() - 1)).getLastLoadedUrl();
	}

	@Test
	public void pasteBoardSetsClipboardAndToasts() {
		MagicaPop.setPasteBoard("abc");
		assertEquals("abc", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("クリップボードへコピーしました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toastShows() {
		MagicaPop.Toast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void destroyReleasesImobile() {
		MagicaPop.showImobiWall1();
		AlertDialog d = shown("i-mobile");
		// Destroying the activity has to close a wall dialog that is still showing.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(app);
		assertFalse(d.isShowing());
	}
}
