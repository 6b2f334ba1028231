/*
 * Saves a file from the web page to a user-chosen document, either from base64 chunks the page
 * posts through a web message listener or from an HTTPS fetch run on a background thread. Both
 * paths first write the bytes to a temp file in the cache directory and then open the system
 * create-document picker for that file. `activityResult` then copies the file to the chosen
 * content URI. A chunked transfer needs the order begin, chunks indexed from 0, then end. The
 * `partial`, `readyFile` and `busy` state lets only one transfer run at a time.
 */
package sg.com.sylavik.sglife;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Saves files from the page to a location chosen through the system document picker. */
final class NativeDownloads {
    /**
     * Request code that `activityResult` matches to recognise the picker's result.
     */
    static final int SAVE_DOCUMENT = 3401;
    private static final long MAX_BYTES = WebPolicy.MAX_DOWNLOAD;
    private static final int CHUNK_BYTES = WebPolicy.CHUNK_BYTES;
    /**
     * Idle limit: `expire` fires if no chunk arrives within two minutes of `begin` or of the
     * previous chunk.
     */
    private static final long TIMEOUT_MS = 120_000;

    private final Activity activity;
    /**
     * Background tasks post their results here, so shared fields change on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so the HTTPS fetch and the copy to the destination run one at a time off
     * the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Acts only while a chunked transfer is open; once `end` moves the file to `readyFile`, a late
     * run does nothing.
     */
    private final Runnable expire = () -> {
        if (this.partial != null) {
            abortPartial();
            notice("文件传输超时，请重试。");
        }
    };

    private OutputStream partialOutput;
    private File partial;
    private File readyFile;
    private String transferId;
    private String filename;
    private String mime;
    private long expected;
    private long received;
    private int nextChunk;
    private boolean busy;
    /**
     * Volatile because worker-thread loops read it to stop after `close`.
     */
    private volatile boolean closed;

    NativeDownloads(Activity activity) {
        this.activity = activity;
        // Remove only our own stale transfers at startup.
        File[] old = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("ujoy-download-"));
        // The filter matches the prefix that `createTempFile` uses below.
        if (old != null) for (File item : old) item.delete();
    }

    void message(JSONObject event, JavaScriptReplyProxy reply) {
        // Without listener support it returns without sending any reply.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        String requestId = event.optString("requestId", "");
        try {
            if (!requestId.matches("[A-Za-z0-9_-]{1,80}")) throw new Exception("Invalid request");
            String type = event.optString("type");
            if ("download.begin".equals(type)) begin(event);
            else if ("download.chunk".equals(type)) chunk(event);
            else if ("download.end".equals(type)) end(event);
            else if ("download.cancel".equals(type)) abortPartial();
            else throw new Exception("Unsupported request");
            reply.postMessage(new JSONObject().put("requestId", requestId).put("ok", true).toString());
        } catch (Exception error) {
            // Any failure, including a bad request id, discards the open chunked transfer, so the
            // page must restart with `download.begin`.
            abortPartial();
            try { reply.postMessage(new JSONObject().put("requestId", requestId).put("ok", false).put("error", "文件保存失败，请重试。").toString()); }
            catch (Exception ignored) {}
        }
    }

    private void begin(JSONObject event) throws Exception {
        // Rejected while a fetch or copy runs, a chunked transfer is open, or a file awaits the
        // picker.
        if (busy || partial != null || readyFile != null) throw new Exception("Download in progress");
        String id = event.getString("id");
        long size = event.getLong("size");
        // Size must be 1 to `MAX_BYTES`; `end` later requires exactly this many bytes.
        if (!id.matches("[A-Za-z0-9_-]{1,80}") || size <= 0 || size > MAX_BYTES) throw new Exception("Invalid download");
        expected = size; received = 0; nextChunk = 0; transferId = id;
        filename = WebPolicy.filename(event.optString("name"), "UJOY-download");
        mime = WebPolicy.mime(event.optString("mime"));
        partial = File.createTempFile("ujoy-download-", ".part", activity.getCacheDir());
        partialOutput = new FileOutputStream(partial);
        handler.postDelayed(expire, TIMEOUT_MS);
    }

    private void chunk(JSONObject event) throws Exception {
        // Chunks must carry the id from `begin` and arrive in order 0, 1, 2…; a gap or repeat
        // fails and aborts.
        if (partialOutput == null || !event.getString("id").equals(transferId)
                || event.getInt("index") != nextChunk) throw new Exception("Invalid chunk");
        String base64 = event.getString("data");
        // Caps encoded length at four thirds of `CHUNK_BYTES`; for example, 3072 decoded bytes
        // need 4096 base64 characters.
        if (base64.isEmpty() || base64.length() > CHUNK_BYTES * 4 / 3
                || !base64.matches("[A-Za-z0-9+/]*={0,2}")) throw new Exception("Invalid chunk");
        byte[] data = Base64.decode(base64, Base64.NO_WRAP);
        // Rejecting overshoot keeps `received` at or below `expected`.
        if (data.length <= 0 || data.length > CHUNK_BYTES || received + data.length > expected) throw new Exception("Invalid chunk");
        partialOutput.write(data);
        received += data.length; nextChunk++;
        // Each accepted chunk restarts the idle timer.
        handler.removeCallbacks(expire);
        handler.postDelayed(expire, TIMEOUT_MS);
    }

    private void end(JSONObject event) throws Exception {
        if (partialOutput == null || !event.getString("id").equals(transferId) || received != expected)
            throw new Exception("Incomplete download");
        partialOutput.close(); partialOutput = null;
        // The file moves from `partial` to `readyFile`, so `expire` and `abortPartial` no longer
        // delete it.
        readyFile = partial; partial = null; transferId = null;
        handler.removeCallbacks(expire);
        chooseDestination();
    }

    void downloadHttps(String source, String disposition, String reportedMime, String userAgent) {
        // The first URL and every redirect target must pass `WebPolicy.official`.
        if (!WebPolicy.official(source)) { notice("仅支持保存本站文件。"); return; }
        if (busy || partial != null || readyFile != null) { notice("请先完成当前文件的保存。"); return; }
        // Set before the task is queued; the posted callback clears it, so other requests are
        // refused meanwhile.
        busy = true;
        // A preliminary name that serves as the fallback when the final response gives none
        // usable.
        filename = WebPolicy.filename(URLUtil.guessFileName(source, disposition, reportedMime), "UJOY-download");
        mime = WebPolicy.mime(reportedMime);
        notice("正在准备文件，请稍候…");
        io.execute(() -> {
            File temp = null;
            try {
                temp = File.createTempFile("ujoy-download-", ".part", activity.getCacheDir());
                String current = source;
                // Redirects are followed by hand, up to five; a sixth 3xx response throws.
                for (int redirects = 0; redirects <= 5; redirects++) {
                    if (closed || !WebPolicy.official(current)) throw new Exception("Invalid destination");
                    HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                    // Manual redirects let each hop be checked and sent with the cookies for its
                    // own URL.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
                    connection.setRequestProperty("User-Agent", userAgent);
                    // Cookies come from the WebView store, so the fetch carries the page's
                    // session.
                    String cookie = CookieManager.getInstance().getCookie(current);
                    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                    connection.setRequestProperty("Accept", "*/*");
                    int code = connection.getResponseCode();
                    if (code >= 300 && code <= 399) {
                        String next = WebPolicy.redirect(current, connection.getHeaderField("Location"));
                        connection.disconnect();
                        if (next == null || redirects == 5) throw new Exception("Redirect blocked");
                        current = next; continue;
                    }
                    // `getContentLength` is -1 when unknown, so only a declared oversize is
                    // rejected here; the read loop enforces the real limit.
                    if (code != 200 || connection.getContentLength() > MAX_BYTES
                            || "text/html".equals(WebPolicy.mime(connection.getContentType()))) {
                        connection.disconnect(); throw new Exception("File unavailable");
                    }
                    String resolvedMime = WebPolicy.mime(connection.getContentType());
                    String resolvedName = WebPolicy.filename(URLUtil.guessFileName(current,
                        connection.getHeaderField("Content-Disposition"), resolvedMime), filename);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[32 * 1024]; long total = 0; int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Counting the bytes actually read bounds the size whatever the server
                            // declared; `closed` stops a running fetch.
                            if (closed || (total += read) > MAX_BYTES) throw new Exception("File too large");
                            out.write(buffer, 0, read);
                        }
                        if (total == 0) throw new Exception("Empty file");
                    } finally { connection.disconnect(); }
                    // Clearing `temp` keeps the catch block from deleting the file the callback
                    // now owns.
                    File finished = temp; temp = null;
                    // If the component closed meanwhile, the file is deleted instead of offered.
                    handler.post(() -> { busy = false; if (closed) { finished.delete(); return; } readyFile = finished; filename = resolvedName; mime = resolvedMime; chooseDestination(); });
                    return;
                }
                throw new Exception("Too many redirects");
            } catch (Exception error) {
                if (temp != null) temp.delete();
                // `busy` is cleared on the main thread on failure as on success.
                handler.post(() -> { busy = false; if (!closed) notice("文件下载失败，请确认已登录并重试。"); });
            }
        });
    }

    private void chooseDestination() {
        if (readyFile == null || closed) return;
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime).putExtra(Intent.EXTRA_TITLE, filename);
            activity.startActivityForResult(intent, SAVE_DOCUMENT);
        } catch (Exception error) { clearReady(); notice("此设备无法打开文件保存窗口，请检查系统文件管理器。"); }
    }

    /**
     * Returns true for its own request code whatever the outcome, so the caller treats it as
     * handled.
     */
    boolean activityResult(int request, int result, Intent data) {
        if (request != SAVE_DOCUMENT) return false;
        // `readyFile` is cleared first, so a cancelled picker frees the state for the next
        // download.
        File source = readyFile; readyFile = null;
        Uri destination = data == null ? null : data.getData();
        if (source == null) return true;
        // Only a content URI is accepted; a cancel or other scheme deletes the temp file.
        if (result != Activity.RESULT_OK || destination == null || !"content".equals(destination.getScheme())) {
            source.delete(); return true;
        }
        busy = true;
        io.execute(() -> {
            boolean saved = false;
            try (InputStream in = new FileInputStream(source); OutputStream out = activity.getContentResolver().openOutputStream(destination, "w")) {
                if (out == null) throw new Exception("No destination");
                byte[] buffer = new byte[32 * 1024]; int read;
                // `closed` is checked between buffers so `close` halts the copy.
                while ((read = in.read(buffer)) != -1) { if (closed) throw new Exception("Cancelled"); out.write(buffer, 0, read); }
                out.flush(); saved = true;
            } catch (Exception error) {
                // Reported to the user as not saved below.
            } finally { source.delete(); }
            boolean outcome = saved;
            handler.post(() -> { busy = false; if (!closed) notice(outcome ? "文件已保存。" : "文件未能保存，请重试。"); });
        });
        return true;
    }

    /**
     * Navigation abandons only the chunked transfer; a waiting file and background work continue.
     */
    void navigationStarted() { abortPartial(); }

    private void abortPartial() {
        handler.removeCallbacks(expire);
        if (partialOutput != null) try { partialOutput.close(); } catch (Exception ignored) {}
        partialOutput = null;
        if (partial != null) partial.delete();
        // `expected` and `nextChunk` are left as they are; `begin` resets them.
        partial = null; transferId = null; received = 0;
    }

    private void clearReady() { if (readyFile != null) readyFile.delete(); readyFile = null; }
    private void notice(String text) { if (!closed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    void close() {
        // Running loops also check `closed`, and `notice` is silent from here on.
        closed = true; abortPartial(); clearReady(); io.shutdownNow();
    }
}
