/*
 * Runs a browser-based sign-in with a proof key and turns the result into WebView session cookies.
 * start builds a random verifier and its SHA-256 challenge on a single background thread. It posts
 * the challenge to the server and checks the returned flow and launch URL. It then saves flow,
 * verifier and expiry in private preferences and opens a browser on the main thread. handleIntent
 * later matches the browser's callback against that saved state and either reports cancellation or
 * exchanges code plus verifier for cookies. It installs those cookies and loads the sanitized
 * return path. busy keeps one attempt in progress at a time, and closed silences every pending
 * callback once close runs.
 */
package sg.com.sylavik.sglife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class NativeGoogleAuth {
    interface Host { void load(String url); void event(String state); void notice(String message); }
    /**
     * Exactly 43 base64url characters, which is the unpadded length of 32 bytes (32 × 8 / 6 rounds
     * up to 43), so it fits the verifier, the challenge and the server tokens.
     */
    private static final String TOKEN = "[A-Za-z0-9_-]{43}";
    private static final String OFFICIAL_ORIGIN = WebPolicy.ORIGIN;
    private final Activity activity; private final Host host; private final SharedPreferences pending;
    private final Handler handler = new Handler(Looper.getMainLooper()); private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * busy is cleared only inside main-looper posts. closed is volatile because the background
     * thread and the read loop in post check it.
     */
    private boolean busy; private volatile boolean closed;
    /**
     * Stale state is dropped at construction; a missing expiry reads as 0, which also counts as
     * expired and clears.
     */
    NativeGoogleAuth(Activity activity, Host host) { this.activity = activity; this.host = host; pending = activity.getSharedPreferences("ujoy-native-auth", Context.MODE_PRIVATE); if (pending.getLong("expires", 0) <= System.currentTimeMillis()) clear(); }

    void start(String attemptedReturnTo) {
        if (busy || closed) return; busy = true; final String returnTo = safeReturnTo(attemptedReturnTo);
        io.execute(() -> { try {
            // 32 random bytes encode to a 43-character verifier, so it later passes the TOKEN
            // check in handleIntent.
            byte[] material = new byte[32]; new SecureRandom().nextBytes(material); String verifier = Base64.encodeToString(material, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // The challenge is the base64url SHA-256 of the verifier's ASCII bytes; only the
            // challenge leaves the device here, and the verifier is sent later in the exchange.
            MessageDigest digest=MessageDigest.getInstance("SHA-256"); String challenge=Base64.encodeToString(digest.digest(verifier.getBytes(StandardCharsets.US_ASCII)), Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);
            Reply reply = post("/api/google/native-start", new JSONObject().put("challenge", challenge).put("return_to", returnTo));
            String flow=reply.body.getString("flow"), launch=reply.body.getString("launch_url"); long expires=reply.body.getLong("expires_at"); long now=System.currentTimeMillis(); Uri launchUri=Uri.parse(launch);
            // The expiry must lie in the future and at most 660000 ms (11 minutes) ahead. The
            // launch URL must be official, use the exact launch path, carry exactly one flow equal
            // to the returned flow and one TOKEN-shaped launch value, and have no fragment.
            if (!flow.matches(TOKEN) || expires <= now || expires > now + 660000L || !WebPolicy.official(launch) || !"/api/google/native-launch".equals(launchUri.getPath()) || launchUri.getQueryParameters("flow").size()!=1 || !flow.equals(launchUri.getQueryParameter("flow")) || launchUri.getQueryParameters("launch").size()!=1 || !launchUri.getQueryParameter("launch").matches(TOKEN) || launchUri.getFragment()!=null) throw new Exception("Invalid authorization destination");
            // commit is synchronous, so the saved state exists before the browser can call back;
            // closing mid-request aborts here.
            if (closed || !pending.edit().putString("flow", flow).putString("verifier", verifier).putLong("expires", expires).commit()) throw new Exception("Unable to preserve authorization");
            handler.post(() -> { busy=false; if (closed) return; try {
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(launch)).addCategory(Intent.CATEGORY_BROWSABLE);
                // The selector limits resolution to apps in the browser category rather than any
                // app that claims the URL.
                open.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
                activity.startActivity(open); host.event("started");
            } catch (Exception failure) { clear(); host.event("error"); host.notice("无法打开系统浏览器进行 Google 授权，请使用邮箱登录。"); }});
        } catch (Exception failure) { handler.post(() -> { busy=false; clear(); if(!closed){host.event("error"); host.notice("Google 登录暂时无法连接，请重试或使用邮箱登录。");}}); } });
    }

    /**
     * Returns false only for URIs that are not sign-in callbacks; every callback is consumed, even
     * when it is rejected.
     */
    boolean handleIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData(); if (!callbackUri(uri)) return false;
        // Replacing the activity's intent keeps a recreated activity from processing the same
        // callback again.
        activity.setIntent(new Intent(Intent.ACTION_MAIN)); String flow=uri.getQueryParameter("flow"), code=uri.getQueryParameter("code"), error=uri.getQueryParameter("error");
        String savedFlow = pending.getString("flow", ""), verifier=pending.getString("verifier",""); long expires=pending.getLong("expires",0);
        // Stale or mismatched callbacks report an error but keep the saved state, so a valid
        // callback for the current flow can still complete.
        if (busy || closed || flow == null || !flow.matches(TOKEN) || !flow.equals(savedFlow) || !verifier.matches(TOKEN) || expires <= System.currentTimeMillis() || uri.getQueryParameters("flow").size() != 1 || uri.getFragment() != null) { host.notice("登录回传已失效，请在 App 中重新发起 Google 登录。"); host.event("error"); return true; }
        if (error != null) {
            // The error value must appear once, with no code, and be one of the listed values;
            // anything else is treated as malformed and leaves the state in place.
            if (uri.getQueryParameters("error").size() != 1 || code != null || !error.matches("denied|invalid_request|invalid_state|invalid_token|email_conflict|account_unavailable|rate_limited|provider_unavailable|disabled")) { host.notice("登录回传不完整，请重试。"); host.event("error"); return true; }
            clear(); host.event("cancelled"); host.notice("Google 授权未完成，可重试或使用邮箱登录。"); return true;
        }
        // A successful callback needs exactly one TOKEN-shaped code.
        if (code == null || !code.matches(TOKEN) || uri.getQueryParameters("code").size() != 1) { host.notice("登录回传不完整，请重试。"); host.event("error"); return true; }
        // The server must answer ok and send at least one cookie, and the returned path is
        // sanitized again. Cookies are set asynchronously and remaining counts the callbacks down:
        // with 2 cookies, the second callback reaches 0, flushes, then loads the target or reports
        // a failure if any cookie was refused.
        busy=true; io.execute(()->{ try { Reply reply=post("/api/google/native-exchange", new JSONObject().put("flow", flow).put("code", code).put("verifier", verifier)); if(!reply.body.optBoolean("ok") || reply.cookies.isEmpty()) throw new Exception("Missing platform session"); final String target=OFFICIAL_ORIGIN + safeReturnTo(reply.body.getString("return_to")); handler.post(()->{ busy=false; clear(); if(closed)return; AtomicInteger remaining=new AtomicInteger(reply.cookies.size()); AtomicBoolean failed=new AtomicBoolean(false); CookieManager manager=CookieManager.getInstance(); for(String cookie:reply.cookies){ manager.setCookie(OFFICIAL_ORIGIN,cookie,accepted->{ if(!Boolean.TRUE.equals(accepted))failed.set(true); if(remaining.decrementAndGet()==0&&!closed){manager.flush(); if(failed.get()){host.event("error");host.notice("登录信息未能保存，请重试。");}else host.load(target);}}); } }); }
        catch(Exception failure){handler.post(()->{busy=false; clear(); if(!closed){host.event("error");host.notice("Google 登录回传验证失败，请重新登录。");}});} }); return true;
    }

    static boolean callbackUri(Uri uri) { return uri != null && uri.getUserInfo() == null && uri.getPort() == -1 && ((WebPolicy.official(uri.toString()) && "/native-auth/complete".equals(uri.getPath())) || ("sglife".equals(uri.getScheme()) && "native-auth".equals(uri.getHost()) && "/complete".equals(uri.getPath()))); }
    /**
     * Any value that fails a check falls back to "/merchant". For example, "//host/x" is rejected
     * for its leading double slash, while "/shop" is kept if checkPath allows it.
     */
    private static String safeReturnTo(String value) { return value != null && value.startsWith("/") && !value.startsWith("//") && WebPolicy.official(OFFICIAL_ORIGIN + value) && checkPath(Uri.parse(OFFICIAL_ORIGIN + value).getPath()) ? value : "/merchant"; }
    /**
     * Rejects backslashes and control characters (0x00–0x1f and 0x7f), plus the API, callback and
     * setup paths.
     */
    private static boolean checkPath(String path) { return path != null && !path.startsWith("//") && !path.matches("(?s).*[\\\\\\x00-\\x1f\\x7f].*") && !path.startsWith("/api/") && !path.startsWith("/native-auth/") && !path.equals("/setup"); }

    /**
     * Sends JSON without following redirects and with 15 s timeouts. Anything but 200 fails, the
     * body is capped at 65536 bytes, and at most 8 Set-Cookie values of up to 8192 characters are
     * kept; the connection is always disconnected.
     */
    private Reply post(String pathAndQuery, JSONObject body) throws Exception {
        URL url=new URL(OFFICIAL_ORIGIN + pathAndQuery); HttpURLConnection c=(HttpURLConnection)url.openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Origin", OFFICIAL_ORIGIN); c.setRequestProperty("Content-Type","application/json"); c.setRequestProperty("Accept","application/json"); c.setRequestProperty("User-Agent","UJOYNative/1.1.0 Android");
        byte[] output=body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(output.length);
        try { try(OutputStream out=c.getOutputStream()){out.write(output);} if(c.getResponseCode()!=200) throw new Exception("Authorization failed");
            ByteArrayOutputStream bytes=new ByteArrayOutputStream(); try(InputStream in=c.getInputStream()){byte[] buffer=new byte[4096]; int n; while((n=in.read(buffer))!=-1){if(closed||bytes.size()+n>65536)throw new Exception("Invalid response"); bytes.write(buffer,0,n);} }
            List<String> cookies=new ArrayList<>(); for(Map.Entry<String,List<String>> header:c.getHeaderFields().entrySet()) if(header.getKey()!=null&&header.getKey().equalsIgnoreCase("Set-Cookie")) for(String cookie:header.getValue()){ if(cookie.length()>8192||cookies.size()>=8)throw new Exception("Invalid cookie response"); cookies.add(cookie); }
            return new Reply(new JSONObject(bytes.toString("UTF-8")), cookies);
        } finally { c.disconnect(); }
    }

    /**
     * Synchronous commit so the cleared state is on disk before the next step.
     */
    private void clear(){pending.edit().clear().commit();}
    /**
     * shutdownNow interrupts the worker; main-thread posts already queued still run but check
     * closed.
     */
    void close(){closed=true; io.shutdownNow();}
    private static final class Reply { final JSONObject body; final List<String> cookies; Reply(JSONObject b,List<String> c){body=b;cookies=c;} }
}
