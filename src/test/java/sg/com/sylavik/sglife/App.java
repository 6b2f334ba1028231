/*
 * Test harness that starts MainActivity under Robolectric and stands in for the WebView engine by
 * calling its WebViewClient directly. The constructor runs the activity through setup and takes
 * the WebView from the content view. pageLoaded and follow replay engine callbacks. The static
 * helpers clear FileProvider's cached roots and pump the main looper until a condition holds.
 */
package sg.com.sylavik.sglife;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity as the launcher starts it; the test plays the WebView's engine around it. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView view;

    App(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // onCreate passes the WebView to setContentView, so it is the only child of the content
        // frame.
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The default start is a plain launcher intent, which carries no sign-in callback for
     * handleIntent.
     */
    App() { this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    WebViewClient client() { return shadowOf(view).getWebViewClient(); }

    /** Starts and finishes the page that the WebView last loaded, as the engine would. */
    void pageLoaded() {
        String url = shadowOf(view).getLastLoadedUrl();
        // Start comes before finish as in the engine, so helpers reset their state before the
        // share port is attached again.
        client().onPageStarted(view, url, null);
        client().onPageFinished(view, url);
    }

    /** Asks the WebViewClient about a link the page follows. @return true when it is refused. */
    boolean follow(String url) {
        // MainActivity reads only getUrl; the other answers describe an ordinary main-frame GET
        // with a gesture.
        return client().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** Robolectric gives each test a new cache folder, while FileProvider keeps the first one it saw. */
    static void forgetFileProviderRoots() {
        // Clearing the cache makes FileProvider build its roots again from the current test's
        // cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Runs the main looper until {@code done} holds, for at most 10 seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass runs all queued main-looper work and checks the condition. It fails once 10
        // seconds of wall time have passed, and otherwise sleeps 10 ms so work off the main thread
        // can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
