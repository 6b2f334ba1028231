/*
 * Robolectric tests for the two ways a file reaches the user. One is a link the WebView hands to
 * its download listener, fetched from a local SiteServer that serves a temporary folder. The other
 * is a file the page sends through the UJOYNative listener as begin, numbered Base64 chunks and
 * end. Either way the app opens a create-document picker, which save answers with a registered
 * output stream before waiting for the saved toast. The checks cover off-site links, missing
 * files, chunk order, size and id limits, and only one transfer at a time.
 */
package sg.com.sylavik.sglife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sg.com.sylavik.sglife.stubs.ShadowWebViewCompat;
import sg.com.sylavik.sglife.stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private Path files;
    private SiteServer server;
    private App app;

    @Before
    public void start() throws Exception {
        // Each test gets its own folder, so files written in one test are never served in another.
        files = Files.createTempDirectory("site");
        server = new SiteServer(files);
        app = new App();
    }

    @After
    public void stop() { server.close(); }

    @Test
    public void linkedFilesAreSavedIntoThePickedDocument() throws Exception {
        // The bytes start with the PDF signature and go on with non-text values, so any change on
        // the way shows in the byte comparison.
        byte[] pdf = {'%', 'P', 'D', 'F', 1, 2, 3};
        byte[] text = "opening hours".getBytes(StandardCharsets.UTF_8);
        Files.write(files.resolve("menu.pdf"), pdf);
        Files.write(files.resolve("hours.txt"), text);
        download("https://app.portal.example/download/menu.pdf");
        // The picker must carry the file's name and a type matching the file, not the octet-stream
        // type the listener was given.
        assertArrayEquals(pdf, save(pick("menu.pdf", "application/pdf")));
        download("https://app.portal.example/download/hours.txt");
        assertArrayEquals(text, save(pick("hours.txt", "text/plain")));
    }

    @Test
    public void linksOffTheSiteAndMissingFilesAreNotSaved() throws Exception {
        download("https://elsewhere.example/menu.pdf");
        // An off-site link is refused at once with a toast; the missing file fails only after the
        // fetch, hence the wait.
        assertEquals("仅支持保存本站文件。", ShadowToast.getTextOfLatestToast());
        download("https://app.portal.example/download/missing.pdf");
        App.idleUntil(() -> "文件下载失败，请确认已登录并重试。".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure may open the picker.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void aFileThePageHandsOverInChunksIsSaved() throws Exception {
        byte[] bytes = "first half|second half".getBytes(StandardCharsets.UTF_8);
        // The declared size is the byte length, 22 here, and the two chunks of 11 bytes each must
        // add up to it exactly.
        assertTrue(send(begin("t1", bytes.length)).getBoolean("ok"));
        assertTrue(send(chunk("t1", 0, new String(bytes, 0, 11, StandardCharsets.UTF_8))).getBoolean("ok"));
        assertTrue(send(chunk("t1", 1, new String(bytes, 11, bytes.length - 11, StandardCharsets.UTF_8))).getBoolean("ok"));
        // The end reply echoes the requestId of its own message, r9, not the one sent with begin.
        JSONObject end = send(new JSONObject().put("type", "download.end").put("requestId", "r9").put("id", "t1"));
        assertEquals("r9", end.getString("requestId"));
        assertTrue(end.getBoolean("ok"));
        assertArrayEquals(bytes, save(pick("notes.txt", "text/plain")));
    }

    @Test
    public void aChunkOutOfOrderDropsTheTransfer() throws Exception {
        send(begin("t1", 4));
        // Index 1 before index 0 drops the transfer, so even the correct chunk 0 afterwards finds
        // nothing to join.
        assertFalse(send(chunk("t1", 1, "ab")).getBoolean("ok"));
        assertFalse(send(chunk("t1", 0, "ab")).getBoolean("ok"));
    }

    @Test
    public void pageTransfersAreChecked() throws Exception {
        // One byte over WebPolicy.MAX_DOWNLOAD is refused, as are an id and a request id
        // containing a space.
        assertFalse(send(begin("t1", WebPolicy.MAX_DOWNLOAD + 1)).getBoolean("ok"));
        assertFalse(send(begin("bad id", 4)).getBoolean("ok"));
        assertFalse(send(begin("t1", 4).put("requestId", "bad id")).getBoolean("ok"));

        send(begin("t1", 4));
        assertFalse("a second transfer waits for the first", send(begin("t2", 4)).getBoolean("ok"));
        // Each check below starts from a new begin because a refused chunk drops the transfer; a
        // size of 400000 leaves room, so only the chunk's length is at fault.
        send(begin("t1", 400_000));
        // Decoded, this chunk is three bytes over WebPolicy.CHUNK_BYTES.
        String tooLong = Base64.encodeToString(new byte[WebPolicy.CHUNK_BYTES + 3], Base64.NO_WRAP);
        assertFalse(send(chunk("t1", 0, "").put("data", tooLong)).getBoolean("ok"));
        send(begin("t1", 4));
        assertFalse(send(chunk("t1", 0, "").put("data", "not*base64")).getBoolean("ok"));
        send(begin("t1", 4));
        // abcde is 5 bytes against a declared 4.
        assertFalse("more than declared", send(chunk("t1", 0, "abcde")).getBoolean("ok"));
        send(begin("t1", 4));
        send(chunk("t1", 0, "abc"));
        // abc delivers 3 of the declared 4 bytes, so end is refused.
        assertFalse("less than declared", send(new JSONObject().put("type", "download.end").put("requestId", "r").put("id", "t1")).getBoolean("ok"));
    }

    private void download(String url) {
        // Plays the engine starting a download, with no content disposition given.
        shadowOf(app.view).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", null, "application/octet-stream", 0);
    }

    private ShadowActivity.IntentForResult pick(String name, String type) throws Exception {
        // The picker can appear only after asynchronous work, so the looper is pumped until it
        // does.
        App.idleUntil(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(name, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(type, picker.intent.getType());
        return picker;
    }

    /** Answers the picker with a new document and returns what the app wrote into it. */
    private byte[] save(ShadowActivity.IntentForResult picker) throws Exception {
        // A URI built from nanoTime keeps the documents of repeated saves apart.
        Uri document = Uri.parse("content://documents/" + System.nanoTime());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.activity.getContentResolver()).registerOutputStream(document, written);
        // Resetting first means the wait below sees this save's toast, not an earlier one.
        ShadowToast.reset();
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        App.idleUntil(() -> "文件已保存。".equals(ShadowToast.getTextOfLatestToast()));
        return written.toByteArray();
    }

    private static JSONObject begin(String id, long size) throws Exception {
        return new JSONObject().put("type", "download.begin").put("requestId", "r1").put("id", id)
            .put("size", size).put("name", "notes.txt").put("mime", "text/plain; charset=utf-8");
    }

    private static JSONObject chunk(String id, int index, String text) throws Exception {
        return new JSONObject().put("type", "download.chunk").put("requestId", "r2").put("id", id).put("index", index)
            .put("data", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private static JSONObject send(JSONObject message) throws Exception {
        // ShadowWebViewCompat.post delivers to the listener registered as UJOYNative and returns
        // its replies; the first is the answer to this message.
        return new JSONObject(ShadowWebViewCompat.post("UJOYNative", WebPolicy.ORIGIN, message.toString()).get(0));
    }
}
