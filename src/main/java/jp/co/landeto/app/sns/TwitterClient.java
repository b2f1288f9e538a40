/*
 * Runs the OAuth login with twitter4j and posts a tweet, optionally with an image. newClient looks
 * for a saved access token and secret in the default SharedPreferences; with both present it
 * builds an authorized client, otherwise newAuthorization fetches a request token in the
 * background and opens TwitterLogin on its authorization page. Once TwitterLogin has stored the
 * verifier, writeAccessToken trades the request token and verifier for an access token, saves it,
 * rebuilds the client and posts the pending text through commit. setText must be called before
 * commit, and getInstance returns a client only after newClient built one from saved tokens.
 */
package jp.co.landeto.app.sns;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.landeto.app.core.Util;
import jp.co.landeto.majika.magical_crash.R;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterClient{

	/**
	 * Static, so all instances share it: newAuthorization's task sets it and writeAccessToken's
	 * task uses it in the exchange, which needs the request token that produced the login page.
	 */
	private static RequestToken mRequestToken = null;

	private final String CONSUMER_KEY;
	private final String CONSUMER_SECRET;

	// Shared Preference
	public static final String CONF_T_OAUTHTOKEN = "twitter_oauthtoken";
	public static final String CONF_T_OAUTHTOKENSECRET = "twitter_oauthtokensecret";
	public static final String CONF_T_OAUTHVERIFIER = "twitter_oauthverifier";
	public static final String CONF_T_OAUTHREQTOKEN = "twitter_oauthreqtoken";

	/**
	 * TwitterLogin treats any finished page whose URL starts with this as the callback, so it must
	 * match the value sent with the request token.
	 */
	public static final String CALLBACK_URL = "myapp://oauth";

	/**
	 * Gates getInstance: true only after newClient builds a client from saved tokens, and reset to
	 * false whenever a consumer-only client is built.
	 */
	private boolean canTweet = false;
	private Twitter mTwitter = null;


	/**
	 * Request code for TwitterLogin, letting the host's onActivityResult recognise its result.
	 */
	public static final int REQUEST_CODE = 33101;
	

	private TwitterListener listener;
	/**
	 * listener may be null; commit checks it before every call.
	 */
	public TwitterClient(Activity context,TwitterListener listener){
		CONSUMER_KEY = context.getString(R.string.twitter_consumer_key);
		CONSUMER_SECRET = context.getString(R.string.twitter_consumer_secret);
		Log.d("TwitterClient","ConsumerKey="+CONSUMER_KEY);
		this.listener = listener;
	}

	// 1. 認証
	public void writeAccessToken(Activity context) {
		Log.d("TwitterClient","writeAccessToken ConsumerKey="+CONSUMER_KEY);
		final Activity lc_context = context;
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String authVerifier = mPref.getString(CONF_T_OAUTHVERIFIER, null);
		// Twitterオブジェクトセット
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(
				CONSUMER_SECRET);
		canTweet = false;
		// A consumer-only client, enough for the token exchange, which needs no access token yet.
		mTwitter = new TwitterFactory(builder.build()).getInstance();
		AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected AccessToken doInBackground(String... params) {
				AccessToken oAuthAccessToken = null;
				try {
					// Runs off the UI thread because it is a network call; any TwitterException
					// yields null, so nothing is saved.
					oAuthAccessToken = mTwitter.getOAuthAccessToken(
							mRequestToken, params[0]);
				} catch (TwitterException e) {
					e.printStackTrace();
					oAuthAccessToken = null;
				}
				return oAuthAccessToken;
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				// 取得に失敗した場合は保存しない
				if (accessToken == null) {
					return;
				}
				SharedPreferences.Editor mPrefEdit = PreferenceManager
						.getDefaultSharedPreferences(lc_context).edit();
				mPrefEdit.putString(CONF_T_OAUTHTOKEN, accessToken.getToken());
				mPrefEdit.putString(CONF_T_OAUTHTOKENSECRET,
						accessToken.getTokenSecret());
				mPrefEdit.commit();
				// The tweet waits for the saved token.
				if (newClient(lc_context)) {
					commit(lc_context);
				}
			}
		};
		task.execute(authVerifier);
	}

	public Twitter getInstance() {
		return (canTweet) ? mTwitter : null;
	}

	// 2. クライアント生成
	public boolean newClient(Activity context) {
		boolean result = true;
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String authToken = mPref.getString(CONF_T_OAUTHTOKEN, null);
		String authSecret = mPref.getString(CONF_T_OAUTHTOKENSECRET, null);
		Log.d("__Android", "mTwitter.authToken:" + (authToken != null) + ":authSecret:"
				+ (authSecret != null));
		// Either value missing starts a login. newAuthorization always returns true, so this
		// branch reports true while canTweet stays false, and a commit in that state posts
		// nothing.
		if (authToken == null || authSecret == null) {
			// アプリケーション認証が済んでない場合ここにきます
			boolean authr = newAuthorization(context);
			if (authr == false) {
				result = false;
			}
		} else {
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET);
				builder.setOAuthAccessToken(authToken).setOAuthAccessTokenSecret(authSecret);
				canTweet = true;
				mTwitter = new TwitterFactory(builder.build()).getInstance();
			} catch (Exception ex) {
				ex.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	public boolean newAuthorization(Activity context) {
		Log.d("TwitterClient","newAuthorization ConsumerKey="+CONSUMER_KEY);
		final Activity lc_context = context;
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET);
		canTweet = false;
		mTwitter = new TwitterFactory(builder.build()).getInstance();
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Stored in the static field before the URL is returned, so the later exchange
					// can use it.
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					return mRequestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(String url) {
				// Without a request token there is no login page to show, only the error.
				if (url == null) {
					Util.toast(lc_context.getString(R.string.twitter_error_other));
					return;
				}
				// The page URL travels in the "auth_url" extra that TwitterLogin loads; its result
				// returns to the calling activity with REQUEST_CODE.
				Intent intent = new Intent(lc_context, TwitterLogin.class);
				intent.putExtra("auth_url", url);
				lc_context.startActivityForResult(intent, REQUEST_CODE);
			}
		};
		task.execute();
		// Returns before the background task has finished.
		return true;
	}

	
	/*
	 * Twitter拡張
	 */
	private String tweet=null;
    private String image = null;
	/**
	 * Returns this so calls chain, as in setText(text).commit(activity).
	 */
	public TwitterClient setText(String tweet){
		this.tweet = tweet;
		return this;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public void commit(Activity context){
		// Keeps the first 140 characters, so a 150-character text is cut to 140; a null text
		// throws here.
		if (this.tweet.length() >= 140) {
			tweet = tweet.substring(0, 140);
		}
		final Activity lc_context = context;
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String sResult = null;
				try {
					// Without an authorized client nothing is posted, the result stays null, and
					// neither a toast nor a listener call follows.
					if (getInstance() != null) {
						// The image name is tried first as an asset, then as a file path; if both
						// fail, the text is posted alone.
						if (image != null && !image.equals("")) {
							AssetManager asset = lc_context.getResources().getAssets();
							InputStream is = null;
							try {
								is = asset.open(image);
								StatusUpdate status= new StatusUpdate(tweet).media(image,is);
								mTwitter.updateStatus(status);
							} catch (Exception e1) {
								try {
									is = new FileInputStream(image);
									StatusUpdate status= new StatusUpdate(tweet).media(image,is);
									mTwitter.updateStatus(status);
								} catch (Exception e2) {
									// A TwitterException from this text-only post reaches the
									// outer catch below.
									mTwitter.updateStatus(tweet);
								}
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} 
						else mTwitter.updateStatus(tweet);
						sResult = lc_context.getResources().getString(R.string.twitter_tweet_done);
						if(listener!=null){
							// Listener callbacks run on the AsyncTask's worker thread, not the UI
							// thread.
							listener.onTweetSuccess();
						}
					}
				} catch (TwitterException ex) {
					Resources res = lc_context.getResources();
					// twitter4j uses -1 when no HTTP status was received; 403 and every other code
					// get their own messages.
					if(ex.getStatusCode() == -1){
						//ネットワークエラー?
						sResult = res.getString(R.string.twitter_error_network);
					}
					else if(ex.getStatusCode() == 403){
						//重複してるんちゃう？
						sResult = res.getString(R.string.twitter_error_duplicate);
					}
					else{
						sResult = res.getString(R.string.twitter_error_other);
					}
					if(listener!=null){
						listener.onTweetFailure(ex);
					}
				}
				return sResult;
			}
			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread; a null result, from a missing client, shows nothing.
				if(result!=null && !result.isEmpty()){
					Util.toast(result);
				}
			}
		};
		task.execute();		
	}
	
	
	public interface TwitterListener{
		public void onTweetSuccess();
		public void onTweetFailure(TwitterException ex);
	}
	
}
