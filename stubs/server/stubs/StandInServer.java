/*
 * StandInServer - a stand-in, NOT the real servers.
 *
 * The app talks to IPTV servers (M3U lists, XMLTV guides, channel logos, HLS streams,
 * an Xtream Codes panel) and to its own backup server. None of those can be had here,
 * so this small local HTTP server plays their part for tests and manual runs.
 * It answers only from its data folder (see stubs/data/README.md) and from what was posted.
 *
 * Run: java stubs/server/stubs/StandInServer.java [port=8080] [dataDir=stubs/data]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;

public class StandInServer {
    private static final Pattern TIME = Pattern.compile("\\{\\{TIME:(-?\\d+)}}");
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
    private static final Map<String, String> TYPES = Map.of(
            "m3u", "audio/x-mpegurl", "m3u8", "application/vnd.apple.mpegurl",
            "xml", "application/xml", "png", "image/png", "aac", "audio/aac", "json", "application/json");
    private static final String AUTH_FAILED = "{\"user_info\":{\"auth\":0}}";

    private final Path dataDir;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    private final Map<String, String> backupTypes = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public List<String> requests() {
        return List.copyOf(requests);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(Path.of(args.length > 1 ? args[1] : "stubs/data"));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StandInServer (stand-in, not the real servers) at " + s.base());
        Thread.currentThread().join();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String ua = ex.getRequestHeaders().getFirst("User-Agent");
            requests.add(ex.getRequestMethod() + " " + uri.getRawPath()
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + " UA=" + (ua == null ? "" : ua));
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            boolean get = ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD");
            if (path.equals("/kopia.php")) backup(ex, q.get("code"));
            else if (!get) send(ex, 405, "text/plain", "method not allowed\n");
            else if (path.equals("/player_api.php")) playerApi(ex, q);
            else if (path.equals("/xmltv.php")) {
                if (authorized(q.get("username"), q.get("password"))) sendFile(ex, "guide.xml", 200);
                else send(ex, 200, TYPES.get("json"), AUTH_FAILED);
            } else if (path.startsWith("/live/")) live(ex, path.split("/"));
            else sendFile(ex, path.substring(1), 404);
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", "bad request\n");
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!authorized(q.get("username"), q.get("password"))) { send(ex, 200, TYPES.get("json"), AUTH_FAILED); return; }
        String xtream = xtream(), action = q.getOrDefault("action", "");
        String body = switch (action) {
            case "get_live_categories" -> member(xtream, "categories");
            case "get_live_streams" -> member(xtream, "streams");
            case "" -> "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"username\":" + member(xtream, "username") + "}}";
            // Any other action, such as a VOD or series listing, gets an empty JSON array here,
            // while a real Xtream Codes panel returns that action's data.
            default -> "[]";
        };
        send(ex, 200, TYPES.get("json"), body);
    }

    private void live(HttpExchange ex, String[] parts) throws IOException {
        // parts: "", "live", user, pass, "<id>.m3u8"
        if (parts.length != 5 || !parts[4].endsWith(".m3u8")) { send(ex, 404, "text/plain", "not found\n"); return; }
        if (!authorized(parts[2], parts[3])) { send(ex, 403, "text/plain", "forbidden\n"); return; }
        String id = parts[4].substring(0, parts[4].length() - ".m3u8".length());
        for (String stream : elements(member(xtream(), "streams"))) {
            String sid = member(stream, "stream_id");
            // Every stream id listed in xtream.json gets the same stream/index.m3u8, while a real
            // Xtream Codes panel gives each live stream its own playlist; an id not in the list
            // gives 404.
            if (sid != null && unquote(sid).equals(id)) { sendFile(ex, "stream/index.m3u8", 404); return; }
        }
        send(ex, 404, "text/plain", "not found\n");
    }

    private void backup(HttpExchange ex, String code) throws IOException {
        if (code == null || code.isEmpty()) { send(ex, 400, "text/plain", "missing code\n"); return; }
        switch (ex.getRequestMethod()) {
            case "POST" -> {
                backups.put(code, ex.getRequestBody().readAllBytes());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                backupTypes.put(code, type == null ? "application/octet-stream" : type);
                send(ex, 200, TYPES.get("json"), "{\"ok\":true}");
            }
            case "GET" -> {
                byte[] body = backups.get(code);
                if (body == null) send(ex, 404, "text/plain", "no backup for this code\n");
                else send(ex, 200, backupTypes.get(code), body);
            }
            default -> send(ex, 405, "text/plain", "method not allowed\n");
        }
    }

    // ---- files and templating ----

    /** Serves dataDir/rel (templated if text); X.gz is made from X when only X exists. */
    private void sendFile(HttpExchange ex, String rel, int missingCode) throws IOException {
        Path file = resolve(rel);
        if (file == null && rel.endsWith(".gz") && (file = resolve(rel.substring(0, rel.length() - 3))) != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(buf)) { gz.write(read(file)); }
            send(ex, 200, "application/gzip", buf.toByteArray());
        } else if (file == null) {
            send(ex, missingCode, "text/plain", "not found\n");
        } else {
            String name = file.getFileName().toString(), ext = name.substring(name.lastIndexOf('.') + 1);
            send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), read(file));
        }
    }

    private Path resolve(String rel) {
        Path p = dataDir.resolve(rel).normalize();
        return p.startsWith(dataDir) && Files.isRegularFile(p) ? p : null;
    }

    private byte[] read(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        if (!name.matches(".*\\.(m3u|m3u8|xml|json)")) return bytes;
        return template(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    private String template(String text) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
        text = text.replace("{{BASE}}", base());
        Matcher m = TIME.matcher(text);
        return m.replaceAll(r -> now.plusMinutes(Long.parseLong(r.group(1))).format(XMLTV));
    }

    // ---- Xtream data: a tiny JSON reader that cuts out raw values ----

    private String xtream() throws IOException {
        Path file = resolve("xtream.json");
        if (file == null) throw new IllegalStateException("xtream.json missing in " + dataDir);
        return new String(read(file), StandardCharsets.UTF_8);
    }

    private boolean authorized(String user, String pass) throws IOException {
        String x = xtream();
        return user != null && pass != null
                && user.equals(unquote(member(x, "username"))) && pass.equals(unquote(member(x, "password")));
    }

    /** Raw JSON text of member {@code key} of the object {@code json}, or null. */
    static String member(String json, String key) {
        int i = skipWs(json, 0) + 1; // past '{'
        while ((i = skipWs(json, i)) < json.length() && json.charAt(i) == '"') {
            int keyEnd = skipValue(json, i);
            int valStart = skipWs(json, skipWs(json, keyEnd) + 1); // past ':'
            int valEnd = skipValue(json, valStart);
            if (unquote(json.substring(i, keyEnd)).equals(key)) return json.substring(valStart, valEnd);
            i = skipWs(json, valEnd) + 1; // past ','
        }
        return null;
    }

    /** Raw JSON text of each element of the array {@code json}. */
    static List<String> elements(String json) {
        List<String> out = new ArrayList<>();
        int i = skipWs(json, 0) + 1; // past '['
        while ((i = skipWs(json, i)) < json.length() && json.charAt(i) != ']') {
            int end = skipValue(json, i);
            out.add(json.substring(i, end));
            i = skipWs(json, end) + 1; // past ','
        }
        return out;
    }

    private static int skipValue(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') { inString = false; if (depth == 0) return i + 1; }
            } else if (c == '"') inString = true;
            else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') { if (depth == 0) return i; if (--depth == 0) return i + 1; }
            else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) return i;
        }
        return i;
    }

    private static int skipWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static String unquote(String v) {
        return v != null && v.length() >= 2 && v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    // ---- HTTP helpers ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
