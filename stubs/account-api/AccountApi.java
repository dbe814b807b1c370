/*
 * Stand-in for the account web API, a sign-in service the client reaches (not part of the client).
 * It keeps its state in memory: one website user with linked characters, pairings, sessions,
 * login tickets and device-key requests. A pairing or a device-key request is approved the way a
 * browser would, by a form post to the page the client opens (on the address the client called;
 * a GET on it serves that form):
 *   POST /client/sign-in          body user_code=ABCD1234[&action=deny]
 *   POST /game-auth/device-key?c=<code>[&action=deny]
 * It answers the client's calls under /api/client-auth/ (pair/initiate, pair/poll, session GET and
 * DELETE, accounts, accounts/{id}/favorite, accounts/{id}/appearance, login-ticket, logs/*) and
 * /api/game-auth/passkey/browser/ (start, poll).
 * A login ticket is hex(HMAC-SHA256(secret, game_username + ":" + world_id)) when a ticket secret
 * is given (the game server stand-in checks it with the same secret), else random; a device key's
 * shift token is likewise hex(HMAC-SHA256(secret, "shift:" + challenge_id)).
 * It prints each login-ticket request it receives, and keeps the bodies of those and of the
 * client's log uploads (logs/*), listed by GET /received as {"<path>":[<body>,...],...}; its log
 * configuration asks for INFO and up, without performance samples.
 * Usage: java stubs/account-api/AccountApi.java [port 8089] [ticket secret]; the client takes
 * -Dxyren.webUrl=http://127.0.0.1:<port> -Dxyren.siteUrl=http://127.0.0.1:<port>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountApi {
    static final SecureRandom RANDOM = new SecureRandom();
    static String ticketSecret;
    static final long SESSION_SECONDS = 8 * 3600;

    static final class Character {
        final long id;
        final String username;
        final int gender;
        final int[] appearance;
        final int[] colors;
        final boolean passwordRequired;
        volatile boolean favorite;
        volatile String lastPlayedAt;

        Character(long id, String username, int gender, int[] appearance, int[] colors, boolean passwordRequired) {
            this.id = id;
            this.username = username;
            this.gender = gender;
            this.appearance = appearance;
            this.colors = colors;
            this.passwordRequired = passwordRequired;
        }
    }

    static final class Pairing {
        final String deviceCode = hex(32), userCode = hex(4).toUpperCase();
        final String installationId;
        final long expiresAt = now() + 600;
        volatile String status = "pending";
        volatile Session session;

        Pairing(String installationId) {
            this.installationId = installationId;
        }
    }

    static final class Session {
        final String token = alnum(48), id = UUID.randomUUID().toString();
        volatile long expiresAt = now() + SESSION_SECONDS;
        final Map<String, String> attempts = new ConcurrentHashMap<>();
    }

    static final class DeviceKey {
        final String deviceCode = alnum(48), approveCode = alnum(64);
        final String verificationCode = pick(4) + "-" + pick(4);
        volatile String status = "pending", challengeId;
    }

    static final long USER_ID = 1;
    static final String USER_NAME = "Player";
    static final Map<Long, Character> characters = new LinkedHashMap<>();
    static final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final Map<String, DeviceKey> deviceKeys = new ConcurrentHashMap<>();
    static final Map<String, java.util.List<String>> received = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ticketSecret = args.length > 1 ? args[1] : null;
        characters.put(1L, new Character(1, "sir_bob", 0, new int[] {256, 266, 274, 282, 289, 292, 298}, new int[] {0, 3, 2, 0, 0}, false));
        characters.put(2L, new Character(2, "ada_lovel", 1, new int[] {256, 312, 313, 318, 321, 326, 0}, new int[] {7, 8, 9, 0, 0}, true));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", AccountApi::handle);
        server.start();
        System.out.println("account API stand-in on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/client/sign-in") && method.equals("GET")) {
                page(exchange, "<form method=post>Code shown in the client, without its space: <input name=user_code> <button>Approve</button></form>");
            } else if (path.equals("/game-auth/device-key") && method.equals("GET")) {
                DeviceKey key = null;
                for (DeviceKey candidate : deviceKeys.values()) {
                    if (candidate.approveCode.equals(form(query == null ? "" : query).get("c"))) key = candidate;
                }
                page(exchange, key == null ? "Unknown request." : "<form method=post>Device key request " + key.verificationCode
                        + " (" + key.status + ") <button>Approve</button></form>");
            } else if (path.equals("/client/sign-in") && method.equals("POST")) {
                Map<String, String> form = form(body);
                Pairing pairing = null;
                for (Pairing candidate : pairings.values()) {
                    if (candidate.userCode.equals(form.get("user_code"))) pairing = candidate;
                }
                if (pairing == null || !pairing.status.equals("pending")) {
                    reply(exchange, 404, "{\"error\":\"unknown code\"}");
                    return;
                }
                if ("deny".equals(form.get("action"))) {
                    pairing.status = "denied";
                } else {
                    pairing.session = new Session();
                    sessions.put(pairing.session.token, pairing.session);
                    pairing.status = "approved";
                }
                reply(exchange, 200, "{\"status\":\"" + pairing.status + "\"}");
            } else if (path.equals("/game-auth/device-key") && method.equals("POST")) {
                Map<String, String> form = form(query == null ? "" : query);
                for (DeviceKey key : deviceKeys.values()) {
                    if (key.approveCode.equals(form.get("c")) && key.status.equals("pending")) {
                        key.status = "deny".equals(form.get("action")) ? "rejected" : "verified";
                        reply(exchange, 200, "{\"status\":\"" + key.status + "\"}");
                        return;
                    }
                }
                reply(exchange, 404, "{\"error\":\"unknown request\"}");
            } else if (path.equals("/received") && method.equals("GET")) {
                StringBuilder kept = new StringBuilder();
                received.forEach((key, bodies) -> kept.append(kept.length() == 0 ? "" : ",")
                        .append('"').append(key).append("\":[").append(String.join(",", bodies)).append(']'));
                reply(exchange, 200, "{" + kept + "}");
            } else if (path.startsWith("/api/client-auth/")) {
                clientAuth(exchange, method, path.substring("/api/client-auth/".length()), body);
            } else if (path.startsWith("/api/game-auth/passkey/browser/")) {
                passkey(exchange, path.substring("/api/game-auth/passkey/browser/".length()), body);
            } else {
                reply(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    static void clientAuth(HttpExchange exchange, String method, String path, String body) throws IOException {
        if (path.equals("pair/initiate")) {
            Pairing pairing = new Pairing(string(body, "installation_id"));
            pairings.put(pairing.deviceCode, pairing);
            reply(exchange, 200, "{\"device_code\":\"" + pairing.deviceCode + "\",\"user_code\":\"" + pairing.userCode
                    + "\",\"verification_uri\":\"" + origin(exchange) + "/client/sign-in\",\"expires_in\":600,\"interval\":1}");
            return;
        }
        if (path.equals("pair/poll")) {
            Pairing pairing = pairings.get(string(body, "device_code"));
            if (pairing == null || !pairing.installationId.equals(string(body, "installation_id"))) {
                reply(exchange, 404, "{}");
                return;
            }
            String status = pairing.expiresAt <= now() && pairing.status.equals("pending") ? "expired" : pairing.status;
            if (!status.equals("pending")) pairings.remove(pairing.deviceCode);
            reply(exchange, 200, status.equals("approved")
                    ? "{\"status\":\"approved\",\"token\":\"" + pairing.session.token + "\"," + sessionFields(pairing.session) + "}"
                    : "{\"status\":\"" + status + "\"}");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = auth == null || !auth.startsWith("Bearer ") ? null : sessions.get(auth.substring(7));
        if (session == null || session.expiresAt <= now()) {
            reply(exchange, 401, "{}");
            return;
        }
        if (method.equals("POST") && (path.equals("login-ticket") || path.startsWith("logs/"))) {
            received.computeIfAbsent(path, key -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(body);
            if (path.equals("login-ticket")) System.out.println("[account stand-in] login-ticket " + body);
        }
        Matcher account = Pattern.compile("accounts/(\\d+)/(favorite|appearance)").matcher(path);
        if (path.equals("session") && method.equals("GET")) {
            reply(exchange, 200, "{" + sessionFields(session) + "}");
        } else if (path.equals("session") && method.equals("DELETE")) {
            sessions.remove(session.token);
            reply(exchange, 200, "{}");
        } else if (path.equals("accounts")) {
            StringBuilder list = new StringBuilder();
            synchronized (characters) {
                // Favourites first, each group in link order.
                for (Character character : characters.values().stream()
                        .sorted((x, y) -> Boolean.compare(y.favorite, x.favorite)).toList()) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(character.id)
                            .append(",\"username\":\"").append(character.username).append("\",\"favorite\":")
                            .append(character.favorite).append(",\"last_played_at\":")
                            .append(character.lastPlayedAt == null ? "null" : "\"" + character.lastPlayedAt + "\"").append('}');
                }
            }
            reply(exchange, 200, "{\"accounts\":[" + list + "]}");
        } else if (account.matches()) {
            Character character = characters.get(Long.parseLong(account.group(1)));
            if (character == null) {
                reply(exchange, 404, "{}");
            } else if (account.group(2).equals("favorite") && method.equals("PUT")) {
                character.favorite = body.replace(" ", "").contains("\"favorite\":true");
                reply(exchange, 200, "{}");
            } else {
                reply(exchange, 200, "{\"gender\":" + character.gender + ",\"appearance\":" + ints(character.appearance)
                        + ",\"colors\":" + ints(character.colors) + "}");
            }
        } else if (path.equals("login-ticket") && method.equals("POST")) {
            String username = string(body, "game_username");
            Character character = null;
            for (Character candidate : characters.values()) {
                if (candidate.username.equals(username)) character = candidate;
            }
            String resume = body.contains("\"resume_attempt_id\"") ? string(body, "resume_attempt_id") : null;
            if (character == null) {
                reply(exchange, 403, "{}");
            } else if (resume != null && !resume.equals(session.attempts.get(username))) {
                reply(exchange, 409, "{}");
            } else {
                String attempt = UUID.randomUUID().toString();
                session.attempts.put(username, attempt);
                character.lastPlayedAt = Instant.now().toString();
                session.expiresAt = Math.max(session.expiresAt, now() + 3600);
                reply(exchange, 200, "{\"ticket\":\"" + ticket(username, body) + "\",\"attempt_id\":\"" + attempt + "\",\"password_required\":"
                        + character.passwordRequired + ",\"idle_expires_at\":" + session.expiresAt + "}");
            }
        } else if (path.equals("logs/config")) {
            reply(exchange, 200, "{\"level\":\"INFO\",\"performance_schema\":0}");
        } else if (path.equals("logs/errors")) {
            reply(exchange, 200, "{\"ok\":true,\"artifact_uuid\":\"" + string(body, "artifact_uuid")
                    + "\",\"payload_sha256\":\"" + string(body, "payload_sha256") + "\"}");
        } else if (path.equals("logs/performance")) {
            reply(exchange, 200, "{\"level\":\"INFO\",\"performance_schema\":0}");
        } else if (path.startsWith("logs/")) {
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    static void passkey(HttpExchange exchange, String operation, String body) throws IOException {
        if (operation.equals("start")) {
            DeviceKey key = new DeviceKey();
            key.challengeId = string(body, "challenge_id");
            deviceKeys.put(key.deviceCode, key);
            reply(exchange, 200, "{\"status\":\"pending\",\"device_code\":\"" + key.deviceCode + "\",\"verification_code\":\""
                    + key.verificationCode + "\",\"approve_url\":\"" + origin(exchange) + "/game-auth/device-key?c="
                    + key.approveCode + "\",\"expires_in\":180}");
        } else if (operation.equals("poll")) {
            DeviceKey key = deviceKeys.get(string(body, "device_code"));
            if (key == null) {
                reply(exchange, 200, "{\"status\":\"expired\"}");
            } else if (key.status.equals("verified")) {
                deviceKeys.remove(key.deviceCode);
                reply(exchange, 200, "{\"status\":\"verified\",\"shift_token\":\""
                        + (ticketSecret == null ? alnum(48) : sign("shift:" + key.challengeId))
                        + "\",\"absolute_expires_at\":\"" + Instant.ofEpochSecond(now() + 3600) + "\"}");
            } else {
                reply(exchange, 200, "{\"status\":\"" + key.status + "\"}");
            }
        } else {
            reply(exchange, 404, "{}");
        }
    }

    static String sessionFields(Session session) {
        return "\"session_id\":\"" + session.id + "\",\"user\":{\"id\":" + USER_ID + ",\"name\":\"" + USER_NAME
                + "\"},\"expires_at\":" + session.expiresAt;
    }

    /** The string value of a top-level key in the client's flat JSON bodies. */
    static String string(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) throw new IllegalArgumentException(key);
        return matcher.group(1);
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static String ints(int[] values) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) text.append(i == 0 ? "" : ",").append(values[i]);
        return text.append(']').toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String ticket(String username, String body) {
        if (ticketSecret == null) return hex(32);
        Matcher world = Pattern.compile("\"world_id\"\\s*:\\s*(\\d+)").matcher(body);
        return sign(username + ":" + (world.find() ? world.group(1) : ""));
    }

    /** hex(HMAC-SHA256(ticket secret, text)). */
    static String sign(String text) {
        javax.crypto.Mac mac;
        try {
            mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(ticketSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder signature = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            signature.append(String.format("%02x", b & 0xff));
        }
        return signature.toString();
    }

    static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte b : random) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    static String alnum(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return text.toString();
    }

    static String pick(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return text.toString();
    }

    /** The address the client called this stand-in on, for the pages it sends a browser to. */
    static String origin(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** A plain page for the browser. */
    static void page(HttpExchange exchange, String html) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><title>Xyren sign-in</title>" + html).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
