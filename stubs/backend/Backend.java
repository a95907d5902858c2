/*
 * Stand-in for the app's backend: the four hosts its clients call (notices.example, voice.example,
 * service.example, assistant.example) as one small HTTPS server, told apart by the Host header.
 * It keeps its state in memory and the calls change it: the account (a sign-in stand-in, set in
 * stubs/backend.properties), sessions with expiry, voice tokens, the notice queue with claims,
 * preferences and acks, notice audio, artifacts with their actions, browser commands and results,
 * uploads, playlists (stubs/backend-data.json), the player's pair code, and Hermes' session cookie
 * and projects. Its public methods stand for the assistant's side: queue a notice, open an
 * artifact, issue a browser command, sign in to Hermes. The hosts file stubs/hosts and a
 * certificate the build makes carry the code's own https URLs here.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    private static Backend running;

    private final Properties settings = new Properties();
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> notices = new LinkedHashMap<>();
    private final List<String> voiceTokens = new ArrayList<>();
    private final List<JSONObject> actions = new ArrayList<>();
    private final Map<String, JSONObject> browserResults = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<String> hermesSessions = new ArrayList<>();
    private JSONObject active;
    private boolean noticesEnabled = true;
    private boolean voiceRefused;
    private boolean unreachable;
    private String[] answer;
    private String claimFault;
    private int refused;
    private String pairCode;
    private long ttl;

    private Backend() throws Exception {
        try (InputStream in = new FileInputStream("stubs/backend.properties")) { settings.load(in); }
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8));
        reset();
    }

    /** Starts the server once in this process and hands back the running one. */
    public static synchronized Backend start() throws Exception {
        if (running != null) return running;
        Backend backend = new Backend();
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/certs/server.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(backend.settings.getProperty("listen.address"),
                Integer.parseInt(backend.settings.getProperty("listen.port"))), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", backend::handle);
        server.start();
        return running = backend;
    }

    /** Forgets everything the calls changed, as a freshly started server. */
    public synchronized void reset() {
        sessions.clear(); notices.clear(); voiceTokens.clear(); actions.clear();
        browserResults.clear(); uploads.clear(); hermesSessions.clear();
        active = null; noticesEnabled = true; voiceRefused = false; unreachable = false; claimFault = null; answer = null; refused = 0;
        pairCode = digits(); ttl = Long.parseLong(settings.getProperty("session.ttl"));
    }

    public String email() { return settings.getProperty("account.email"); }
    public String password() { return settings.getProperty("account.password"); }

    // ---- The assistant's side and the checks' view of the state ----

    /** Seconds the sessions signed in from now on last. */
    public synchronized void sessionTtl(long seconds) { ttl = seconds; }
    /** Ends every session on the server side. */
    public synchronized void revokeSessions() { sessions.clear(); }
    public synchronized int sessions() { return sessions.size(); }
    public synchronized void refuseVoiceTokens(boolean refused) { voiceRefused = refused; }
    /** The next request, whatever it asks, gets this answer: for checks of the clients' own rules. */
    public synchronized void answerNext(int status, String type, String body) {
        answer = new String[] {String.valueOf(status), type, body};
    }

    /** While set, every connection is dropped unanswered, as from a server out of reach. */
    public synchronized void unreachable(boolean dropped) { unreachable = dropped; }
    public synchronized List<String> voiceTokens() { return new ArrayList<>(voiceTokens); }
    /** null, "refuse" (a 503) or "malformed" (a body of the wrong shape) for the next claims. */
    public synchronized void claimFault(String fault) { claimFault = fault; }
    public synchronized boolean noticesEnabled() { return noticesEnabled; }
    /** How many claims the "refuse" fault has turned away. */
    public synchronized int refused() { return refused; }

    public synchronized String queueNotice(String text) throws Exception {
        String id = "ntc_" + hex(8);
        notices.put(id, new JSONObject().put("id", id).put("source", "hermes").put("status", "complete")
                .put("session", "ses_" + hex(6)).put("execution", "exe_" + hex(6)).put("text", text)
                .put("claims", 0).put("acked", false));
        return id;
    }

    public synchronized boolean acked(String id) throws Exception { return notices.get(id).getBoolean("acked"); }
    public synchronized int claims(String id) throws Exception { return notices.get(id).getInt("claims"); }

    public synchronized String openArtifact(String kind, String title, JSONObject payload) throws Exception {
        String id = "art_" + hex(12);
        active = new JSONObject().put("id", id).put("kind", kind).put("title", title).put("payload", payload);
        return id;
    }

    public synchronized JSONObject active() throws Exception { return active == null ? null : new JSONObject(active.toString()); }

    public synchronized String browserCommand(String command, JSONObject args) throws Exception {
        String id = "cmd_" + hex(6);
        JSONObject order = new JSONObject().put("id", id).put("command", command);
        if (args != null) order.put("args", args);
        active.getJSONObject("payload").put("browser_command", order);
        return id;
    }

    public synchronized JSONObject browserResult(String commandId) { return browserResults.get(commandId); }
    public synchronized List<JSONObject> actions() { return new ArrayList<>(actions); }
    public synchronized byte[] upload(String name) { return uploads.get(name); }
    public synchronized String pairCode() { return pairCode; }

    /** Signs the account in to Hermes, as its login page does, and gives the session cookie. */
    public synchronized String hermesSignIn() {
        String cookie = "hermes_session=" + hex(16);
        hermesSessions.add(cookie);
        return cookie;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (unreachable) return;
                if (answer != null) {
                    String[] given = answer;
                    answer = null;
                    send(exchange, Integer.parseInt(given[0]), given[1], given[2]);
                    return;
                }
                if (host.equals("notices.example") && path.startsWith("/api/mobile/")) notices(exchange, path.substring(12), body);
                else if (host.equals("voice.example") && path.startsWith("/trial/api/mobile/")) voice(exchange, path.substring(18), body);
                else if (host.equals("service.example") && path.startsWith("/hermes-trial/api/mobile/")) service(exchange, method, path.substring(25), body);
                else if (host.equals("assistant.example")) assistant(exchange, method, path, body);
                else send(exchange, 404, "text/plain", "no encontrado");
            }
        } catch (Exception error) {
            send(exchange, 400, "application/json", "{\"ok\": false, \"error\": " + JSONObject.quote(String.valueOf(error.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    private void notices(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("login")) {
            JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (!email().equalsIgnoreCase(login.optString("email")) || !password().equals(login.optString("password"))) {
                json(exchange, 401, new JSONObject().put("error", "credenciales"));
                return;
            }
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
            JSONObject session = new JSONObject().put("token", token).put("owner", "owner-" + email().hashCode())
                    .put("device", "device-" + hex(4)).put("expires", System.currentTimeMillis() / 1000 + ttl);
            sessions.put(token, session);
            json(exchange, 200, session);
        } else if (path.equals("logout") && session(exchange) != null) {
            sessions.remove(bearer(exchange));
            json(exchange, 200, new JSONObject().put("ok", true));
        } else if (session(exchange) == null) {
            json(exchange, 401, new JSONObject().put("error", "sesión"));
        } else {
            send(exchange, 404, "text/plain", "no encontrado");
        }
    }

    private void voice(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (session(exchange) == null) { json(exchange, 401, new JSONObject().put("error", "sesión")); return; }
        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (path.equals("voice-token")) {
            if (voiceRefused) { send(exchange, 503, "application/json", "{}"); return; }
            String token = "vt_" + hex(16);
            voiceTokens.add(token);
            json(exchange, 200, new JSONObject().put("token", token).put("url", "wss://voice.example")
                    .put("room", "room-" + hex(4)).put("ttl", 600));
        } else if (path.equals("preferences")) {
            noticesEnabled = request.getBoolean("enabled");
            json(exchange, 200, new JSONObject().put("enabled", noticesEnabled));
        } else if (path.equals("claim")) {
            if ("refuse".equals(claimFault)) { refused++; send(exchange, 503, "application/json", "{}"); return; }
            if ("malformed".equals(claimFault)) { json(exchange, 200, new JSONObject().put("enabled", "sí")); return; }
            JSONObject event = null;
            for (JSONObject notice : notices.values()) {
                if (!noticesEnabled || notice.getBoolean("acked")) continue;
                notice.put("claim", "clm_" + hex(8)).put("claims", notice.getInt("claims") + 1);
                event = new JSONObject();
                for (String name : new String[] {"id", "source", "status", "session", "execution", "claim", "text"})
                    event.put(name, notice.get(name));
                break;
            }
            json(exchange, 200, new JSONObject().put("enabled", noticesEnabled).put("event", event == null ? JSONObject.NULL : event));
        } else if (path.equals("ack")) {
            JSONObject notice = notices.get(request.getString("id"));
            if (notice == null || !request.getString("claim").equals(notice.optString("claim"))) {
                send(exchange, 409, "application/json", "{}");
                return;
            }
            notice.put("acked", true);
            json(exchange, 200, new JSONObject().put("ok", true));
        } else if (path.equals("audio")) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            JSONObject notice = notices.get(query.get("id"));
            if (notice == null || !String.valueOf(query.get("claim")).equals(notice.optString("claim"))) {
                send(exchange, 409, "application/json", "{}");
                return;
            }
            // Stands for speech made from the notice's text.
            byte[] audio = ("ID3" + notice.getString("text")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
        } else {
            send(exchange, 404, "text/plain", "no encontrado");
        }
    }

    private void service(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        if (session(exchange) == null) { json(exchange, 401, new JSONObject().put("ok", false).put("error", "sesión")); return; }
        JSONObject ok = new JSONObject().put("ok", true);
        if (path.equals("artifact") && method.equals("GET")) {
            json(exchange, 200, ok.put("active", active == null ? JSONObject.NULL : active));
        } else if (path.equals("artifact")) {
            JSONObject action = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (active == null || !active.getString("id").equals(action.optString("id"))) {
                json(exchange, 200, new JSONObject().put("ok", false).put("error", "Artefacto desconocido"));
                return;
            }
            actions.add(action);
            String kind = action.getString("action");
            if (kind.equals("close")) active = null;
            else if (kind.equals("browser_result")) {
                browserResults.put(action.getString("command_id"), action);
                active.getJSONObject("payload").remove("browser_command");
            }
            json(exchange, 200, ok);
        } else if (path.equals("artifact/upload")) {
            Map<String, String[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            String id = parts.get("artifact")[1];
            if (active == null || !active.getString("id").equals(id)) {
                json(exchange, 200, new JSONObject().put("ok", false).put("error", "Artefacto desconocido"));
                return;
            }
            String[] file = parts.get("file");
            byte[] content = file[1].getBytes(StandardCharsets.ISO_8859_1);
            uploads.put(file[0], content);
            json(exchange, 200, ok.put("name", file[0]).put("size", content.length));
        } else if (path.equals("playlists")) {
            JSONArray list = new JSONArray();
            for (JSONObject playlist : playlists()) list.put(summary(playlist));
            json(exchange, 200, ok.put("playlists", list));
        } else if (path.startsWith("playlists/")) {
            for (JSONObject playlist : playlists()) {
                if (playlist.getString("id").equals(path.substring(10))) {
                    json(exchange, 200, ok.put("name", playlist.getString("name")).put("entries", playlist.getJSONArray("entries")));
                    return;
                }
            }
            json(exchange, 200, new JSONObject().put("ok", false).put("error", "Lista desconocida"));
        } else if (path.equals("playlist-search")) {
            String query = form(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "").toLowerCase();
            JSONArray found = new JSONArray();
            for (JSONObject playlist : playlists())
                if (playlist.getString("name").toLowerCase().contains(query)) found.put(summary(playlist));
            json(exchange, 200, ok.put("playlists", found));
        } else if (path.equals("player/pair-code")) {
            json(exchange, 200, ok.put("code", pairCode));
        } else if (path.equals("player/regenerate-code") && method.equals("POST")) {
            pairCode = digits();
            json(exchange, 200, ok.put("code", pairCode));
        } else {
            send(exchange, 404, "text/plain", "no encontrado");
        }
    }

    private void assistant(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        boolean signedIn = false;
        if (cookie != null) for (String part : cookie.split(";\\s*")) signedIn |= hermesSessions.contains(part.trim());
        if (path.equals("/login") && method.equals("POST")) {
            Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
            if (email().equalsIgnoreCase(fields.get("email")) && password().equals(fields.get("password"))) {
                exchange.getResponseHeaders().add("Set-Cookie", hermesSignIn() + "; Path=/; Secure; HttpOnly");
                exchange.getResponseHeaders().set("Location", "https://assistant.example/hermes/");
                send(exchange, 302, "text/plain", "");
            } else {
                send(exchange, 401, "text/html", page("Hermes", "<p>Datos incorrectos.</p>" + LOGIN_FORM));
            }
        } else if (path.equals("/login")) {
            send(exchange, 200, "text/html", page("Hermes", LOGIN_FORM));
        } else if (path.equals("/api/session")) {
            json(exchange, signedIn ? 200 : 401, new JSONObject().put("ok", signedIn));
        } else if (path.equals("/hermes/api/chat/workspaces")) {
            if (!signedIn) json(exchange, 401, new JSONObject().put("error", "sesión"));
            else json(exchange, 200, new JSONObject().put("projects", data.getJSONArray("projects")));
        } else if (path.startsWith("/hermes")) {
            if (signedIn) send(exchange, 200, "text/html", page("Hermes", "<h1>Hermes</h1>"));
            else {
                exchange.getResponseHeaders().set("Location", "https://assistant.example/login");
                send(exchange, 302, "text/plain", "");
            }
        } else {
            send(exchange, 404, "text/plain", "no encontrado");
        }
    }

    private static final String LOGIN_FORM = "<form method=post action=/login><input name=email type=email>"
            + "<input name=password type=password><button>Entrar</button></form>";

    private static String page(String title, String content) {
        return "<!doctype html><meta charset=utf-8><title>" + title + "</title>" + content;
    }

    private JSONObject session(HttpExchange exchange) throws Exception {
        JSONObject session = sessions.get(bearer(exchange));
        if (session != null && session.getLong("expires") <= System.currentTimeMillis() / 1000) {
            sessions.remove(bearer(exchange));
            return null;
        }
        return session;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private List<JSONObject> playlists() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("playlists");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        return list;
    }

    private static JSONObject summary(JSONObject playlist) throws Exception {
        return new JSONObject().put("id", playlist.getString("id")).put("name", playlist.getString("name"))
                .put("count", playlist.getJSONArray("entries").length());
    }

    /** Each part by name: its file name (or null) and its bytes as ISO-8859-1 text. */
    private static Map<String, String[]> multipart(String type, byte[] body) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String[]> parts = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String content = part.substring(split + 4, part.length() - 2);
            parts.put(name.group(1), new String[] {file.find() ? file.group(1) : null, content});
        }
        return parts;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void json(HttpExchange exchange, int status, JSONObject value) throws Exception {
        send(exchange, status, "application/json; charset=utf-8", value.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private String hex(int count) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes(count)) out.append(String.format("%02x", b));
        return out.toString();
    }

    private String digits() { return String.format("%06d", random.nextInt(1_000_000)); }
}
