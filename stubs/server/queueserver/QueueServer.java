/*
 * Stand-in for the queue server that the display pairs with, on the JDK's HTTP server. It keeps its
 * TVs, their screens and the uploaded assets in memory.
 *
 * The display's side:
 *   POST /api/pass/tv/register {name}           -> {token, code}, a new unpaired TV
 *   GET  /api/pass/tv/sync (bearer)             -> {paired: false, code} until paired, then the
 *                                                  whole screen; 401 unknown token, 410 removed TV,
 *                                                  402/403 while the account is overdue/blocked
 *   GET  /api/pass/asset/<id>, /api/pass/telix-asset/<id>?rev=N (bearer) -> the stored bytes
 * The panel's side, each naming the TV by its pairing code:
 *   POST /panel/pair {code}
 *   POST /panel/call {code, number, booth}
 *   POST /panel/screen {code, field: value, ...}  sets any field of the screen
 *   POST /panel/asset?code=C&kind=K&duration=S  the body is the file; kind video, image, logo or
 *                                                  background
 *   POST /panel/remove {code}
 *   POST /panel/account {state: active|overdue|blocked}
 */
package queueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueueServer {
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Map<String, Tv> byToken = new HashMap<>(), byCode = new HashMap<>();
    private final Set<String> removedTokens = new HashSet<>();
    private final Map<String, byte[]> assets = new HashMap<>();
    private String account = "active";

    private static final class Tv {
        final String token, code;
        boolean paired;
        int revision = 1;
        final JSONObject screen;

        Tv(String token, String code) throws JSONException {
            this.token = token;
            this.code = code;
            screen = new JSONObject()
                .put("called", JSONObject.NULL).put("calledBooth", 0).put("callId", "").put("callSound", "classic")
                .put("videoAudio", false).put("theme", "default").put("displaySettings", new JSONObject())
                .put("callStyle", new JSONObject()).put("logoPlacement", new JSONObject())
                .put("playerBorder", new JSONObject()).put("assets", new JSONArray());
        }
    }

    private QueueServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception failure) {
                byte[] data = ("{\"error\":" + JSONObject.quote(String.valueOf(failure.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, data.length);
                exchange.getResponseBody().write(data);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public static QueueServer start(int port) throws IOException {
        return new QueueServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Queue server stand-in on http://127.0.0.1:" + port);
    }

    /** Requests are handled one at a time on the server's dispatcher thread. */
    private void handle(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath(), method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("GET") && path.equals("/api/pass/tv/sync")) sync(exchange);
        else if (method.equals("GET") && path.matches("/api/pass/(asset|telix-asset)/[a-f0-9-]{36}")) asset(exchange, path.substring(path.lastIndexOf('/') + 1));
        else if (method.equals("POST") && path.equals("/api/pass/tv/register")) register(exchange);
        else if (method.equals("POST") && path.equals("/panel/account")) {
            account = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("state");
            send(exchange, 200, new JSONObject().put("account", account));
        } else if (method.equals("POST") && path.equals("/panel/asset")) addAsset(exchange, query(uri), body);
        else if (method.equals("POST") && path.startsWith("/panel/")) panel(exchange, path.substring(7), new JSONObject(new String(body, StandardCharsets.UTF_8)));
        else send(exchange, 404, new JSONObject().put("error", "not found"));
    }

    private void register(HttpExchange exchange) throws Exception {
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        StringBuilder token = new StringBuilder(), code = new StringBuilder();
        for (byte item : secret) token.append(String.format("%02x", item));
        do {
            code.setLength(0);
            for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        } while (byCode.containsKey(code.toString()));
        Tv tv = new Tv(token.toString(), code.toString());
        byToken.put(tv.token, tv);
        byCode.put(tv.code, tv);
        send(exchange, 200, new JSONObject().put("token", tv.token).put("code", tv.code));
    }

    /** The TV that the request's bearer names, or null once an error status is sent. */
    private Tv bearer(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        Tv tv = byToken.get(token);
        if (tv == null) send(exchange, removedTokens.contains(token) ? 410 : 401, new JSONObject().put("error", "unknown token"));
        return tv;
    }

    private void sync(HttpExchange exchange) throws Exception {
        Tv tv = bearer(exchange);
        if (tv == null) return;
        if (!account.equals("active")) {
            send(exchange, account.equals("overdue") ? 402 : 403, new JSONObject().put("error", "account " + account));
        } else if (!tv.paired) {
            send(exchange, 200, new JSONObject().put("paired", false).put("code", tv.code));
        } else {
            send(exchange, 200, new JSONObject(tv.screen.toString()).put("paired", true).put("revision", tv.revision));
        }
    }

    private void asset(HttpExchange exchange, String id) throws Exception {
        if (bearer(exchange) == null) return;
        byte[] data = assets.get(id);
        if (data == null) {
            send(exchange, 404, new JSONObject().put("error", "unknown asset"));
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private void addAsset(HttpExchange exchange, Map<String, String> query, byte[] data) throws Exception {
        Tv tv = byCode.get(query.getOrDefault("code", ""));
        if (tv == null) {
            send(exchange, 404, new JSONObject().put("error", "unknown code"));
            return;
        }
        String id = UUID.randomUUID().toString(), url = "/api/pass/asset/" + id;
        assets.put(id, data);
        tv.screen.getJSONArray("assets").put(new JSONObject().put("kind", query.get("kind")).put("url", url)
            .put("duration", Double.parseDouble(query.getOrDefault("duration", "10"))));
        tv.revision++;
        send(exchange, 200, new JSONObject().put("id", id).put("url", url));
    }

    private void panel(HttpExchange exchange, String operation, JSONObject request) throws Exception {
        Tv tv = byCode.get(request.optString("code"));
        if (tv == null) {
            send(exchange, 404, new JSONObject().put("error", "unknown code"));
            return;
        }
        switch (operation) {
            case "pair":
                tv.paired = true;
                break;
            case "call":
                tv.screen.put("called", request.getInt("number")).put("calledBooth", request.optInt("booth"))
                    .put("callId", UUID.randomUUID().toString());
                break;
            case "screen":
                for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("code")) tv.screen.put(key, request.get(key));
                }
                break;
            case "remove":
                byToken.remove(tv.token);
                byCode.remove(tv.code);
                removedTokens.add(tv.token);
                break;
            default:
                send(exchange, 404, new JSONObject().put("error", "unknown operation"));
                return;
        }
        tv.revision++;
        send(exchange, 200, new JSONObject().put("code", tv.code).put("revision", tv.revision));
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) values.put(pair.substring(0, split), pair.substring(split + 1));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws Exception {
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
