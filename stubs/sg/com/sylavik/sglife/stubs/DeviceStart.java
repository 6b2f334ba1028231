/*
 * The device start: under Robolectric, starts the server stand-in (SiteServer) and launches
 * MainActivity with the launcher's intent, then prints what the WebView loaded and the app's
 * label. The README's start command runs it.
 */
package sg.com.sylavik.sglife.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sg.com.sylavik.sglife.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceStart {
    @Test
    public void start() throws Exception {
        try (SiteServer server = new SiteServer(Files.createTempDirectory("site"))) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            WebView view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("sglife loaded: " + shadowOf(view).getLastLoadedUrl());
            System.out.println("sglife label: " + activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()));
        }
    }
}
