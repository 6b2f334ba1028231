/*
 * Tests sharing through the message port that MainActivity attaches after each page load. pagePort
 * replays a load, answers the injected script's evaluation with true and keeps the page end of the
 * newest port pair. send posts requests on that port and reply reads the latest answer. touch
 * dispatches a real touch to open the five-second activation window. The tests cover text shares
 * to the system sheet and to a named app, posters fetched from a local SiteServer with a read
 * grant, page starts and destroy, request checks, and the fallback when the named app is missing.
 */
package sg.com.sylavik.sglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import sg.com.sylavik.sglife.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SharesTest {
    /**
     * An ad post on the official origin, which both text and poster shares accept.
     */
    private static final String POST = "https://app.portal.example/ads/noodles_1";
    private SiteServer server;
    private App app;
    private RoboWebMessagePort page;

    @Before
    public void start() throws Exception {
        server = new SiteServer(Files.createTempDirectory("site"));
        // Cleared before App starts, so FileProvider roots point at this test's cache.
        App.forgetFileProviderRoots();
        app = new App();
        page = pagePort();
    }

    @After
    public void stop() { server.close(); }

    @Test
    public void aPostIsSharedAsTextThroughTheShareSheet() throws Exception {
        touch();
        send(text("system"));
        // A text share starts the chooser at once, with no looper work.
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must equal WebPolicy.shareText built from the request's title, text and
        // url.
        assertEquals(WebPolicy.shareText("Noodles", "Best in town", POST), share.getStringExtra(Intent.EXTRA_TEXT));
        // The page gets its reply only once the result comes back: shared, for RESULT_OK.
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("shared", reply().getString("status"));

        send(text("wechat"));
        Intent wechat = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, wechat.getAction());
        // The wechat target starts ACTION_SEND aimed straight at the app's package instead of the
        // chooser.
        assertEquals("com.tencent.mm", wechat.getPackage());
        // That share is still pending, so a second request is answered busy.
        send(text("system").put("requestId", "second"));
        assertEquals("busy", reply().getString("reason"));
    }

    @Test
    public void sharingNeedsATouchInTheLastFiveSeconds() throws Exception {
        // No touch has happened yet, so the first request is refused.
        send(text("system"));
        assertEquals("no_user_activation", reply().getString("reason"));
        touch();
        // Six seconds after a touch is past the five-second window, so the request is refused
        // again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        send(text("system"));
        assertEquals("no_user_activation", reply().getString("reason"));
    }

    @Test
    public void aPosterIsFetchedAndHandedOutWithAReadGrant() throws Exception {
        touch();
        send(poster("ad"));
        // A poster share fetches the image first, so the chooser appears only after the looper
        // runs.
        App.idleUntil(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        // The chooser carries the read grant, and its stream is a content URI from the
        // poster-files provider naming a file in the poster-shares cache folder.
        assertTrue((chooser.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("sg.com.sylavik.sglife.poster-files", stream.getAuthority());
        File file = new File(new File(app.activity.getCacheDir(), "poster-shares"), stream.getLastPathSegment());
        assertTrue(PosterShareFiles.validPng(Files.readAllBytes(file.toPath())));
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("shared", reply().getString("status"));

        // collected is not a kind that maps to an address for an ad post, so the request is
        // invalid.
        send(poster("collected"));
        assertEquals("invalid_request", reply().getString("reason"));
    }

    @Test
    public void aPageStartAnswersThePendingShareAndLeavingAnswersNothing() throws Exception {
        touch();
        send(text("system"));
        // Starting a new page answers the pending share with the reason navigation.
        app.pageLoaded();
        assertEquals("navigation", reply().getString("reason"));

        // The page load replaced the port, so the new page end is taken.
        page = pagePort();
        touch();
        send(text("system"));
        int answered = page.getReceivedMessages().size();
        // Destroying with a share pending sends nothing more, because the port closes before the
        // shares.
        app.controller.destroy();
        assertEquals(answered, page.getReceivedMessages().size());
    }

    @Test
    public void requestsAreChecked() throws Exception {
        touch();
        // An unknown field, a non-string title, an unknown target and a url that is not a post are
        // each answered invalid_request.
        send(text("system").put("extra", 1));
        assertEquals("invalid_request", reply().getString("reason"));
        send(text("system").put("title", 7));
        assertEquals("invalid_request", reply().getString("reason"));
        send(text("telegram"));
        assertEquals("invalid_request", reply().getString("reason"));
        send(text("system").put("url", "https://app.portal.example/merchant/x"));
        assertEquals("invalid_request", reply().getString("reason"));
        int answered = page.getReceivedMessages().size();
        // A request id with a space gets no answer at all.
        send(text("system").put("requestId", "bad id"));
        assertEquals("no reply without a request id", answered, page.getReceivedMessages().size());
    }

    @Test
    public void weChatMissingFallsBackToTheShareSheet() throws Exception {
        // With checkActivities on, startActivity throws when nothing resolves the intent, so the
        // missing app is noticed.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        // A share sheet that answers ACTION_CHOOSER is registered, so only the named app is
        // missing.
        ComponentName sheet = new ComponentName("android", "android.ShareSheet");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(sheet);
        IntentFilter chooses = new IntentFilter(Intent.ACTION_CHOOSER);
        chooses.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(sheet, chooses);
        touch();
        send(text("wechat"));
        ShadowActivity.IntentForResult chooser = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The fallback reply reports the route it took, system, and cancelled for RESULT_CANCELED.
        shadowOf(app.activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        JSONObject reply = reply();
        assertEquals("cancelled", reply.getString("status"));
        assertEquals("system", reply.getString("route"));

        // With the sheet gone as well, nothing can take the share.
        shadowOf(app.activity.getPackageManager()).removeActivity(sheet);
        send(text("wechat"));
        assertEquals("no_share_target", reply().getString("reason"));
    }

    /** Finishes the page load, answers the injected scripts as the page does and returns its port. */
    private RoboWebMessagePort pagePort() {
        app.pageLoaded();
        // Answering the injected script's evaluation with true lets attach create the port pair;
        // the second port of the newest pair is the page's end.
        shadowOf(app.view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        List<RoboWebMessagePort[]> ports = shadowOf(app.view).getCreatedPorts();
        return ports.get(ports.size() - 1)[1];
    }

    private void touch() {
        long now = SystemClock.uptimeMillis();
        // A real touch through dispatchTouchEvent reaches the OnTouchListener and opens the
        // five-second window.
        app.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private void send(JSONObject request) { page.postMessage(new WebMessage(request.toString())); }

    private JSONObject reply() throws Exception {
        List<String> replies = page.getReceivedMessages();
        // The latest message is taken as the reply to the last request.
        assertNotEquals("no reply", 0, replies.size());
        return new JSONObject(replies.get(replies.size() - 1));
    }

    private static JSONObject text(String target) throws Exception {
        return new JSONObject().put("type", "share.send").put("requestId", "r1").put("target", target)
            .put("title", "Noodles").put("text", "Best in town").put("url", POST);
    }

    private static JSONObject poster(String kind) throws Exception {
        return new JSONObject().put("type", "share.image").put("requestId", "p1").put("target", "system")
            .put("url", POST).put("kind", kind);
    }
}
