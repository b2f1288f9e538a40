/*
 * Tests the game's tweet flow, started through MagicaPop's static setMessage and goTwitter,
 * against a TwitterApiServer whose statuses map stores each posted text with its image bytes, or
 * null when no image was sent. tweet() records the toast count, optionally completes the OAuth
 * login, then waits for a newer toast and returns its text. The login is played by callback(),
 * which builds the login screen, picks the callback URL, and feeds it to the screen's
 * WebViewClient.
 */
package jp.co.landeto.majika.magical_crash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.twitter.api.TwitterApiServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import jp.co.landeto.app.sns.TwitterClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class TwitterTest extends GameTest {
	/**
	 * Each test method runs on a new instance, so each test gets a newly started server and an
	 * empty statuses map.
	 */
	final TwitterApiServer server = TwitterApiServer.start();

	String tweet(String text, boolean login) throws Exception {
		// The count is read before posting, so the wait below reacts only to a toast raised by
		// this tweet.
		int shown = ShadowToast.shownToastCount();
		MagicaPop.setMessage(text);
		MagicaPop.goTwitter();
		if (login) {
			waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
			ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
			assertEquals(TwitterClient.REQUEST_CODE, started.requestCode);
			// The login screen's class is taken from the started intent's component, so this works
			// for whichever login activity the client chose.
			Activity screen = callback(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent, null);
			// Hands the login screen's result code and intent back to the game, as
			// onActivityResult would deliver them.
			shadowOf(app).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	Activity callback(Class<? extends Activity> screen, Intent intent, String url) throws Exception {
		Activity login = Robolectric.buildActivity(screen, intent).setup().get();
		// Assumes the WebView is the first child of the first child of the content view; any other
		// layout fails with a ClassCastException.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		if (url == null) {
			// Fetches the page the WebView loaded and keeps one href value. The leading greedy .*
			// makes it the last href on the page. With no href, replaceAll changes nothing and the
			// whole page text becomes the URL.
			url = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8").replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
		}
		// Calling onPageFinished directly makes the screen behave as if the WebView had reached
		// the callback URL; the screen must finish in response.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(login.isFinishing());
		return login;
	}

	@Test
	public void tweetsAfterLoginThenAtOnceWithTheStoredToken() throws Exception {
		String done = app.getString(R.string.twitter_tweet_done);
		assertEquals(done, tweet("魔法でクラッシュ！", true));
		assertTrue(server.statuses.containsKey("魔法でクラッシュ！"));
		assertEquals(done, tweet("二回目", false));
		// A stored token means the second tweet must not start the login screen again.
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		assertTrue(server.statuses.containsKey("二回目"));
	}

	@Test
	public void refusedRepeatCutLongTextAndUnreachableServer() throws Exception {
		tweet("同じ", true);
		assertEquals(app.getString(R.string.twitter_error_duplicate), tweet("同じ", false));
		// The text is 141 characters (139 + 2), so the server is expected to hold only its first
		// 140, ending in い.
		String longText = "あ".repeat(139) + "いう";
		tweet(longText, false);
		assertTrue(server.statuses.containsKey(longText.substring(0, 140)));
		// Binding port 0 takes a free loopback port; closing it right away leaves a port that
		// nothing listens on, so the connection is refused.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		gone.close();
		String rest = System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + gone.getLocalPort() + "/");
		try {
			assertEquals(app.getString(R.string.twitter_error_network), tweet("届かない", false));
		} finally {
			// setProperty returned the previous value, which is put back here so later tests use
			// the real server.
			System.setProperty("twitter4j.restBaseURL", rest);
		}
	}

	@Test
	public void tweetsTheImageFromAssetThenFileElseTextAlone() throws Exception {
		tweet("画像の前", true);
		File file = File.createTempFile("shot", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] {1, 2, (byte) 255});
		// The paths are an app asset, a real temp file, and a path that does not exist. Each path
		// is also used as the tweet's text, so the server's map can be read by path.
		String[] images = {"hd/Service/service.html", file.getPath(), file.getPath() + ".none"};
		for (String image : images) {
			MagicaPop.mTwitter.setImage(image);
			tweet(image, false);
		}
		assertArrayEquals(app.getAssets().open(images[0]).readAllBytes(), server.statuses.get(images[0]));
		assertArrayEquals(new byte[] {1, 2, (byte) 255}, server.statuses.get(images[1]));
		assertTrue(server.statuses.containsKey(images[2]));
		// The missing file still posts the text, but with no image.
		assertNull(server.statuses.get(images[2]));
	}

	@Test
	public void callbackWithoutBothValuesIsCancelled() throws Exception {
		// The same callback rules are checked on two login screens: the SDK's and the game's own.
		Class<?>[] screens = {jp.co.landeto.app.sns.TwitterLogin.class, TwitterLogin.class};
		Intent intent = new Intent().putExtra("auth_url", "about:blank");
		for (int i = 0; i < 2; i++) {
			Class<? extends Activity> screen = screens[i].asSubclass(Activity.class);
			// The three URLs are a bare callback, one with no verifier, and one that was denied;
			// each must end as RESULT_CANCELED.
			for (String url : new String[] {"myapp://oauth", "myapp://oauth?oauth_token=t", "myapp://oauth?oauth_token=t&denied=t"}) {
				assertEquals(url, Activity.RESULT_CANCELED, shadowOf(callback(screen, intent, url)).getResultCode());
			}
			assertEquals(Activity.RESULT_OK, shadowOf(callback(screen, intent, "myapp://oauth?oauth_token=t&oauth_verifier=v" + i)).getResultCode());
			// Using "v" + i per screen shows that each screen, not an earlier one, wrote the
			// verifier to the default preferences.
			assertEquals("v" + i, PreferenceManager.getDefaultSharedPreferences(app).getString(TwitterClient.CONF_T_OAUTHVERIFIER, null));
		}
	}
}
