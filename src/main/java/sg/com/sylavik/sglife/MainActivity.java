/*
 * Hosts the site's home page in a full-screen WebView and connects it to four native helpers:
 * downloads, Google sign-in, shares and a share message port. The page reaches them two ways. The
 * UJOYNative web-message listener, limited to WebPolicy.ORIGIN, routes download.* and google.start
 * messages. The share port is attached after each finished page and passes share requests on with
 * whether a touch happened in the last five seconds. Every page start resets downloads, shares and
 * the port, activity results go to downloads before shares, and helpers report back by dispatching
 * DOM events into the page.
 */
package sg.com.sylavik.sglife;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

/** Shows the official site in a full-screen WebView and joins the page to the native parts. */
public final class MainActivity extends Activity {
    private WebView webView;
    private NativeDownloads downloads;
    private NativeGoogleAuth googleAuth;
    private NativeShares shares;
    private NativeSharePort sharePort;
    /**
     * Text of share-port.js and share-bridge.js, read once in onCreate and handed to
     * sharePort.attach after every finished page.
     */
    private String portScript;
    private String bridge;
    /** Uptime until which a touch on the WebView counts as user activation (5 seconds). */
    private long activationUntil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getColor(R.color.status_bar));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Assets are read before any helper exists, so a missing script fails onCreate through the
        // IllegalStateException thrown by asset.
        portScript = asset("share-port.js");
        bridge = asset("share-bridge.js");
        downloads = new NativeDownloads(this);
        googleAuth = new NativeGoogleAuth(this, new NativeGoogleAuth.Host() {
            @Override public void load(String url) { webView.loadUrl(url); }
            // JSONObject.quote makes the state a JSON string literal, so for the state started the
            // page gets a CustomEvent whose detail is the string started; GoogleAuthTest looks for
            // exactly this text.
            @Override public void event(String state) { dispatch("new CustomEvent(\"ujoy-native-google\",{detail:" + JSONObject.quote(state) + "})"); }
            @Override public void notice(String message) { Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show(); }
        });
        shares = new NativeShares(this);
        sharePort = new NativeSharePort(new NativeSharePort.Host() {
            @Override public void request(JSONObject message, NativeShares.Reply reply) {
                // The flag is true only while uptime is at or before activationUntil: a touch at
                // uptime 1000 allows a request up to 6000 and refuses one at 7000.
                shares.message(message, reply, SystemClock.uptimeMillis() <= activationUntil);
            }
            @Override public void unavailable(WebView view) { dispatch("new Event(\"ujoy-native-share-unavailable\")"); }
        });
        // Returning false leaves the touch to the WebView; the listener only moves the activation
        // window forward.
        webView.setOnTouchListener((view, event) -> { activationUntil = SystemClock.uptimeMillis() + 5_000; return false; });
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // open returns true for links the WebView may load itself, and this method must
                // then return false; external and refused links are both overridden.
                return !open(request.getUrl().toString());
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Pending work from the previous page is reset before the new one loads, which is
                // how a waiting share gets the reason navigation.
                downloads.navigationStarted(); shares.navigationStarted(); sharePort.navigationStarted();
            }
            // A new document loses the scripts of the last one, so the port is attached again
            // after every load.
            @Override public void onPageFinished(WebView view, String url) { sharePort.attach(view, portScript, bridge); }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) ->
            downloads.downloadHttps(url, contentDisposition, mimetype, userAgent));
        // Without WEB_MESSAGE_LISTENER the page has no way to start downloads or Google sign-in;
        // shares still travel through the message port.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, "UJOYNative", Collections.singleton(WebPolicy.ORIGIN),
                (view, message, origin, mainFrame, reply) -> {
                    // Bad JSON or an exception in a helper is swallowed, so such a message gets no
                    // reply and the activity keeps running.
                    try {
                        JSONObject json = new JSONObject(message.getData());
                        String type = json.optString("type");
                        if (type.startsWith("download.")) downloads.message(json, reply);
                        else if ("google.start".equals(type)) googleAuth.start(json.optString("returnTo"));
                    } catch (Exception ignored) { }
                });
        }
        setContentView(webView);
        webView.loadUrl(WebPolicy.HOME);
        // The launching intent may itself be a sign-in callback, so it is handled once the page
        // has started loading.
        googleAuth.handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest callback.
        setIntent(intent);
        googleAuth.handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // downloads sees each result first and returns true when the request code is its own; only
        // otherwise are the shares told, and they get no data intent.
        if (!downloads.activityResult(requestCode, resultCode, data)) shares.activityResult(requestCode, resultCode);
    }

    /**
     * @return true when the WebView may load the link itself. An external link goes to another
     *     app; anything else is refused.
     */
    private boolean open(String url) {
        // Official links load in place; an external one is sent to ACTION_VIEW and a missing
        // handler is ignored, and both external and other links return false.
        if (WebPolicy.official(url)) return true;
        if (WebPolicy.external(url)) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (ActivityNotFoundException ignored) { }
        }
        return false;
    }

    /**
     * The null callback discards whatever the dispatch evaluates to.
     */
    private void dispatch(String event) { webView.evaluateJavascript("window.dispatchEvent(" + event + ");", null); }

    private String asset(String name) {
        try (InputStream in = getAssets().open(name)) {
            // Reads the whole asset in 4096-byte steps and decodes it as UTF-8; any failure
            // becomes an IllegalStateException.
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    @Override
    protected void onDestroy() {
        // The port closes first, so the shares closed after it post no reply to the page.
        sharePort.close(); shares.close(); downloads.close(); googleAuth.close();
        webView.destroy();
        super.onDestroy();
    }
}
