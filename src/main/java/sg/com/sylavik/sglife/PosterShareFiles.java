/*
 * Maps an accepted share URL to a poster download address, fetches the bytes under size, type and
 * time limits, checks they form a readable 1080x1440 PNG, and writes them to a poster-shares cache
 * folder exposed through FileProvider. prepare runs these steps in order and polls the caller's
 * Cancelled check between them, deleting the file it wrote if a later step fails. Older files are
 * pruned on each prepare, and deletion only touches files whose name and folder match those
 * prepare creates.
 */
package sg.com.sylavik.sglife;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

/** Downloads the share poster PNG and exposes it through this app's FileProvider. */
final class PosterShareFiles {
    /**
     * Polled between blocking steps; a true value ends the work with InterruptedException.
     */
    interface Cancelled { boolean get(); }
    /** Fetches the poster bytes; the default implementation uses HttpURLConnection. */
    interface Fetcher { byte[] fetch(String address, Cancelled cancelled) throws Exception; }

    /**
     * 8 MiB limit applied to the declared length, the streamed body and validPng.
     */
    static final int MAX_BYTES = 8_388_608;
    private final Context context;
    private final Fetcher fetcher;

    PosterShareFiles(Context context) {
        this(context, PosterShareFiles::download);
    }

    PosterShareFiles(Context context, Fetcher fetcher) {
        // The application context is kept, so holding this object does not retain an activity.
        this.context = context.getApplicationContext();
        this.fetcher = fetcher;
    }

    /**
     * A written poster: delete uses file, the share intent uses uri.
     */
    static final class Prepared {
        final File file;
        final Uri uri;

        Prepared(File file, Uri uri) {
            this.file = file;
            this.uri = uri;
        }
    }

    /** Maps an accepted share URL and kind to the poster image address, or null. */
    static String address(String sourceUrl, String kind) {
        // ad needs /ads/<id>, while collected and manual need /collected/<id>. E.g.
        // /collected/manual-42 with kind manual gives id manual-42, but the same path with kind
        // collected is rejected because collected ids must not start with manual-. Parse errors,
        // including a null raw path, return null.
        try {
            if (!WebPolicy.shareUrl(sourceUrl)
                    || !Arrays.asList("ad", "collected", "manual").contains(kind)) return null;
            String path = new URI(sourceUrl).getRawPath();
            String prefix = "ad".equals(kind) ? "/ads/" : "/collected/";
            if (!path.startsWith(prefix)) return null;
            String id = path.substring(prefix.length());
            if (!id.matches("[A-Za-z0-9_-]{1,100}")
                    || ("manual".equals(kind) && !id.startsWith("manual-"))
                    || ("collected".equals(kind) && id.startsWith("manual-"))) return null;
            // The id allows only letters, digits, underscore and hyphen, so it is appended without
            // encoding and cannot add path segments or query parameters.
            return "https://posters.example/api/share-image/" + id
                    + "?kind=" + kind + "&variant=poster";
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Requires the PNG signature, 1080x1440 bounds and a decodable bitmap. */
    static boolean validPng(byte[] bytes) {
        // At least 32 bytes are required before the loop reads the first eight.
        if (bytes == null || bytes.length < 32 || bytes.length > MAX_BYTES) return false;
        byte[] signature = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
        for (int i = 0; i < signature.length; i++) if (bytes[i] != signature[i]) return false;
        // A bounds-only decode reads just the header, so wrong dimensions or type are rejected
        // before a full bitmap is allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth != 1080 || bounds.outHeight != 1440
                || !"image/png".equals(bounds.outMimeType)) return false;
        // The full decode proves the pixel data is readable; the bitmap is recycled at once
        // because only the check is needed.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) return false;
        bitmap.recycle();
        return true;
    }

    /**
     * Cancellation is checked after the fetch and again after writing, since either step can
     * finish normally after the caller has moved on.
     */
    Prepared prepare(String sourceUrl, String kind, Cancelled cancelled) throws Exception {
        String source = address(sourceUrl, kind);
        if (source == null) throw new IllegalArgumentException("invalid_request");
        byte[] bytes = fetcher.fetch(source, cancelled);
        if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        if (!validPng(bytes)) throw new IllegalArgumentException("invalid_image");

        File directory = directory();
        // Pruning runs before each new file is added, keeping the folder bounded.
        prune(directory, System.currentTimeMillis());
        // The random UUID name matches the pattern own requires, so prune and delete recognise the
        // file later.
        File target = new File(directory, "nova-poster-" + UUID.randomUUID() + ".png");
        try {
            try (FileOutputStream stream = new FileOutputStream(target)) {
                stream.write(bytes);
            }
            if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            return new Prepared(target, FileProvider.getUriForFile(
                    context, context.getPackageName() + ".poster-files", target));
        } catch (Throwable error) {
            // A cancelled or failed attempt never reveals partial content to another app.
            delete(target);
            // Rethrown unchanged once the partial file is gone, so callers still see the original
            // failure type.
            throw error;
        }
    }

    private static byte[] download(String address, Cancelled cancelled) throws Exception {
        return download(address, cancelled, link -> (HttpURLConnection) new URL(link).openConnection());
    }

    interface Connections {
        HttpURLConnection open(String address) throws Exception;
    }

    /**
     * Applies a 30-second overall deadline on top of the connect and read timeouts; Connections
     * lets the connection source be substituted. Redirects are not followed, so only a direct 200
     * succeeds.
     */
    static byte[] download(String address, Cancelled cancelled, Connections connections)
            throws Exception {
        if (cancelled.get()) throw new InterruptedException();
        long deadline = System.nanoTime() + 30_000_000_000L;
        HttpURLConnection connection = connections.open(address);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(12_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            // Identity encoding, with the check after the response, means the size limits and PNG
            // check apply to the bytes exactly as sent.
            connection.setRequestProperty("Accept", "image/png");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "NovaNativePoster/1.3.0");
            // Credentials headers are sent empty.
            connection.setRequestProperty("Cookie", "");
            connection.setRequestProperty("Authorization", "");
            if (connection.getResponseCode() != 200 || cancelled.get()) throw new IOException("download_failed");
            String type = connection.getContentType();
            String encoding = connection.getContentEncoding();
            // Parameters after a semicolon are ignored, so image/png; charset=x passes; a missing
            // Content-Encoding is accepted.
            if (type == null || !"image/png".equalsIgnoreCase(type.split(";", 2)[0].trim())
                    || (encoding != null && !"identity".equalsIgnoreCase(encoding))) {
                throw new IOException("download_failed");
            }
            String declaredLength = connection.getHeaderField("Content-Length");
            if (declaredLength != null) {
                // A non-numeric Content-Length throws NumberFormatException, which reaches
                // prepare's caller like any other download failure.
                long length = Long.parseLong(declaredLength);
                if (length < 1 || length > MAX_BYTES) throw new IOException("download_failed");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16_384];
                while (true) {
                    // Each read gets the smaller of 12 s and the time left; e.g. with 4.5 s left
                    // the read timeout becomes 4500 ms.
                    long remaining = (deadline - System.nanoTime()) / 1_000_000L;
                    if (remaining < 1) throw new IOException("download_failed");
                    connection.setReadTimeout((int) Math.min(12_000, remaining));
                    int count = input.read(buffer);
                    if (count == -1) break;
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // Checked again after the read, because a read can block for up to its
                    // timeout.
                    if (System.nanoTime() >= deadline) throw new IOException("download_failed");
                    // Reject before the buffer grows past MAX_BYTES.
                    if (output.size() > MAX_BYTES - count) throw new IOException("download_failed");
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            // Runs on every path, including cancellation and size rejection.
            connection.disconnect();
        }
    }

    /**
     * Canonical paths make the parent check fail when poster-shares resolves outside the cache
     * directory, e.g. through a symbolic link.
     */
    private File directory() throws Exception {
        File parent = context.getCacheDir().getCanonicalFile();
        File directory = new File(parent, "poster-shares").getCanonicalFile();
        if (!parent.equals(directory.getParentFile())
                || (!directory.isDirectory() && !directory.mkdirs())) throw new IOException("download_failed");
        return directory;
    }

    /**
     * A file counts as owned only if it is a regular file with the UUID name pattern sitting
     * directly in the canonical directory; any error counts as not owned.
     */
    private static boolean own(File file, File directory) {
        try {
            return file.isFile()
                    && file.getName().matches("nova-poster-[a-f0-9-]{36}\\.png")
                    && file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile());
        } catch (Exception ignored) {
            return false;
        }
    }

    private void prune(File directory, long now) {
        File[] files = directory.listFiles(file -> own(file, directory));
        if (files == null) return;
        // Sorted newest first, so indexes 0 to 10 are the eleven newest; the rest, and any older
        // than 24 hours, are deleted. E.g. 13 fresh files lose the two oldest.
        Arrays.sort(files, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
        for (int i = 0; i < files.length; i++) {
            if (i >= 11 || now - files[i].lastModified() > 86_400_000L) delete(files[i]);
        }
    }

    /**
     * Accepts null, since a request can fail before any file exists.
     */
    void delete(Prepared prepared) {
        if (prepared != null) delete(prepared.file);
    }

    private void delete(File file) {
        try {
            // The path is rebuilt here instead of through directory(), so deleting never creates
            // the folder.
            File directory = new File(context.getCacheDir().getCanonicalFile(), "poster-shares");
            if (own(file, directory.getCanonicalFile())) file.delete();
        } catch (Exception ignored) {
        }
    }
}
