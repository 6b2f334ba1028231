/*
 * Unit tests for the poster-share file helpers and request codes. They check how a post URL and
 * kind map to a poster address, that validPng accepts only a PNG of 1080 by 1440, which responses
 * download rejects, how prepare prunes the poster-shares cache, and how ShareRequestCodes issues
 * and consumes codes.
 */
package sg.com.sylavik.sglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosterShareFilesTest {
    @Test
    public void postsMapToPosterAddressesByKind() {
        // An ad post maps by its last path segment with kind ad; a manual item must sit under
        // collected with a manual- prefix, and every other pairing gives null.
        assertEquals("https://posters.example/api/share-image/a_1?kind=ad&variant=poster",
            PosterShareFiles.address("https://app.portal.example/ads/a_1", "ad"));
        assertEquals("https://posters.example/api/share-image/manual-7?kind=manual&variant=poster",
            PosterShareFiles.address("https://app.portal.example/collected/manual-7", "manual"));
        assertNull(PosterShareFiles.address("https://app.portal.example/collected/manual-7", "collected"));
        assertNull(PosterShareFiles.address("https://app.portal.example/collected/c1", "manual"));
        assertNull(PosterShareFiles.address("https://app.portal.example/ads/a_1", "collected"));
        assertNull(PosterShareFiles.address("https://app.portal.example/ads/a_1", "video"));
    }

    @Test
    public void onlyA1080By1440PngIsValid() {
        assertTrue(PosterShareFiles.validPng(png(1080, 1440)));
        assertFalse(PosterShareFiles.validPng(png(1080, 1080)));
        byte[] broken = png(1080, 1440);
        // Changing the second byte spoils the PNG signature, so the file fails even at the right
        // size.
        broken[1] = 'X';
        assertFalse(PosterShareFiles.validPng(broken));
    }

    @Test
    public void downloadsAreLimitedByStatusTypeEncodingAndLength() throws Exception {
        // A 200 image/png with a charset parameter and a matching Content-Length of 3 is accepted.
        // A non-200 status, another type, any content encoding, or a declared length or body over
        // MAX_BYTES each raise IOException.
        assertEquals(3, fetch(200, "image/png; charset=x", null, "3", new byte[3]).length);
        assertThrows(IOException.class, () -> fetch(404, "image/png", null, null, new byte[3]));
        assertThrows(IOException.class, () -> fetch(200, "text/html", null, null, new byte[3]));
        assertThrows(IOException.class, () -> fetch(200, "image/png", "gzip", null, new byte[3]));
        assertThrows(IOException.class, () -> fetch(200, "image/png", null, String.valueOf(PosterShareFiles.MAX_BYTES + 1), new byte[3]));
        assertThrows(IOException.class, () -> fetch(200, "image/png", null, null, new byte[PosterShareFiles.MAX_BYTES + 1]));
    }

    @Test
    public void preparingPrunesToTheElevenNewestOfTheDay() throws Exception {
        App.forgetFileProviderRoots();
        Application context = RuntimeEnvironment.getApplication();
        // This is the folder the share intents point into, so the pruning is checked on the real
        // poster location.
        File directory = new File(context.getCacheDir(), "poster-shares");
        directory.mkdirs();
        long now = System.currentTimeMillis();
        // old is 90000000 ms, or 25 hours, back and so past a day; the twelve others are 1 to 12
        // minutes old.
        File old = poster(directory, now - 90_000_000L);
        File oldest = null;
        // The file with i equal to 11 is 12 minutes old, the oldest of the day's twelve.
        for (int i = 0; i < 12; i++) { File file = poster(directory, now - 60_000L * (i + 1)); if (i == 11) oldest = file; }
        byte[] png = png(1080, 1440);
        // The fetcher returns the valid PNG at once and the cancel check never fires, so prepare
        // writes one new poster.
        new PosterShareFiles(context, (address, cancelled) -> png).prepare("https://app.portal.example/ads/a_1", "ad", () -> false);
        assertFalse(old.exists());
        assertFalse(oldest.exists());
        // Eleven of the day's files survive and the new poster makes twelve.
        assertEquals(12, directory.list().length);
    }

    @Test
    public void requestCodesRotateAndAreConsumedOnce() {
        ShareRequestCodes codes = new ShareRequestCodes();
        // Codes start at 4000, and a consumed code cannot be consumed again.
        assertEquals(4000, codes.issue());
        assertTrue(codes.consume(4000));
        assertFalse(codes.consume(4000));
        // After 4001 through 65000 are issued, the next issue wraps to 4000, which is free again
        // once consumed; with every code then outstanding, issue throws.
        for (int code = 4001; code <= 65_000; code++) codes.issue();
        assertEquals("wraps to the first free code", 4000, codes.issue());
        assertThrows(IllegalStateException.class, codes::issue);
    }

    private static File poster(File directory, long modified) throws IOException {
        File file = new File(directory, "nova-poster-" + UUID.randomUUID() + ".png");
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static byte[] fetch(int status, String type, String encoding, String length, byte[] body) throws Exception {
        // The connection stub answers only status, type, encoding, Content-Length and body, and
        // connect does nothing, so no network is used.
        return PosterShareFiles.download("https://posters.example/p", () -> false, address -> new HttpURLConnection(new URL(address)) {
            @Override public int getResponseCode() { return status; }
            @Override public String getContentType() { return type; }
            @Override public String getContentEncoding() { return encoding; }
            @Override public String getHeaderField(String name) { return "Content-Length".equals(name) ? length : null; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        });
    }
}
