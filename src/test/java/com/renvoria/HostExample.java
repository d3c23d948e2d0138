/*
 * Runs the host side end to end under Robolectric and prints each outcome instead of asserting it,
 * so the run fails only when a call throws. It saves and reads back the shared users list through
 * the provider's static helpers. It then drives one WebView through the sign-in client: first
 * load, a Google link, a returned token, and teardown.
 */
package com.renvoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.renvoria.kahootfamily.browser.WebClientDetectingGoogleSignin;
import com.renvoria.sharedlogin.RenvoriaLoginContentProvider;
import com.renvoria.sharedlogin.SharedLoginUsersList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stands in for the game activity that holds these classes in the real app: it does that part
 * and prints each outcome. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The read-back below indexes users.get(0), so it depends on this save having stored at
        // least one user.
        RenvoriaLoginContentProvider.SaveUsersListToPrefs("{\"users\":[{\"name\":\"Ada\",\"username\":\"ada\"}]}", activity.getApplicationContext());
        SharedLoginUsersList users = RenvoriaLoginContentProvider.GetUsersListFromPrefs(activity.getApplicationContext());
        System.out.println("Stored users: " + users.users.size() + ", first username: " + users.users.get(0).username);

        WebView webView = new WebView(activity);
        WebClientDetectingGoogleSignin browser = new WebClientDetectingGoogleSignin(activity, webView,
            () -> System.out.println("onLoadComplete: page loaded, wkbridge added"),
            () -> System.out.println("onContinueWithGoogleButtonClicked: starting native Google sign-in"));
        // The shadow fires the client's page callbacks only for loads made after this call; the
        // main-looper idle then delivers them, which is when onLoadComplete prints.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        browser.loadUrl("https://example.com/login");
        shadowOf(Looper.getMainLooper()).idle();

        // Calls the installed WebViewClient directly, as the WebView would for a navigation; true
        // means the client kept the link from the page.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://accounts.google.com/o/oauth2/auth");
        System.out.println("Google sign-in link kept from the page: " + handled);
        browser.notifyGoogleAuthToken("example-id-token", "example-auth-code");
        // The token pair reaches the page as evaluated JavaScript, which the shadow records.
        System.out.println("JavaScript the page received: " + shadowOf(webView).getLastEvaluatedJavascript());

        browser.closeWebView();
        System.out.println("WebView destroyed: " + shadowOf(webView).wasDestroyCalled());
    }
}
