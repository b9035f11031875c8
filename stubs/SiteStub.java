/*
 * Stand-in for the app's own site and for the public scoreboards, which can't be had here.
 * Run: java stubs/SiteStub.java PORT DATA_DIR
 * Serves only what the app calls, from the files in DATA_DIR:
 *   GET  /<file>                       the file as it is (data/games.json, data/crests.js, crest images,
 *                                      data/highlights.js, app-version.json)
 *   GET  /konto-api.php?action=me      the prefs of the account whose session the ks_session cookie names
 *   GET  /manager-notify.php           that account's duels (accounts.json: session -> {prefs, duels})
 *   POST /app-push-register.php        register / unregister a push token in push-registrations.json
 *   GET  /scores/<board>/scoreboard?dates=YYYYMMDD
 *                                      the events of scores/<board>.json whose UTC date is that day
 * Anything else: 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SiteStub {
    static Path dir;

    public static void main(String[] args) throws IOException {
        dir = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SiteStub::handle);
        server.start();
        System.out.println("SiteStub on http://127.0.0.1:" + args[0] + " serving " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out = null;
        String type = "application/json; charset=utf-8";
        try {
            if (path.equals("/konto-api.php") && query.contains("action=me")) {
                Map<String, Object> acc = account(ex.getRequestHeaders().getFirst("Cookie"));
                out = json(acc == null ? Map.of("loggedIn", false) : Map.of("loggedIn", true, "prefs", acc.get("prefs")));
            } else if (path.equals("/manager-notify.php")) {
                Map<String, Object> acc = account(ex.getRequestHeaders().getFirst("Cookie"));
                out = json(acc == null ? Map.of("loggedIn", false) : Map.of("loggedIn", true, "duels", acc.getOrDefault("duels", List.of())));
            } else if (path.equals("/app-push-register.php") && ex.getRequestMethod().equals("POST")) {
                out = json(register(body));
            } else if (path.startsWith("/scores/") && path.endsWith("/scoreboard")) {
                String board = path.substring("/scores/".length(), path.length() - "/scoreboard".length());
                out = json(Map.of("events", events(board, param(query, "dates"))));
            } else {
                Path file = dir.resolve(path.substring(1)).normalize();
                if (file.startsWith(dir) && Files.isRegularFile(file)) {
                    out = Files.readAllBytes(file);
                    type = contentType(file.toString());
                }
            }
        } catch (RuntimeException e) {
            System.err.println("SiteStub: " + path + ": " + e);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (out == null ? 404 : 200));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }

    static String param(String query, String name) {
        for (String kv : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return "";
    }

    /** The account of the session that the Cookie header's ks_session names, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> account(String cookie) throws IOException {
        if (cookie == null) return null;
        for (String c : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("ks_session"))
                return (Map<String, Object>) ((Map<String, Object>) read("accounts.json", Map.of())).get(kv[1]);
        }
        return null;
    }

    /** Stores or removes a token's registration; the registrations stay in push-registrations.json. */
    @SuppressWarnings("unchecked")
    static synchronized Map<String, Object> register(String body) throws IOException {
        Map<String, Object> req = (Map<String, Object>) new Json(body).value();
        Object token = req.get("token");
        if (!(token instanceof String) || ((String) token).isEmpty()) return Map.of("ok", false, "error", "token");
        Map<String, Object> all = new LinkedHashMap<>((Map<String, Object>) read("push-registrations.json", Map.of()));
        if ("register".equals(req.get("action"))) {
            Map<String, Object> reg = new LinkedHashMap<>();
            for (String k : List.of("platform", "ver", "lead", "teams")) reg.put(k, req.get(k));
            all.put((String) token, reg);
        } else if ("unregister".equals(req.get("action"))) {
            all.remove(token);
        } else {
            return Map.of("ok", false, "error", "action");
        }
        Files.write(dir.resolve("push-registrations.json"), json(all));
        return Map.of("ok", true);
    }

    /** The board's events whose date (UTC, as the scoreboards give it) falls on YYYYMMDD. */
    @SuppressWarnings("unchecked")
    static List<Object> events(String board, String yyyymmdd) throws IOException {
        List<Object> out = new ArrayList<>();
        if (board.contains("..") || yyyymmdd.length() != 8) return out;
        String day = yyyymmdd.substring(0, 4) + "-" + yyyymmdd.substring(4, 6) + "-" + yyyymmdd.substring(6);
        Map<String, Object> all = (Map<String, Object>) read("scores/" + board + ".json", Map.of());
        for (Object e : (List<Object>) all.getOrDefault("events", List.of()))
            if (String.valueOf(((Map<String, Object>) e).get("date")).startsWith(day)) out.add(e);
        return out;
    }

    static Object read(String name, Object missing) throws IOException {
        Path p = dir.resolve(name);
        return Files.isRegularFile(p) ? new Json(Files.readString(p)).value() : missing;
    }

    static byte[] json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, ((List<?>) v).get(i));
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(v);   // numbers, booleans, null
        }
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Long or Double. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("} expected at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); skip(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("] expected at " + i);
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("value expected at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException(c + " expected at " + (i - 1));
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
