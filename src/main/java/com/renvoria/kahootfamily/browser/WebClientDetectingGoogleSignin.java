package com.renvoria.kahootfamily.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.List;

/**
 * Chrome client that also installs its own WebViewClient on the given view. Non-web schemes go to
 * external apps, and Google sign-in URLs go to the native callback instead of loading.
 */
public class WebClientDetectingGoogleSignin extends WebChromeClient {

	public static final String GOOGLE_SIGNIN_HOST = "accounts.google.com";
	private WebView webView;
	private WebView popupWebView;

	private Runnable onLoadComplete;
	private Runnable onContinueWithGoogleButtonClicked;
	private Activity mainActivity;
	private Boolean wkBridgeInitialized =false;
	
	public WebClientDetectingGoogleSignin( Activity mainActivity, WebView webView, Runnable onLoadComplete, Runnable onContinueWithGoogleButtonClicked){
		this.mainActivity = mainActivity;
		this.webView=webView;
		this.onLoadComplete = onLoadComplete;
		this.onContinueWithGoogleButtonClicked = onContinueWithGoogleButtonClicked;

		// Registering itself here is what makes onCreateWindow and onProgressChanged fire for this
		// view.
		webView.setWebChromeClient(this);

		this.webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				long timeElapsed = System.currentTimeMillis() -loadStartTime; 

				System.out.println("Finished loading page --timeElapsed:"+timeElapsed+"   url:"+view.getUrl()+"\n");
					// The same wkBridgeInitialized check guards the call from onProgressChanged at
					// 100%, so either event can trigger finishLoadingFirstPage.
					if( !wkBridgeInitialized)
						finishLoadingFirstPage();
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("shouldOverrideUrlLoading() URL : "+url);

				// Otherwise allow the OS to handle it e.g. mailto links
				// if the url is not starting with https:// we need to try to send the request to an external app
				if( !url.startsWith("http://") && !url.startsWith("https://")) {
					// first check if there's an app available that can handle this url
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// With flags 0, the URL is handed off only when at least one activity
					// resolves. Otherwise it falls through to the Google check and then to the
					// WebView.
					List<ResolveInfo> apps = mainActivity.getPackageManager().queryIntentActivities(intent,0);
					if( !apps.isEmpty())
						System.out.println("isURIRedirect: apps[0]:"+apps.get(0).toString());

					System.out.println("isURIRedirect: true --intent:"+intent.toString());
					if( apps.size()>0) {
						mainActivity.startActivity(intent);
						return true;
					}
				}

				// Google sign-in requests are handed over to the native flow
				if( url.contains(GOOGLE_SIGNIN_HOST)) {
					System.out.println("isURIRedirect: true --googleRequest");
					// In the main view, the host string may appear anywhere in the URL. The popup
					// instead compares the parsed host exactly.
					onContinueWithGoogleButtonClicked.run();
					return true;
				}
				
				System.out.println("isURIRedirect: false");
				return false;
			}
		});
	}


	// A new WebView window was requested by the page.
	// Setup the new webview so that we can detect when the user accesses the google login page.
	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
			Message msg) {
		// Only one popup is kept: an earlier one is destroyed before it is replaced.
		if(popupWebView!=null)
			WebViewHelper.destroyWebView(popupWebView);
		popupWebView = new WebView(mainActivity);

		// Monitor the new webView for a Google signin request, and then
		// call onContinueWithGoogleButtonClicked
		popupWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String host = uri.getHost();

				if (host != null && host.equals(GOOGLE_SIGNIN_HOST)) {
					// Google Sign In host
					onContinueWithGoogleButtonClicked.run();
					
					return true; // Prevents webView from loading the uri
				}

				return false;
			}
		});

		popupWebView.getSettings().setSupportMultipleWindows(true);
		popupWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// The new view must be placed in the transport and the message sent, or the page's window
		// request gets no window. Returning true reports that a window was created.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
		transport.setWebView(popupWebView);
		msg.sendToTarget();
		return true;
	}



	//---------------------------------------------------------------------------------------------
	// Webview Initialization
	private void finishLoadingFirstPage(){
		webView.addJavascriptInterface(this, "wkbridge");

		wkBridgeInitialized = true;

		onLoadComplete.run();
	}


	private long loadStartTime;
	// start timing and load the new url into the webview
	public void loadUrl(String url) {
		loadStartTime= System.currentTimeMillis();
		// History is cleared so the go-back in escapeKeyPressed lands on the first entry of this
		// load.
		this.webView.stopLoading();
		this.webView.clearHistory();
		this.webView.loadUrl(url);
	}

	public void closeWebView(){
		// The bridge name must match the one added in finishLoadingFirstPage.
		this.webView.removeJavascriptInterface("wkbridge");
		if(this.popupWebView!=null) {
			WebViewHelper.destroyWebView(this.popupWebView);
		}
		this.popupWebView = null;

		if(this.webView!=null) {
			WebViewHelper.destroyWebView(this.webView);
		}
		this.webView = null;
	}

	/**
	 * Progress runs 0 to 100; only completion matters here.
	 */
	public void onProgressChanged(WebView view, int progress) {
		if( progress == 100) {
			long timeElapsed = System.currentTimeMillis() -loadStartTime; 
			System.out.println("Finished loading 100% --timeElapsed:"+timeElapsed+"   url:"+view.getUrl()+"\n");

			if( !wkBridgeInitialized)
				finishLoadingFirstPage();
		}
	}

	/**
	 * Becomes a no-op once closeWebView has nulled the view.
	 */
	public void notifyGoogleAuthToken(String id_token, String authCode) {
		if(webView==null)
			return;

		// values are quoted as JS string literals so they cannot break out of the call
		String js = "window.mobileAppGoogleAuthCompleted("+JSONObject.quote(id_token)+", "+JSONObject.quote(authCode)+");";
		webView.evaluateJavascript(js, null);
	}

	public void notifyGoogleAuthError(String errorCode) {
		if(webView==null)
			return;
		
		System.out.println("notifyGoogleAuthError:"+errorCode);
		String js = "window.mobileAppGoogleAuthFailed("+JSONObject.quote(errorCode)+");";
		webView.evaluateJavascript(js,null);
	}

	// Handles the Escape key.
	// If a popup is open, close it, otherwise go back to the first page in the history
	public void escapeKeyPressed(){
		if(popupWebView!=null ) {		
			WebViewHelper.destroyWebView(popupWebView);
			popupWebView=null;
		} else if( webView!=null ) {
			// Jumps back length-1 entries, e.g. a history length of 4 gives go(-3), the first
			// page.
			String js = "window.history.go(-(window.history.length - 1));";
			webView.evaluateJavascript(js, null);
		}
	}
}
