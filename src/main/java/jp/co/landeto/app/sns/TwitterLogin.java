/*
 * Shows the OAuth authorization page in a WebView above a bar with a back button, and reports the
 * outcome to the activity that started it. The result stays RESULT_CANCELED unless a finished
 * page's URL starts with TwitterClient.CALLBACK_URL and carries both oauth_token and
 * oauth_verifier; those are then saved to the default SharedPreferences and the result becomes
 * RESULT_OK. Reaching the callback URL closes the activity whether or not the parameters were
 * found. The page URL must arrive in the intent extra "auth_url".
 */
package jp.co.landeto.app.sns;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import jp.co.landeto.app.core.Util;
import jp.co.landeto.majika.magical_crash.R;

public class TwitterLogin extends Activity {

	private WebView mWebView;

	private WebChromeClient mWebChromeClient = new WebChromeClient(){
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Scales the page's 0 to 100 progress to the window's 0 to 10000 range; 50 becomes
            // 5000.
            TwitterLogin.this.setProgress(newProgress * 100);
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//一旦キャンセルで返す。
		setResult(RESULT_CANCELED);
		
		// WebView本体
		mWebView = new WebView(this);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setPadding(0, 0, 0, 80);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(false);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page is checked, but only a callback URL acts.
                checkResponse(view,url);
            }
        });
	    
		// Layout
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(mWebView);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		layout.setLayoutParams(params);
		layout.setBackgroundColor(Color.BLACK);
		layout.setPadding(0, 0, 0, 0);
		
		RelativeLayout btnbar = new RelativeLayout(this);
		btnbar.setGravity(Gravity.CENTER|Gravity.BOTTOM);
		// The bar height is 60 times Util.getDensity(), truncated to int; with 1.5 it is 90
		// pixels.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,(int)(60*Util.getDensity()));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnbar.setLayoutParams(lp);
		// ARGB black with alpha 0xaf, about 69% opaque.
		btnbar.setBackgroundColor(0xaf000000);
		layout.addView(btnbar);

        Button backbtn = new Button(this);
        backbtn.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        backbtn.setText(R.string.btn_back);
        Drawable icon = getResources().getDrawable(R.drawable.ic_menu_back);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        backbtn.setCompoundDrawables(icon,null,null,null);
        btnbar.addView(backbtn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing here keeps the RESULT_CANCELED set at the start.
                finish();
            }
        });

		setContentView(layout);

		// OAUTHの認証ページへと移行
		mWebView.loadUrl(this.getIntent().getExtras().getString("auth_url"));
	}

	
	
	
	private void checkResponse(WebView view, String url) {
		if (url != null && url.startsWith(TwitterClient.CALLBACK_URL)) {
			String oauthVerifier = null;
			String oauthToken = null;

			// Twitterのページへアクセスした場合
			// twitter側からのコールバックURLがmyapp://oauthなのでこの文字列でチェック
			// Allow押下時にLoginアクティビティを終了させる

			view.setVisibility(WebView.INVISIBLE);

			String[] str = null;
			String stk = null;
			if (url.split("\\?").length >= 2) {
				stk = url.split("\\?")[1];
				str = stk.split("&");
				if (str.length >= 2) {
					for (int i = 0; i < str.length; i++) {
						final String trimedStr = str[i];
						// Names are matched by prefix, and the value is the text after the first
						// "=".
						if (trimedStr.startsWith("oauth_token")) {
							oauthToken = trimedStr.split("=")[1];
						} else if (trimedStr.startsWith("oauth_verifier")) {
							oauthVerifier = trimedStr.split("=")[1];
						}
					}
					if (oauthToken != null && oauthVerifier != null) {
						SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
						prefEditor.putString(TwitterClient.CONF_T_OAUTHREQTOKEN,oauthToken).commit();
						prefEditor.putString(TwitterClient.CONF_T_OAUTHVERIFIER,oauthVerifier).commit();
						// The original intent is returned; the values themselves travel through
						// preferences, where TwitterClient.writeAccessToken reads the verifier.
						Intent intent = getIntent();
						setResult(Activity.RESULT_OK, intent);
					}
				}
			}
			// Runs for any callback URL, so a page without usable parameters still closes with
			// RESULT_CANCELED.
			finish();
		}
	}
}
