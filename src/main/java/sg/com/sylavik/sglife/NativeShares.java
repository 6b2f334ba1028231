/*
 * Validates share messages from the page and runs at most one Android share at a time, answering
 * each through the request's Reply with a JSON status. Text shares launch a send intent or chooser
 * at once, using a request code from ShareRequestCodes. Image shares first fetch and store a
 * poster on one background thread, then launch the chooser on the UI thread. The pending field is
 * the shared state: activityResult, navigationStarted and failure paths clear it when they resolve
 * a request, and background work compares against it to drop stale results.
 */
package sg.com.sylavik.sglife;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** Owns the Android share lifecycles requested by the page, one request at a time. */
final class NativeShares {
    /**
     * Receives the serialized JSON response; respond ignores any exception it throws.
     */
    interface Reply { void postMessage(String payload); }

    /**
     * Per-request state. requestCode stays 0 until a code is issued. cancelled is volatile because
     * the worker's cancellation check reads it while the UI thread sets it. started marks a
     * launched image chooser, after which navigationStarted leaves the file for the receiving app.
     */
    private static final class Pending {
        final String requestId;
        final String target;
        final Reply reply;
        boolean systemFallback;
        int requestCode;
        Future<?> preparation;
        PosterShareFiles.Prepared picture;
        volatile boolean cancelled;
        boolean started;

        Pending(String requestId, String target, Reply reply) {
            this.requestId = requestId;
            this.target = target;
            this.reply = reply;
        }
    }

    private final Activity activity;
    private final PosterShareFiles imageFiles;
    private final ShareRequestCodes requestCodes = new ShareRequestCodes();
    /**
     * A single daemon thread, so poster preparations run one at a time; close interrupts it
     * through shutdownNow.
     */
    private final ExecutorService imageWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "nova-poster-share");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The one in-flight request, or null; volatile because the worker's cancellation check
     * compares it with its own request from another thread.
     */
    private volatile Pending pending;
    private volatile boolean closed;

    NativeShares(Activity activity) {
        this(activity, new PosterShareFiles(activity));
    }

    NativeShares(Activity activity, PosterShareFiles imageFiles) {
        this.activity = activity;
        this.imageFiles = imageFiles;
    }

    /**
     * A requestId that is not 1 to 120 letters, digits, underscores or hyphens is dropped with no
     * reply, since every reply carries that id. Checks then run as closed, busy, type. Validation
     * failures answer invalid_request, and the user-gesture check comes after validation, so
     * malformed requests still report invalid.
     */
    void message(JSONObject json, Reply reply, boolean userActivation) {
        String requestId = json.optString("requestId", "");
        String target = json.optString("target", "");
        if (!requestId.matches("[A-Za-z0-9_-]{1,120}")) return;
        Pending request = new Pending(requestId, target, reply);
        if (closed) { respond(request, "unavailable", "closed"); return; }
        if (pending != null) { respond(request, "unavailable", "busy"); return; }
        if ("share.image".equals(json.optString("type"))) { image(json, request, userActivation); return; }
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                // Any key outside the allowed set rejects the request, e.g. an extra "image" key
                // fails here.
                if (!Arrays.asList("type", "requestId", "title", "text", "url", "target")
                        .contains(keys.next())) throw new IllegalArgumentException();
            }
            // instanceof rejects absent keys and non-string values such as numbers, which
            // getString would otherwise convert to text.
            if (!(json.opt("title") instanceof String) || !(json.opt("text") instanceof String)
                    || !(json.opt("url") instanceof String)) throw new IllegalArgumentException();
            String title = json.getString("title");
            String text = json.getString("text");
            String url = json.getString("url");
            // type must be share.send here, so an unknown type that fell through to this branch
            // also ends as invalid_request.
            if (!"share.send".equals(json.getString("type"))
                    || (!"wechat".equals(target) && !"system".equals(target))
                    || title.length() > 500 || text.length() > 2000
                    || !WebPolicy.shareUrl(url)) throw new IllegalArgumentException();
            if (!userActivation) {
                respond(request, "unavailable", "no_user_activation");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TITLE, title)
                    .putExtra(Intent.EXTRA_TEXT, WebPolicy.shareText(title, text, url));
            // With a package set, startActivityForResult throws ActivityNotFoundException when
            // that app is absent, which leads to the chooser fallback below.
            if ("wechat".equals(target)) intent.setPackage("com.tencent.mm");
            // The code is issued and pending set before launch so a result can be matched; every
            // failure path below consumes the code and clears pending again.
            request.requestCode = requestCodes.issue();
            pending = request;
            if ("wechat".equals(target)) {
                try {
                    activity.startActivityForResult(intent, request.requestCode);
                } catch (ActivityNotFoundException | SecurityException unavailable) {
                    // The flag adds route=system to the reply and turns a later
                    // ActivityNotFoundException into no_share_target instead of not_installed.
                    request.systemFallback = true;
                    intent.setPackage(null);
                    Intent chooser = Intent.createChooser(intent, "选择微信或其他应用分享 Nova 帖子");
                    activity.startActivityForResult(chooser, request.requestCode);
                }
            }
            else activity.startActivityForResult(Intent.createChooser(intent, "分享 Nova 帖子"), request.requestCode);
        } catch (ActivityNotFoundException notInstalled) {
            // If validation failed before issue, requestCode is 0, which is outside the issued
            // range, so consume just returns false.
            requestCodes.consume(request.requestCode);
            pending = null;
            respond(request, "unavailable",
                    request.systemFallback || !"wechat".equals(target) ? "no_share_target" : "not_installed");
        } catch (SecurityException blocked) {
            requestCodes.consume(request.requestCode);
            pending = null;
            respond(request, "unavailable", "blocked");
        } catch (Exception invalid) {
            requestCodes.consume(request.requestCode);
            pending = null;
            respond(request, "unavailable", "invalid_request");
        }
    }

    /**
     * Only the system target is accepted for images, and url and kind must map to a poster address
     * before anything is fetched; the title has a default. pending is set before the download is
     * submitted, so another message during the download answers busy.
     */
    private void image(JSONObject json, Pending request, boolean userActivation) {
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                if (!Arrays.asList("type", "requestId", "title", "url", "kind", "target")
                        .contains(keys.next())) throw new IllegalArgumentException();
            }
            if (!"system".equals(request.target)
                    || !(json.opt("url") instanceof String) || !(json.opt("kind") instanceof String)
                    || (json.has("title") && !(json.opt("title") instanceof String)))
                throw new IllegalArgumentException();
            String url = json.getString("url");
            String kind = json.getString("kind");
            String title = json.optString("title", "Nova 社区");
            if (title.length() > 500 || PosterShareFiles.address(url, kind) == null)
                throw new IllegalArgumentException();
            if (!userActivation) {
                respond(request, "unavailable", "no_user_activation");
                return;
            }

            pending = request;
            // The cancellation check given to prepare turns true once the share is closed,
            // cancelled or no longer the pending request, letting the download stop early.
            request.preparation = imageWorker.submit(() -> {
                PosterShareFiles.Prepared prepared;
                try {
                    prepared = imageFiles.prepare(url, kind,
                            () -> closed || request.cancelled || pending != request);
                } catch (Exception preparationFailure) {
                    // IllegalArgumentException from prepare (bad address or failed PNG check) maps
                    // to invalid_image; network, I/O and interruption failures map to
                    // download_failed.
                    String reason = preparationFailure instanceof IllegalArgumentException
                            ? "invalid_image" : "download_failed";
                    activity.runOnUiThread(() -> {
                        // Navigation or close may already have resolved the request; current
                        // prevents a second reply.
                        if (!current(request)) return;
                        pending = null;
                        respond(request, "unavailable", reason);
                    });
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (!current(request)) {
                        // A stale result still left a file on disk, so it is removed here.
                        imageFiles.delete(prepared);
                        return;
                    }
                    // Stored before launch so imageFailure and navigationStarted can delete the
                    // file.
                    request.picture = prepared;
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND)
                                .setType("image/png")
                                .putExtra(Intent.EXTRA_TITLE, title)
                                .putExtra(Intent.EXTRA_STREAM, prepared.uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The read-grant flag covers URIs in ClipData, so the receiving app can
                        // open the content URI; the chooser gets the same ClipData and flag so the
                        // grant passes through it.
                        intent.setClipData(
                                ClipData.newUri(activity.getContentResolver(), "Nova 帖子图片", prepared.uri));
                        Intent chooser = Intent.createChooser(intent, "选择微信或其他应用发送帖子图片")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        chooser.setClipData(intent.getClipData());
                        // The code is issued on the UI thread just before launch, so the worker
                        // never touches requestCodes.
                        request.requestCode = requestCodes.issue();
                        activity.startActivityForResult(chooser, request.requestCode);
                        // From here the other app may be reading the file, so navigationStarted no
                        // longer deletes it.
                        request.started = true;
                    } catch (ActivityNotFoundException notInstalled) {
                        imageFailure(request, "no_share_target");
                    } catch (SecurityException blocked) {
                        imageFailure(request, "blocked");
                    } catch (Exception unavailable) {
                        imageFailure(request, "unavailable");
                    }
                });
            });
        } catch (Exception invalid) {
            if (pending == request) pending = null;
            respond(request, "unavailable", "invalid_request");
        }
    }

    /**
     * A request may proceed only while it is still pending, uncancelled, not closed, and the
     * activity is neither finishing nor destroyed.
     */
    private boolean current(Pending request) {
        return !closed && !request.cancelled && pending == request
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Used once a poster exists: releases the code (0 if issue threw, which consume ignores),
     * clears pending, deletes the file, then replies.
     */
    private void imageFailure(Pending request, String reason) {
        requestCodes.consume(request.requestCode);
        pending = null;
        imageFiles.delete(request.picture);
        respond(request, "unavailable", reason);
    }

    /**
     * @return true when this share owns the activity result. A matching request code is consumed
     *     once and cannot later resolve a different route.
     */
    boolean activityResult(int requestCode, int resultCode) {
        // Codes that are not outstanding belong to other callers or were already consumed, so the
        // result is left to them.
        if (!requestCodes.consume(requestCode)) return false;
        Pending request = pending;
        // A consumed code whose request was already cleared, e.g. by navigation, returns true
        // without a reply, so the late result is swallowed rather than routed elsewhere.
        if (request != null && request.requestCode == requestCode) {
            pending = null;
            // Only RESULT_OK counts as shared; any other result code replies cancelled with reason
            // result_unconfirmed.
            respond(request, resultCode == Activity.RESULT_OK ? "shared" : "cancelled",
                    resultCode == Activity.RESULT_OK ? "" : "result_unconfirmed");
        }
        return true;
    }

    /**
     * Resolves any pending request as unavailable when a navigation starts; it is never
     * reported as shared.
     */
    void navigationStarted() {
        // pending is cleared first, so the worker's cancellation check and current both see the
        // request as gone.
        Pending request = pending;
        pending = null;
        if (request != null) {
            request.cancelled = true;
            // cancel(true) interrupts the worker, which prepare and download check between steps.
            if (request.preparation != null) request.preparation.cancel(true);
            if (!request.started) imageFiles.delete(request.picture);
            respond(request, "unavailable", "navigation");
        }
    }

    void close() {
        // The pending request is resolved before closed is set, because respond sends nothing once
        // closed is true.
        navigationStarted();
        closed = true;
        imageWorker.shutdownNow();
    }

    /**
     * Builds requestId, status and target, adding route only for a fallback and reason only when
     * non-empty; JSON or reply errors are ignored so they never reach callers.
     */
    private void respond(Pending request, String status, String reason) {
        if (closed) return;
        try {
            JSONObject response = new JSONObject()
                    .put("requestId", request.requestId)
                    .put("status", status)
                    .put("target", request.target);
            if (request.systemFallback) response.put("route", "system");
            if (!reason.isEmpty()) response.put("reason", reason);
            request.reply.postMessage(response.toString());
        } catch (Exception ignored) {
        }
    }
}
