/*
 * Inflates activity_web_view and loads the url extra into its WebView; without the extra, the
 * WebView stays empty.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the "url" extra.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		// A missing extra gives null, which the check below keeps from reaching loadUrl.
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			((WebView) findViewById(R.id.webView)).loadUrl(url);
		}
	}
}
