package com.renvoria.kahootfamily.browser;

import android.view.ViewGroup;
import android.webkit.WebView;

public class WebViewHelper {

	// Takes the view out of its parent, if it has one, and destroys it.
	public static void destroyWebView(WebView webView) {
		// A null or non-ViewGroup parent skips removal; destroy still runs.
		if (webView.getParent() instanceof ViewGroup)
			((ViewGroup) webView.getParent()).removeView(webView);
		webView.destroy();
	}
}
