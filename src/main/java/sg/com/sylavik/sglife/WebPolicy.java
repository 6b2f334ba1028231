/*
 * Classifies URLs as either the one app host (`official`) or an allowed outside target
 * (`external`), and cleans download filenames and MIME types. `redirect` and `shareUrl` both reuse
 * `official`, so any change to the host rule applies to them as well. `shareText` builds the
 * message sent with a share link.
 */
package sg.com.sylavik.sglife;

import java.net.URI;
import java.util.Locale;

final class WebPolicy {
    static final String HOME = "https://app.portal.example/";
    static final String ORIGIN = "https://app.portal.example";
    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    static final long MAX_DOWNLOAD = 50L * 1024 * 1024;
    /**
     * 192 KiB, which is 196,608 bytes.
     */
    static final int CHUNK_BYTES = 192 * 1024;

    private WebPolicy() {}

    static boolean official(String url) {
        try {
            // Backslashes, spaces, control characters and DEL are rejected before parsing, and any
            // parse exception gives false; a port of -1 means no port was written.
            if (url == null || url.length() > 8192 || url.matches("(?s).*[\\\\\\x00-\\x20\\x7f].*")) return false;
            URI u = new URI(url);
            return "https".equalsIgnoreCase(u.getScheme()) && "app.portal.example".equalsIgnoreCase(u.getHost())
                && u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
        } catch (Exception e) { return false; }
    }

    static boolean external(String url) {
        try {
            if (url == null || url.length() > 8192 || url.matches("(?s).*[\\\\\\x00-\\x20\\x7f].*")) return false;
            URI u = new URI(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            // Any host is accepted here, but only on the default HTTPS port and without user info.
            if ("https".equals(scheme)) return u.getHost() != null && u.getRawUserInfo() == null
                && (u.getPort() == -1 || u.getPort() == 443);
            // Accepts only digits, plus signs, parentheses, dots and hyphens, 1 to 40 of them.
            if ("tel".equals(scheme)) return url.matches("(?i)tel:[+0-9().-]{1,40}");
            // Rejects a percent-encoded CR or LF anywhere in the address.
            if ("mailto".equals(scheme)) return !url.toLowerCase(Locale.ROOT).matches(".*%(?:0a|0d).*?");
            return "whatsapp".equals(scheme) && "send".equalsIgnoreCase(u.getHost());
        } catch (Exception e) { return false; }
    }

    static String filename(String raw, String fallback) {
        // For example, "../a:b" becomes ".._a_b", and stripping the leading dots gives "_a_b".
        String s = (raw == null ? "" : raw.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]", "_").trim()).replaceAll("^\\.+", "");
        // Keeps the last 120 characters so the extension survives; a 130-character name loses its
        // first 10, and dots that then lead are stripped too.
        if (s.length() > 120) s = s.substring(s.length() - 120).replaceAll("^\\.+", "");
        return s.isEmpty() ? fallback : s;
    }

    static String mime(String raw) {
        if (raw == null) return "application/octet-stream";
        // Parameters are dropped, so "Text/HTML; charset=utf-8" becomes "text/html"; anything
        // malformed or 160 or more characters long falls back to octet-stream.
        String m = raw.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return m.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") && m.length() < 160 ? m : "application/octet-stream";
    }

    static String redirect(String current, String location) {
        if (location == null) return null;
        try {
            // A relative Location such as "/x" resolves against the current URL; the result is
            // returned only if it is still on the app host.
            String resolved = new URI(current).resolve(location).toString();
            return official(resolved) ? resolved : null;
        } catch (Exception e) { return null; }
    }

    static boolean shareUrl(String raw) {
        try {
            if (!official(raw)) return false;
            URI u = new URI(raw);
            // "/ads/abc_1" passes, while a trailing slash, a query or a fragment makes it fail.
            return u.getRawQuery() == null && u.getRawFragment() == null
                && u.getRawPath().matches("/(ads|collected)/[A-Za-z0-9_-]{1,100}");
        } catch (Exception e) { return false; }
    }

    static String shareText(String title, String note, String url) {
        // Title and note must not be null, since `trim` would throw.
        String t = title.trim();
        // The brand suffix is added only when the title does not already contain it.
        if (!t.contains("CITYHUB")) t += " · CITYHUB 城市指南";
        String n = note.trim();
        return t + (n.isEmpty() ? "" : "\n" + n) + "\n" + url;
    }
}
