/*
 * Shows an authorization page in a full-screen WebView with a back-button bar along the bottom,
 * and checks every finished page load for the callback URL. The page to open comes from the
 * launching intent's "auth_url" extra, which must be present. When a loaded URL starts with the
 * callback scheme, its query gives the OAuth token and verifier. Both are saved to the default
 * shared preferences before the activity returns RESULT_OK. Every other way out leaves the preset
 * RESULT_CANCELED.
 */
package jp.co.landeto.majika.magical_crash;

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

public class TwitterLogin extends Activity {

	/** WebViewの設定 */
	private WebView mWebView;
	/**
	 * Activity.setProgress expects a value from 0 to 10000, so a WebView progress of 45 percent
	 * becomes 4500.
	 */
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// ロード進捗率を更新
			setProgress(newProgress * 100);
		}
	};

	private static final String mCallbackUrl = "myapp://oauth";

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 予めresultを設定
		setResult(RESULT_CANCELED);

		// web viewを作成
		mWebView = new WebView(this);
		mWebView.setWebChromeClient(mWebChromeClient);
		// The bottom padding of 80 matches the 80-pixel height of the button bar added below.
		mWebView.setPadding(0, 0, 0, 80);
		final WebSettings mWebSettings = mWebView.getSettings();
		// パスワード保存無効
		mWebSettings.setSavePassword(false);
		// Web Client
		mWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Checking after each finished load catches the redirect to the callback URL as
				// soon as the WebView reaches it.
				checkResponse(view, url);
			}
		});

		RelativeLayout v = new RelativeLayout(this);
		v.addView(mWebView);
		v.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// 背景を黒に.
		v.setBackgroundColor(Color.BLACK);
		v.setPadding(0, 0, 0, 0);

		RelativeLayout btnbar = new RelativeLayout(this);
		btnbar.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 80);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnbar.setLayoutParams(lp);
		// The 0xaf alpha makes the bar semi-transparent black.
		btnbar.setBackgroundColor(0xaf000000);
		v.addView(btnbar);

		Button backbtn = new Button(this);
		backbtn.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		backbtn.setText(R.string.btn_back);

		Drawable btnimg = getResources().getDrawable(R.drawable.ic_menu_back);
		btnimg.setBounds(0, 0, btnimg.getIntrinsicWidth(),
				btnimg.getIntrinsicHeight());
		backbtn.setCompoundDrawables(btnimg, null, null, null);
		btnbar.addView(backbtn);

		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing here keeps the RESULT_CANCELED that was preset in onCreate.
				finish();
			}
		});

		setContentView(v);
		mWebView.loadUrl(getIntent().getExtras().getString("auth_url"));
	}

	/** コールバックが呼ばれたのかチェックするメソッド */
	private void checkResponse(WebView view, String url) {
		if (url != null && url.startsWith(mCallbackUrl)) {
			view.setVisibility(View.INVISIBLE);

			String oauthToken = null;
			String oauthVerifier = null;

			// コールバック文字列解析
			if (url.split("\\?").length >= 2) {
				String uri = url.split("\\?")[1];
				String[] params = uri.split("&");
				// At least two query parameters are needed. A callback with fewer skips the
				// parsing and still finishes the activity as cancelled.
				if (params.length >= 2) {
					for (String paramStr : params) {
						if (paramStr.startsWith("oauth_token")) {
							oauthToken = paramStr.split("=")[1];
						} else if (paramStr.startsWith("oauth_verifier")) {
							oauthVerifier = paramStr.split("=")[1];
						}
					}

					// The result switches to OK only when both values were found, and it returns
					// the original launch intent.
					if (oauthToken != null && oauthVerifier != null) {
						// state保存
						SharedPreferences.Editor mPrefEdit = PreferenceManager
								.getDefaultSharedPreferences(this).edit();
						mPrefEdit.putString("twitter_oauthreqtoken", oauthToken)
								.commit();
						mPrefEdit.putString("twitter_oauthverifier",
								oauthVerifier).commit();

						Intent intent = getIntent();
						setResult(RESULT_OK, intent);
					}
				}
			}

			// WebViewのActivityを終了
			finish();
		}
	}
}
