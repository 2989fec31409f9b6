/*
 * Builds the asset path from the HELP_LANGUAGE extra and loads it into the layout's WebView; with
 * "en" the page is en/help.html under the app's assets.
 */
package com.tortavio.helotc;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page of the language that BaseActivity passes as HELP_LANGUAGE, from the app's
 * assets.
 */
public class HelpActivity extends Activity {
	private static final String TAG = "HelpActivity";
	private static final boolean D = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpactivity);
		WebView webView = (WebView) findViewById(R.id.webkit);
		// The extra is expected to be set; its value names a folder in the assets.
		String language = getIntent().getStringExtra("HELP_LANGUAGE");
		webView.loadUrl("file:///android_asset/" + language + "/help.html");
	}
}
