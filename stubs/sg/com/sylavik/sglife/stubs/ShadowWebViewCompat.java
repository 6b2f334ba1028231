/*
 * Stand-in for the WebView provider's web-message-listener support, which androidx.webkit asks
 * the WebView APK for and Robolectric's WebView lacks: a Robolectric shadow of WebViewCompat (and,
 * nested, of WebViewFeature) that reports the feature, keeps each listener the app registers and
 * lets the page's part post a message to it. Listed in src/test/resources/robolectric.properties.
 */
package sg.com.sylavik.sglife.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final class Registered {
        final WebView view; final Set<String> origins; final WebViewCompat.WebMessageListener listener;
        Registered(WebView view, Set<String> origins, WebViewCompat.WebMessageListener listener) { this.view = view; this.origins = origins; this.listener = listener; }
    }

    private static final Map<String, Registered> listeners = new HashMap<>();

    @Implementation
    protected static void addWebMessageListener(WebView view, String objectName, Set<String> originRules, WebViewCompat.WebMessageListener listener) {
        // Only stores the listener; the library checks the origin rules and rejects malformed
        // ones, while here any set is taken and a second call with the same name replaces the
        // first.
        listeners.put(objectName, new Registered(view, originRules, listener));
    }

    /**
     * Posts {@code message} as the page's script on {@code origin} would through
     * window.{@code objectName}.postMessage, and returns what the app answered on the reply proxy.
     * A page whose origin no rule allows has no such object: nothing is delivered.
     */
    public static List<String> post(String objectName, String origin, String message) {
        List<String> replies = new ArrayList<>();
        Registered registered = listeners.get(objectName);
        if (registered == null || !(registered.origins.contains(origin) || registered.origins.contains("*"))) return replies;
        registered.listener.onPostMessage(registered.view, new WebMessageCompat(message), Uri.parse(origin), true, new JavaScriptReplyProxy() {
            @Override public void postMessage(String reply) { replies.add(reply); }
            @Override public void postMessage(byte[] reply) { replies.add(new String(reply, StandardCharsets.UTF_8)); }
        });
        return replies;
    }

    @Resetter
    public static void reset() { listeners.clear(); }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) { return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature); }
    }
}
