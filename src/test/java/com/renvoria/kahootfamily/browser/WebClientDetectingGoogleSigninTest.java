/*
 * Tests WebClientDetectingGoogleSignin by calling its public methods and the WebViewClient it
 * installs, then reading the results back from ShadowWebView and the shadow activity. setUp builds
 * a fresh activity, view and client for each test, and the two counters record how often the
 * client runs each callback. openPopup gets a child window by passing onCreateWindow a transport
 * message, as the WebView would. The cases cover the first load, link routing in the main view and
 * in a popup, delivery of the Google result into the page, and Escape.
 */
package com.renvoria.kahootfamily.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebClientDetectingGoogleSigninTest {

	private Activity activity;
	private WebView webView;
	private WebClientDetectingGoogleSignin client;
	/**
	 * Counts onLoadComplete calls; the first-load test expects exactly one.
	 */
	private int loadsCompleted;
	/**
	 * Counts Google-button callbacks; the link tests read it to see whether a URL was treated as
	 * Google sign-in.
	 */
	private int googleClicks;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = new WebView(activity);
		client = new WebClientDetectingGoogleSignin(activity, webView, () -> loadsCompleted++, () -> googleClicks++);
	}

	private WebView openPopup() {
		// The transport is an inner class of WebView, so it is built from the main view; the
		// client places the popup in it, and getWebView returns that popup.
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		// onCreateWindow must return true to accept the window, otherwise there is no popup to
		// return.
		assertTrue(client.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, transport)));
		return transport.getWebView();
	}

	@Test
	public void firstLoadAddsBridgeAndCompletesOnce() {
		ShadowWebView shadow = shadowOf(webView);
		shadow.performSuccessfulPageLoadClientCallbacks();
		client.loadUrl("https://kids.example/login");
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(client, shadow.getWebChromeClient());
		assertEquals("https://kids.example/login", shadow.getLastLoadedUrl());
		assertSame(client, shadow.getJavascriptInterface("wkbridge"));
		assertEquals(1, loadsCompleted);
	}

	@Test
	public void mainViewRoutesExternalGoogleAndWebLinks() {
		WebViewClient viewClient = shadowOf(webView).getWebViewClient();
		// The same mailto link is tried twice: with no app able to resolve it the client returns
		// false, and once a handler is registered it returns true and starts an activity with that
		// data.
		Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:help@example.com"));
		assertFalse(viewClient.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "com.example.mail";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
		assertTrue(viewClient.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
		assertEquals(mail.getData(), shadowOf(activity).getNextStartedActivity().getData());

		// Here the Google host appears only in the query string, yet the main view still counts it
		// as a Google click; the popup test expects the same URL to be left alone.
		assertTrue(viewClient.shouldOverrideUrlLoading(webView, "https://example.com/?next=accounts.google.com"));
		assertEquals(1, googleClicks);
		assertFalse(viewClient.shouldOverrideUrlLoading(webView, "https://example.com/play"));
	}

	@Test
	public void popupHandsGoogleHostToCallback() {
		WebView popup = openPopup();
		WebViewClient popupClient = shadowOf(popup).getWebViewClient();

		// In a popup only a URL whose host is the Google accounts host goes to the callback; the
		// count stays 0 until that URL.
		assertFalse(popupClient.shouldOverrideUrlLoading(popup, "https://example.com/?next=accounts.google.com"));
		assertEquals(0, googleClicks);
		assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://accounts.google.com/o/oauth2/auth"));
		assertEquals(1, googleClicks);
	}

	@Test
	public void googleResultReachesPageUntilClosed() {
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(webView);
		WebView popup = openPopup();
		// The double quote in the token checks escaping: the expected script carries it as \"
		// inside a JavaScript string literal.
		client.notifyGoogleAuthToken("id\"token", "code");
		assertEquals("window.mobileAppGoogleAuthCompleted(\"id\\\"token\", \"code\");", shadowOf(webView).getLastEvaluatedJavascript());
		client.notifyGoogleAuthError("cancelled");
		assertEquals("window.mobileAppGoogleAuthFailed(\"cancelled\");", shadowOf(webView).getLastEvaluatedJavascript());

		// After closing, a late token leaves the last script unchanged. The bridge is gone, both
		// views are destroyed, and the main view is detached from its FrameLayout.
		client.closeWebView();
		client.notifyGoogleAuthToken("late", "late");
		assertEquals("window.mobileAppGoogleAuthFailed(\"cancelled\");", shadowOf(webView).getLastEvaluatedJavascript());
		assertNull(shadowOf(webView).getJavascriptInterface("wkbridge"));
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertTrue(shadowOf(popup).wasDestroyCalled());
		assertNull(webView.getParent());
	}

	@Test
	public void escapeClosesPopupThenGoesBackToFirstPage() {
		WebView popup = openPopup();
		// With a popup open, Escape only destroys the popup and runs no script in the main view.
		client.escapeKeyPressed();
		assertTrue(shadowOf(popup).wasDestroyCalled());
		assertNull(shadowOf(webView).getLastEvaluatedJavascript());

		client.escapeKeyPressed();
		// With no popup, Escape goes back by length minus one; a history of 4 gives go(-3), the
		// first entry.
		assertEquals("window.history.go(-(window.history.length - 1));", shadowOf(webView).getLastEvaluatedJavascript());
	}
}
