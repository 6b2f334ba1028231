/*
 * Checks how MainActivity launches and which links it allows. Launch must show the home page with
 * JavaScript and DOM storage on, and use the app's status-bar colour and label. Official links
 * must load in place, external ones must start another app, and all others must be refused.
 */
package sg.com.sylavik.sglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsTheHomePageInTheAppsColours() {
        App app = new App();
        assertEquals(WebPolicy.HOME, shadowOf(app.view).getLastLoadedUrl());
        assertTrue(app.view.getSettings().getJavaScriptEnabled());
        assertTrue(app.view.getSettings().getDomStorageEnabled());
        assertEquals(app.activity.getColor(R.color.status_bar), app.activity.getWindow().getStatusBarColor());
        assertEquals(app.activity.getString(R.string.app_name),
            app.activity.getPackageManager().getApplicationLabel(app.activity.getApplicationInfo()).toString());
    }

    @Test
    public void officialLinksStayExternalOnesOpenElsewhereOthersAreRefused() {
        App app = new App();
        // false means the WebView loads the link itself, and no activity starts.
        assertFalse(app.follow("https://app.portal.example/merchant"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // A tel link is external: it is overridden and handed to an ACTION_VIEW intent.
        assertTrue(app.follow("tel:+6561234567"));
        Intent call = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+6561234567", call.getDataString());

        // javascript and plain http, even on the official host, are neither official nor external,
        // so they are refused and start nothing.
        assertTrue(app.follow("javascript:alert(1)"));
        assertTrue(app.follow("http://app.portal.example/"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
