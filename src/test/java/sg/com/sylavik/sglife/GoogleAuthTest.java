/*
 * Tests the browser-based Google sign-in end to end against a local SiteServer. consent posts
 * google.start through the UJOYNative listener and checks that the app opened a browser at the
 * native-launch address and told the page it had started. It then fetches that address with the
 * browser's answer and returns the app callback taken from the 302 Location. The tests feed
 * callbacks back as new intents and check the loaded page, the session cookie, the cancelled
 * event, the return-path fallback and the refusal of bad or stale callbacks.
 */
package sg.com.sylavik.sglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sg.com.sylavik.sglife.stubs.ShadowWebViewCompat;
import sg.com.sylavik.sglife.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {
    private SiteServer server;
    private App app;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Files.createTempDirectory("site"));
        app = new App();
    }

    @After
    public void stop() { server.close(); }

    @Test
    public void signInThroughTheBrowserOpensTheReturnPageWithASession() throws Exception {
        Uri callback = consent("/merchant/orders", "");
        Intent link = new Intent(Intent.ACTION_VIEW, callback).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route a browsable VIEW of the callback to MainActivity, or the browser
        // could not return to the app.
        assertEquals(MainActivity.class.getName(), app.activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        App.idleUntil(() -> "https://app.portal.example/merchant/orders".equals(shadowOf(app.view).getLastLoadedUrl()));
        // The callback leaves a session cookie for the official origin in the WebView's cookie
        // store.
        assertTrue(CookieManager.getInstance().getCookie(WebPolicy.ORIGIN).contains("session="));

        // Replaying the same callback is refused, so each flow completes only once.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        assertEquals("a repeated callback", "登录回传已失效，请在 App 中重新发起 Google 登录。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedConsentTellsThePageItWasCancelled() throws Exception {
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, consent("/merchant/orders", "&answer=deny")));
        // A denial reaches the page as the cancelled event instead of a page load.
        assertTrue(shadowOf(app.view).getLastEvaluatedJavascript().contains("{detail:\"cancelled\"}"));
    }

    @Test
    public void returnPathsOffTheSiteOrOnItsApiFallBackToMerchant() throws Exception {
        // A protocol-relative path, a path on the site's API and a full off-site URL each end on
        // the merchant page.
        for (String returnTo : new String[] {"//elsewhere.example/x", "/api/google/native-start", "https://elsewhere.example/"}) {
            app.controller.newIntent(new Intent(Intent.ACTION_VIEW, consent(returnTo, "")));
            App.idleUntil(() -> "https://app.portal.example/merchant".equals(shadowOf(app.view).getLastLoadedUrl()));
            // Loading HOME between rounds lets the next wait see the merchant page load again, not
            // the last round's URL.
            app.view.loadUrl(WebPolicy.HOME);
        }
    }

    @Test
    public void callbacksAreChecked() throws Exception {
        // callbackUri accepts the custom scheme with the native-auth host and the official HTTPS
        // origin with the native-auth path; it rejects other hosts, other paths and a non-default
        // port.
        assertTrue(NativeGoogleAuth.callbackUri(Uri.parse("sglife://native-auth/complete?flow=x")));
        assertTrue(NativeGoogleAuth.callbackUri(Uri.parse("https://app.portal.example/native-auth/complete?flow=x")));
        assertFalse(NativeGoogleAuth.callbackUri(Uri.parse("sglife://other/complete")));
        assertFalse(NativeGoogleAuth.callbackUri(Uri.parse("https://app.portal.example:8443/native-auth/complete")));
        assertFalse(NativeGoogleAuth.callbackUri(Uri.parse("https://elsewhere.example/native-auth/complete")));

        Uri callback = consent("/merchant", "");
        String flow = callback.getQueryParameter("flow");
        // An unknown error with the right flow counts as incomplete, while a made-up flow and code
        // of 43 characters each count as expired.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sglife://native-auth/complete?flow=" + flow + "&error=unknown")));
        assertEquals("登录回传不完整，请重试。", ShadowToast.getTextOfLatestToast());
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sglife://native-auth/complete?flow=" + "A".repeat(43) + "&code=" + "B".repeat(43))));
        assertEquals("登录回传已失效，请在 App 中重新发起 Google 登录。", ShadowToast.getTextOfLatestToast());

        // The wrong callbacks left the flow in place until it expires; a new start drops it then.
        app.activity.getSharedPreferences("ujoy-native-auth", Context.MODE_PRIVATE).edit().putLong("expires", 1).commit();
        // Starting the activity again with the real callback as its launching intent shows the
        // expired flow is refused there too.
        app.controller.destroy();
        app = new App(new Intent(Intent.ACTION_VIEW, callback));
        assertEquals("登录回传已失效，请在 App 中重新发起 Google 登录。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Asks the page's sign-in, follows the browser's launch URL at the site's consent page as the
     * browser would, and returns the app callback it redirects to.
     */
    private Uri consent(String returnTo, String answer) throws Exception {
        ShadowWebViewCompat.post("UJOYNative", WebPolicy.ORIGIN, new JSONObject().put("type", "google.start").put("returnTo", returnTo).toString());
        App.idleUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertTrue(browser.getDataString().startsWith("https://app.portal.example/api/google/native-launch?flow="));
        assertTrue(shadowOf(app.view).getLastEvaluatedJavascript().contains("{detail:\"started\"}"));
        // Appending answer adds the denial query to the launch URL; redirects are not followed, so
        // the callback can be read from Location.
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString() + answer).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return Uri.parse(page.getHeaderField("Location"));
    }
}
