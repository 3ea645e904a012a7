/*
 * Shows a tutorial page in a WebView with JavaScript and zoom enabled, choosing one of two pages
 * by screen size, and lets only links to the tutorial host or its subdomains load.
 */
package com.alleza.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Info extends Activity {

	WebView webview ;

	private static final String TUTORIAL_HOST = "tutorial-site.example";

	/**
	 * Accepts only http or https URLs whose lowercased host is the tutorial host or ends with a
	 * dot plus it; another-tutorial-site.example fails.
	 */
	private static boolean isTutorialSiteUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		// Relative or opaque URLs lack a scheme or host and are rejected.
		if (scheme == null || host == null) {
			return false;
		}
		if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
			return false;
		}
		host = host.toLowerCase(java.util.Locale.US);
		return host.equals(TUTORIAL_HOST) || host.endsWith("." + TUTORIAL_HOST);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		this.setContentView(R.layout.info);		
		WebViewClient yourWebClient = new WebViewClient()
		{
		     @Override
		     public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {
		        // Returning true stops the WebView from loading the link, and nothing else opens
		        // it: only tutorial site links load inside the WebView.
		        return !isTutorialSiteUrl(url);
		    }
		};
		webview = (WebView) findViewById(R.id.infoWeb);
		webview.setBackgroundColor(Color.TRANSPARENT); 
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setWebViewClient(yourWebClient);
		
		// Either screen side above 1000 selects the larger-layout page.
		if(ApplicationSession.screenHeight>1000 || ApplicationSession.screenWidth>1000)
			webview.loadUrl("http://www.tutorial-site.example/tutorials/free/ipad/index.html"); 
		else
			webview.loadUrl("http://www.tutorial-site.example/tutorials/free/iphone/index.html"); 
		
		ApplicationSession.isClickedFlag = false;
	}	
}
