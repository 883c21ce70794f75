/*
 * Stand-in for the gateway server (https://gateway.example), which cannot be had here: its device
 * API on 127.0.0.1 with real in-memory pairing codes, tokens and sessions, and the panel's part as
 * plain methods. A code pairs once; a session runs for the granted time or until it is ended.
 */
package hr.dravelor.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayServer {
    private final SecureRandom random = new SecureRandom();
    private final Set<String> codes = new HashSet<>();
    /** Pairing code to the token of the device that used it. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Token to its running session. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final HttpServer server;

    private record Session(String id, long endsAt) {
    }

    public GatewayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/device/pair", this::pair);
        server.createContext("/api/device/session", this::session);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The panel: a new pairing QR text, DRAVELOR1|gateway|code|recovery key. */
    public synchronized String pairingQr() {
        var code = secret();
        codes.add(code);
        return "DRAVELOR1|https://gateway.example|" + code + "|" + secret();
    }

    /** The token that the device paired with this code holds, or null. */
    public synchronized String token(String code) {
        return tokens.get(code);
    }

    /** The panel: grants the device paired with this code a new session of the given length. */
    public synchronized String grant(String code, long milliseconds) {
        var id = UUID.randomUUID().toString();
        sessions.put(tokens.get(code), new Session(id, System.currentTimeMillis() + milliseconds));
        return id;
    }

    /** The panel: ends the device's running session. */
    public synchronized void end(String code) {
        sessions.remove(tokens.get(code));
    }

    private String secret() {
        var bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private synchronized void pair(HttpExchange exchange) throws IOException {
        try {
            var code = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).optString("pairing_code");
            if (!"POST".equals(exchange.getRequestMethod()) || !codes.remove(code)) {
                answer(exchange, 403, new JSONObject());
                return;
            }
            tokens.put(code, secret());
            answer(exchange, 200, new JSONObject().put("token", tokens.get(code)));
        } catch (JSONException error) {
            answer(exchange, 400, new JSONObject());
        }
    }

    private synchronized void session(HttpExchange exchange) throws IOException {
        var token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                .replaceFirst("^Bearer ", "");
        if (!tokens.containsValue(token)) {
            answer(exchange, 401, new JSONObject());
            return;
        }
        var session = sessions.get(token);
        var remaining = session == null ? 0 : session.endsAt - System.currentTimeMillis();
        try {
            answer(exchange, 200, remaining <= 0 ? new JSONObject() : new JSONObject()
                    .put("session", session.id).put("milliseconds", remaining));
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body)
            throws IOException {
        var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
