/*
 * Logs in to Facebook, logs out and posts a text message to the user's feed through the Facebook
 * Android SDK, reporting each outcome as a toast. The access token and its expiry are kept in the
 * default SharedPreferences under TOKEN and EXPIRES: SaveToken writes them after a login through
 * the default listeners, and Logout clears them with an empty token and zero expiry. AuthAndPost
 * reads the stored pair and either posts at once or runs the login dialog first and posts from its
 * completion callback. PostMessage sends only the stored token, never the SDK session's own one.
 * The hosting activity must forward onActivityResult to AuthCallback so the SDK can finish a
 * login.
 */
package jp.co.landeto.app.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.landeto.majika.magical_crash.R;

public class FacebookSystem {
 
    /**
     * Both keys live in the app's default SharedPreferences, so every method here reads and writes
     * the same stored token and expiry.
     */
    public static final String TOKEN = "FacebookToken";              // SharedPreferences 上のキー名
    public static final String EXPIRES = "FacebookExpires";          // 期限のキー名 (0 は無期限)
    
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID"; 
 
    /**
     * The SDK session; the constructor never copies the stored TOKEN into it, so after a restart
     * it can be empty while a valid token sits in preferences.
     */
    private Facebook         mFacebook = null;           // Facebook
    /**
     * Built on mFacebook, so its requests use that session.
     */
    private AsyncFacebookRunner mAsyncFacebook = null;   // Facebook (非同期実行)
 
    /**
     * コンストラクタ
     * 必ず呼ぶこと。
     * @param activity
     */
    public FacebookSystem(Activity activity) {

    	mFacebook = new Facebook(FACEBOOK_APP_ID);
        mAsyncFacebook = new AsyncFacebookRunner(mFacebook);
   }
 
    /**
     * アクセストークンの取得
     * @return アクセストークン
     */
    public String getToken() {
    	// Reads the SDK session, not preferences, so it can differ from the stored TOKEN that
    	// AuthAndPost and PostMessage use.
    	return mFacebook.getAccessToken();
    }
    
    /**
     * アクセストークンの取得期限
     * @return 期限
     */
    public long getExpires() {
    	return mFacebook.getAccessExpires();
    }
    
    /**
     * Activity#onActivityResult のコールバック
     * 
     * @param req            REQUEST_CODE
     * @param res            RESULT_OK , RESULT_CANCEL など
     * @param data           Activityによるコールバック情報
     */
    public void AuthCallback(int req, int res, Intent data) {
    	// Passes the login activity's result back to the SDK; without it the authorize listener's
    	// callbacks do not fire after that kind of login.
    	mFacebook.authorizeCallback(req, res, data);
        return;
    }
 
    /**
     * アクセストークンを保存
     * @param token
     */
    public void SaveToken(Context context, String token, long expires){
        // The expiry is stored with the token, so AuthAndPost asks for login again once it passes.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so PostMessage, called right after this in AuthAndPost's
        // login callback, reads the new token from preferences.
        pref.edit().putString(FacebookSystem.TOKEN, token).putLong(FacebookSystem.EXPIRES, expires).commit();
        return;
    }

    /**
     * 認証→投稿
     * 以下の2パターンが考えられる
     * 1. トークンが残っている→投稿
     * 2. トークンが残っていない→認証→投稿
     * 
     * @param activity    アクティビティ
     * @param message     投稿メッセージ
     */
    public void AuthAndPost(final Activity activity, final String message){

    	// Facebookトークン読み取り
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults make a never-saved token count as logged out and a missing expiry count as
        // no expiry. Example: token "abc" with expiry 0 posts at once; the same token with an
        // expiry one second in the past opens the login dialog.
        String mFacebookToken = pref.getString(TOKEN, "");
        long expires = pref.getLong(EXPIRES, 0);
        // An empty or expired stored token means not logged in; logout stores "" for the same reason.
        if (mFacebookToken.equals("") || (expires != 0 && expires <= System.currentTimeMillis())) {
        	// ログインしてもらう
        	mFacebook.authorize(activity, new String[] { "publish_stream" }, 
        	  new Facebook.DialogListener() {

                // These fields are built once when the listener is created, from the activity's
                // resources, joining the Facebook label and the login result text with に.
                Resources res = activity.getResources();
                String success = res.getString(R.string.facebook) + "に" + res.getString(R.string.loginFinish);
                String failure = res.getString(R.string.facebook) + "に" + res.getString(R.string.loginError);

                public void onComplete(Bundle values) {
                    Log.d(this.getClass().getName(), "Facebook.authorize Complete: ");
                    // The token must be saved before PostMessage, because PostMessage reads it
                    // from preferences rather than from the session.
                    SaveToken(activity, mFacebook.getAccessToken(),mFacebook.getAccessExpires());
                    
                    // 認証したら投稿
                    PostMessage(activity, message);
                    
                    // メッセージ
                    Toast(activity,success);
               }
 
               // The three failure paths show the same failure toast and differ only in the log
               // line.
               public void onFacebookError(FacebookError error) {
                    Log.d(this.getClass().getName(), "Facebook.authorize Error: " + error.toString());
                    Toast(activity,failure);
               }
 
               public void onError(DialogError e) {
                    Log.d(this.getClass().getName(), "Facebook.authorize DialogError: " + e.toString());
                    Toast(activity,failure);
               }
 
               public void onCancel() {
                    Log.d(this.getClass().getName(), "Facebook authorization canceled");
                    Toast(activity,failure);
              }
          });
        }
        else{
        	// 直接投稿
        	PostMessage(activity, message);
        }
    }
    
    /**
     * 単純にメッセージを投稿
     * 認証できている前提のメソッド
     * @param activity
     * @param message
     */
    public void PostMessage(Activity activity, String message){
        // With no stored token nothing is sent and no toast appears, so a caller gets no feedback
        // at all in that case.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String mFacebookToken = pref.getString(TOKEN, "");
        if (mFacebookToken.equals("") == false) {
            Bundle params = new Bundle();
            // The token is passed as an explicit request parameter, taken from preferences.
            params.putString("access_token", mFacebookToken);
            // 送信文言
            params.putString("message", message);
            // The anonymous listener can only capture final locals, hence this copy and the final
            // message strings.
            final Activity activity_ = activity;
     	    Resources res = activity_.getResources();
            final String success = res.getString(R.string.facebook) + "に" + res.getString(R.string.postFinish);
            final String failure = res.getString(R.string.facebook) + "に" + res.getString(R.string.postError);
            // Sends the message asynchronously as a POST to the Graph path me/feed; the trailing
            // null is the state object handed back to each callback, unused here.
            mAsyncFacebook.request("me/feed", 
            		params,
            		"POST", new AsyncFacebookRunner.RequestListener() 
            { 

				// Any completed request shows the success toast; the response text is not read.
				@Override
				public void onComplete(String response, Object state) {
                    // メッセージ
                    Toast(activity_, success);
				}

				// Each exception type shows the same failure toast, without a log line, unlike
				// Logout.
				@Override
				public void onIOException(IOException e, Object state) {
                    Toast(activity_,failure);
				}

				@Override
				public void onFileNotFoundException( FileNotFoundException e, Object state) {
                    Toast(activity_,failure);
				}

				@Override
				public void onMalformedURLException( MalformedURLException e, Object state) {
                    Toast(activity_,failure);
				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {
                    Toast(activity_,failure);
				}
        	}, null); 
        }
    }
 
    /**
     * Facebook に ログインする
     * 
     * @param activity    アクティビティ
     * @param listener    認証状態コールバック (null の場合はデフォルトを使用)
     */
    public void Login(final Activity activity, Facebook.DialogListener listener) {
    	
	   	 // A caller's listener replaces the default one entirely, so SaveToken is not called; that
	   	 // caller must store the token itself if AuthAndPost should find it.
	   	 if(listener!=null){
	        	mFacebook.authorize(activity, new String[] { "publish_stream" }, listener);
	   	 }
	   	 else{
	    	// Same as AuthAndPost's login listener but without posting afterwards.
	    	mFacebook.authorize(activity, new String[] { "publish_stream" }, 
	    	  new Facebook.DialogListener() {
	    
	                Resources res = activity.getResources();
	                String success = res.getString(R.string.facebook) + "に" + res.getString(R.string.loginFinish);
	                String failure = res.getString(R.string.facebook) + "に" + res.getString(R.string.loginError);
	                
	                public void onComplete(Bundle values) {
	                    Log.d(this.getClass().getName(), "Facebook.authorize Complete: ");
	                    // Saving here lets a later AuthAndPost skip the login dialog.
	                    SaveToken(activity, mFacebook.getAccessToken(),mFacebook.getAccessExpires());
	                    // メッセージ
	                    Toast(activity,success);
	               }
	    
	               public void onFacebookError(FacebookError error) {
	                    Log.d(this.getClass().getName(), "Facebook.authorize Error: " + error.toString());
	                    Toast(activity,failure);
	               }
	    
	               public void onError(DialogError e) {
	                    Log.d(this.getClass().getName(), "Facebook.authorize DialogError: " + e.toString());
	                    Toast(activity,failure);
	               }
	    
	               public void onCancel() {
	                    Log.d(this.getClass().getName(), "Facebook authorization canceled");
	                    Toast(activity,failure);
	              }
	          });
	    	}
    }
 
    /**
     * Facebook からログアウトする
     * @param activity 
     */
    public void Logout(final Activity activity) {
        // A separate runner on the same session; its callbacks come from a worker thread, which is
        // why results go through Toast.
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
        asyncRunner.logout(activity.getBaseContext(), new AsyncFacebookRunner.RequestListener() {
	 	    Resources res = activity.getResources();
            // Logout messages join the label with から instead of に.
            String success = res.getString(R.string.facebook) + "から" + res.getString(R.string.logoutFinish);
            String failure = res.getString(R.string.facebook) + "から" + res.getString(R.string.logoutError);
        	
            @Override
            public void onComplete(String response, Object state) {
                Log.d(this.getClass().getName(), "Facebook.logout Complete: ");
                // The stored token is cleared only after a completed logout; on any failure below
                // it stays, so AuthAndPost would still post without asking for login.
                SaveToken(activity, "", 0);
                // メッセージ
                Toast(activity,success);
            }
 
            @Override
            public void onIOException(IOException e, Object state) {
                Log.d(this.getClass().getName(), "Facebook.logout IOException: " + e.toString());
                Toast(activity,failure);
            }
 
            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                Log.d(this.getClass().getName(), "Facebook.logout FileNotFoundException: " + e.toString());
                Toast(activity,failure);
            }
 
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                Log.d(this.getClass().getName(), "Facebook.logout MalformedURLException: " + e.toString());
                Toast(activity,failure);
            }
 
            @Override
            public void onFacebookError(FacebookError e, Object state) {
                Log.d(this.getClass().getName(), "Facebook.logout FacebookError: " + e.toString());
                Toast(activity,failure);
            }
        });
    }
    /**
     * activity上でTostを行う
     * 成功失敗のToastはこれ。
     * @param activity
     * @param message
     */
    private void Toast(Activity activity, String message){
    	// The toast object goes through runOnUiThread, so it runs on the UI thread even when
    	// called from the SDK's worker-thread callbacks.
    	exToast toast = new exToast(activity,message);
       	activity.runOnUiThread(toast);
       	return;
    }
};
