/*
 * Stand-in for the official site's server (https://app.portal.example: file downloads and the
 * Google sign-in endpoints, with Google's consent page) and for the poster service
 * (https://posters.example). One HTTPS server on 127.0.0.1:443; the host names reach it through
 * stubs/hosts, and its certificate is the one the build makes in target/ and the tests trust.
 */
package sg.com.sylavik.sglife.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SiteServer implements AutoCloseable {
    private static final class Flow {
        final String challenge, returnTo, launch;
        String code;
        boolean used;
        Flow(String challenge, String returnTo, String launch) { this.challenge = challenge; this.returnTo = returnTo; this.launch = launch; }
    }

    private final Path files;
    private final HttpsServer server;
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Serves the files in {@code files} under /files/ and starts at once. */
    public SiteServer(Path files) throws Exception {
        this.files = files;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try { handle(exchange); }
            catch (Exception error) { send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8)); }
            finally { exchange.close(); }
        });
        server.start();
    }

    private void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        if ("posters.example".equals(host) && path.startsWith("/api/share-image/")) {
            if (!query.getOrDefault("kind", "").matches("ad|collected|manual")) { send(exchange, 404, "text/plain", new byte[0]); return; }
            send(exchange, 200, "image/png", poster(path.substring("/api/share-image/".length())));
        } else if (!"app.portal.example".equals(host)) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (path.startsWith("/files/")) {
            Path file = files.resolve(path.substring("/files/".length())).normalize();
            if (!file.startsWith(files) || !Files.isRegularFile(file)) { send(exchange, 404, "text/plain", new byte[0]); return; }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } else if (path.startsWith("/download/")) {
            exchange.getResponseHeaders().set("Location", "/files/" + path.substring("/download/".length()));
            send(exchange, 302, "text/plain", new byte[0]);
        } else if ("/api/google/native-start".equals(path)) {
            JSONObject body = json(exchange);
            String flow = token(), launch = token();
            flows.put(flow, new Flow(body.getString("challenge"), body.getString("return_to"), launch));
            send(exchange, 200, "application/json", new JSONObject().put("flow", flow)
                .put("launch_url", "https://app.portal.example/api/google/native-launch?flow=" + flow + "&launch=" + launch)
                .put("expires_at", System.currentTimeMillis() + 600_000L).toString().getBytes(StandardCharsets.UTF_8));
        } else if ("/api/google/native-launch".equals(path)) {
            Flow flow = flows.get(query.getOrDefault("flow", ""));
            if (flow == null || !flow.launch.equals(query.get("launch"))) { send(exchange, 400, "text/plain", new byte[0]); return; }
            String callback = "sglife://native-auth/complete?flow=" + query.get("flow");
            // No consent page is shown: the answer=deny query picks denial, and any other request
            // grants a code at once.
            if ("deny".equals(query.get("answer"))) callback += "&error=denied";
            else callback += "&code=" + (flow.code = token());
            exchange.getResponseHeaders().set("Location", callback);
            send(exchange, 302, "text/plain", new byte[0]);
        } else if ("/api/google/native-exchange".equals(path)) {
            JSONObject body = json(exchange);
            Flow flow = flows.get(body.optString("flow"));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII));
            if (flow == null || flow.used || flow.code == null || !flow.code.equals(body.optString("code"))
                    || !flow.challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest))) {
                send(exchange, 400, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8)); return;
            }
            flow.used = true;
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + token() + "; Path=/; Secure; HttpOnly");
            send(exchange, 200, "application/json", new JSONObject().put("ok", true).put("return_to", flow.returnTo).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A 1080x1440 PNG: a solid background whose colour comes from the id, with the id written on it. */
    private static byte[] poster(String id) throws Exception {
        BufferedImage image = new BufferedImage(1080, 1440, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(id.hashCode() & 0x7f7f7f));
        graphics.fillRect(0, 0, 1080, 1440);
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        graphics.drawString(id, 80, 720);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject json(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    @Override public void close() { server.stop(0); }
}
