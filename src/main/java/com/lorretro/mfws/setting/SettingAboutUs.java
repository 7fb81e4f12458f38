/*
 * Activity that shows the about page in a WebView, loading a URL joined from the host and path
 * string resources. Its title bar's back icon uses the shared back listener.
 */
package com.lorretro.mfws.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.BaseActivity;
import com.lorretro.mfws.R;

public class SettingAboutUs extends BaseActivity {
	private WebView mWebView;
	private Context mContext;
	private ProgressDialog dialog;
	private String url = null; // 访问的url
	private TextView Setting_aboutUs_Tv;
	private ImageView Setting_aboutUs_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_aboutus);
		mContext = this;
		url = mContext.getString(R.string.mfws_host)
				+ mContext.getString(R.string.about_us);
		// Title text and back icon are looked up inside the Setting_aboutUs header container, so
		// the shared header ids resolve within that include.
		Setting_aboutUs_Tv = ((TextView) (findViewById(R.id.Setting_aboutUs))
				.findViewById(R.id.head_title_bar_tv));
		Setting_aboutUs_Tv.setText("关于我们");

		Setting_aboutUs_back = (ImageView) (findViewById(R.id.Setting_aboutUs))
				.findViewById(R.id.head_title_bar_iv);
		init();
	}

	private void init() {
		mWebView = (WebView) findViewById(R.id.Setting_AboutUs_wv);
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and goes to the
		// network only when nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		Setting_aboutUs_back.setOnClickListener(baseBackListener);
	}

	/**
	 * The Back key removes this screen through the activity manager instead of the default finish.
	 */
	public void onBackPressed() {
		activityManager.popOneActivity(SettingAboutUs.this);
	}
}
