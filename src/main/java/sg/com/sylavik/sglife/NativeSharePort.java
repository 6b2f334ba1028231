/*
 * Gives an official web page a private message channel for share requests. attach creates a
 * channel and keeps the native end, forwarding "share.send" and "share.image" JSON to the host and
 * posting replies back. It injects a script carrying a random nonce and, if the script reports
 * true, transfers the page end, tagged with the nonce, to the official origin. An epoch counter
 * advances on every navigation, and each callback checks current() so that messages, replies and
 * transfers from an older page or replaced port are dropped. navigationStarted must run on each
 * navigation before a new channel can be attached.
 */
package sg.com.sylavik.sglife;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONObject;

final class NativeSharePort {
    interface Host {
        void request(JSONObject message, NativeShares.Reply reply);
        void unavailable(WebView view);
    }

    private static final String OFFICIAL_ORIGIN = WebPolicy.ORIGIN;

    private final Host host;
    /**
     * epoch counts navigations; installedEpoch is the epoch that already has a channel, or -1 when
     * none, so attach installs at most once per navigation.
     */
    private long epoch;
    private long installedEpoch = -1L;
    private boolean closed;
    private WebMessagePort active;
    /**
     * The page end is held until it is transferred, so a navigation or failure in between can
     * still close it.
     */
    private WebMessagePort pendingPagePort;

    NativeSharePort(Host host) { this.host = host; }

    void attach(WebView view, String portScript, String bridge) {
        if (closed || !WebPolicy.official(view.getUrl()) || installedEpoch == epoch) return;
        long generation = epoch;
        String nonce = UUID.randomUUID().toString().replace("-", "");
        WebMessagePort[] channel;
        try {
            channel = view.createWebMessageChannel();
        } catch (RuntimeException ignored) {
            host.unavailable(view); return;
        }
        // A result without two usable ports counts as unavailable; any ports that were created are
        // closed first.
        if (channel == null || channel.length != 2 || channel[0] == null || channel[1] == null) {
            if (channel != null) for (WebMessagePort value : channel) closePort(value);
            host.unavailable(view); return;
        }
        WebMessagePort nativePort = channel[0];
        WebMessagePort pagePort = channel[1];
        // Ports from an earlier install are closed before being replaced.
        closePort(active);
        closePort(pendingPagePort);
        active = nativePort;
        pendingPagePort = pagePort;
        installedEpoch = generation;
        try {
            nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override public void onMessage(WebMessagePort sender, WebMessage message) {
                    if (!current(view, generation, nativePort)) return;
                    String raw = message.getData();
                    // Messages over 8192 characters or without data are ignored.
                    if (raw == null || raw.length() > 8192) return;
                    try {
                        JSONObject request = new JSONObject(raw);
                        String type = request.optString("type");
                        if (!"share.send".equals(type) && !"share.image".equals(type)) return;
                        // The reply may arrive later, so the channel is checked again before
                        // posting.
                        host.request(request, reply -> {
                            if (current(view, generation, nativePort))
                                nativePort.postMessage(new WebMessage(reply));
                        });
                    } catch (Exception ignored) { }
                }
            });
        } catch (RuntimeException ignored) {
            // Resetting installedEpoch to -1 lets a later attach in the same navigation try again.
            closePort(active); closePort(pendingPagePort); active = null; pendingPagePort = null; installedEpoch = -1L;
            host.unavailable(view); return;
        }
        // The nonce global is set before the bridge and port scripts run; the final expression
        // yields the string "true" only if the bootstrap object exists.
        String script = "window.__ujoyNativeShareNonce=" + JSONObject.quote(nonce) + ";"
                + bridge + portScript + ";Boolean(window.__ujoyNativeShareBootstrap);";
        view.evaluateJavascript(script, result -> {
            // When the page has moved on, only the page port still needs closing; the native port
            // was already closed by navigationStarted or replacement.
            if (!current(view, generation, nativePort)) { closePort(pagePort); return; }
            if (!"true".equals(result)) {
                closePort(active); closePort(pendingPagePort); active = null; pendingPagePort = null; installedEpoch = -1L;
                host.unavailable(view); return;
            }
            try {
                view.postWebMessage(new WebMessage("UJOY-share-channel-v1:" + nonce, new WebMessagePort[]{pagePort}), Uri.parse(OFFICIAL_ORIGIN));
                // Once transferred, the page end belongs to the page, so it is no longer closed
                // here.
                pendingPagePort = null;
            } catch (RuntimeException ignored) {
                if (current(view, generation, nativePort)) {
                    closePort(active); active = null; pendingPagePort = null; installedEpoch = -1L; host.unavailable(view);
                }
                closePort(pagePort);
            }
        });
    }

    private boolean current(WebView view, long generation, WebMessagePort port) {
        // A channel is current only while open, in the same epoch, still the active port and on an
        // official URL.
        return !closed && epoch == generation && active == port && WebPolicy.official(view.getUrl());
    }

    void navigationStarted() {
        epoch++; installedEpoch = -1L; closePort(active); closePort(pendingPagePort); active = null; pendingPagePort = null;
    }
    /**
     * navigationStarted runs first so both ports are closed before closed is set.
     */
    void close() { navigationStarted(); closed = true; }
    private static void closePort(WebMessagePort port) {
        if (port == null) return;
        try { port.close(); } catch (RuntimeException ignored) { }
    }
}
