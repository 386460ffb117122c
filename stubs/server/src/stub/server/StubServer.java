// Server stand-in for tests and runs: HTTP, parameters, multipart uploads, routing, sessions and served files.
package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** Tests only: when true, /v1/charges answers paid. */
    public static volatile boolean chargesPaid = false;

    static final String HOST = "http://app.example";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RND = new SecureRandom();

    interface Handler { Resp handle(Req r) throws Exception; }

    static class Req {
        String method, path;
        Headers headers;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        String p(String k) { String v = params.get(k); return v == null ? "" : v; }
        boolean has(String k) { return params.containsKey(k); }
        int i(String k, int def) { try { return Integer.parseInt(p(k).trim()); } catch (NumberFormatException e) { return def; } }
        long l(String k, long def) { try { return Long.parseLong(p(k).trim()); } catch (NumberFormatException e) { return def; } }
        double d(String k, double def) { try { return Double.parseDouble(p(k).trim()); } catch (NumberFormatException e) { return def; } }
        byte[] file(String k) {
            byte[] f = files.get(k);
            return f == null || f.length == 0 ? null : f;
        }
    }

    static class Resp {
        final int code; final String type; final byte[] body;
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    static Resp json(int code, JSONObject o) {
        return new Resp(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }
    static Resp json(JSONObject o) { return json(200, o); }
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) { throw new RuntimeException(e); }
        return o;
    }
    static Resp ok(Object... kv) {
        Object[] all = new Object[kv.length + 2];
        all[0] = "status";
        all[1] = "success";
        System.arraycopy(kv, 0, all, 2, kv.length);
        return json(obj(all));
    }
    static Resp fail(String msg) { return json(obj("status", "fail", "message", msg)); }
    static Resp badSession() { return fail("invalid session"); }
    static Resp bytes(byte[] b, String type) { return new Resp(200, type, b); }
    static Resp missing() { return new Resp(404, "application/octet-stream", new byte[0]); }

    final State st = new State();
    final File bannerDir;
    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    StubServer(File dataFile) {
        try {
            st.load(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException("stub server data file " + dataFile.getAbsolutePath(), e);
        } catch (Exception e) {
            throw new IllegalStateException("bad stub server data file " + dataFile.getAbsolutePath(), e);
        }
        bannerDir = new File(dataFile.getAbsoluteFile().getParentFile(), "banners");
        new UserHandlers(this).register();
        new ChatHandlers(this).register();
        new WorkHandlers(this).register();
        new ArticleHandlers(this).register();
    }

    void route(String path, Handler h) { routes.put(path, h); }

    public static StubServer start(int port) {
        String data = System.getProperty("stub.data", "stubs/server/data.json");
        StubServer s = new StubServer(new File(data));
        try {
            s.http = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port);
        System.out.println("stub server listening on port " + s.port());
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = parse(ex);
            resp = dispatch(r);
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, obj("status", "fail", "message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.code, head || resp.body.length == 0 ? -1 : resp.body.length);
        if (!head && resp.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(resp.body); }
        ex.close();
    }

    Resp dispatch(Req r) throws Exception {
        if (r.path.startsWith("/upload/")) return serveFile(r.path);
        Handler h = routes.get(r.path);
        if (h == null) return json(404, obj("status", "fail"));
        synchronized (st) { return h.handle(r); }
    }

    static String normalize(String path) {
        String p = path.replaceAll("/{2,}", "/");
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? "/" : p;
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.headers = ex.getRequestHeaders();
        String raw = ex.getRequestURI().toString();
        if (raw.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) raw = raw.substring(raw.indexOf("//") + 2).replaceFirst("^[^/?#]*", "");
        int hash = raw.indexOf('#');
        if (hash >= 0) raw = raw.substring(0, hash);
        int q = raw.indexOf('?');
        r.path = normalize(decode(q < 0 ? raw : raw.substring(0, q), false));
        if (q >= 0) parseForm(raw.substring(q + 1), r);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        if (body.length == 0) return r;
        String ct = r.headers.getFirst("Content-Type");
        String lower = ct == null ? "" : ct.toLowerCase();
        if (lower.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(ct);
            if (m.find()) parseMultipart(body, m.group(1), r);
        } else if (lower.isEmpty() || lower.contains("x-www-form-urlencoded") || lower.startsWith("text/plain")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r);
        }
        return r;
    }

    static String decode(String s, boolean form) {
        try {
            return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return form ? s.replace('+', ' ') : s;
        }
    }

    static void parseForm(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            r.params.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1), true));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"?([^\";\\r\\n]*)\"?");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename\\*?=\"?([^\";\\r\\n]*)\"?");

    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            else if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end - 1 >= start && body[end - 1] == '\n') end--;
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), sepLen = 4;
            if (sep < 0 || sep > end) { sep = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); sepLen = 2; }
            if (sep >= 0 && sep <= end) {
                String head = new String(body, start, sep - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, Math.min(sep + sepLen, end), end);
                Matcher nm = NAME.matcher(head);
                if (nm.find()) {
                    String name = nm.group(1);
                    String type = null;
                    for (String line : head.split("\r?\n"))
                        if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim().toLowerCase();
                    r.files.put(name, data);
                    if (!FILENAME.matcher(head).find() && (type == null || type.startsWith("text/")))
                        r.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- files ----

    /** Stores an upload and answers its absolute URL under the placeholder host. */
    String putFile(String dir, String base, byte[] data) {
        String path = "/upload/" + dir + "/" + base + "_" + (st.nextFile++) + ext(data);
        st.files.put(path, data);
        return HOST + path;
    }

    static String relative(String url) {
        return url.startsWith(HOST + "/") ? url.substring(HOST.length() + 1) : url;
    }

    private Resp serveFile(String path) throws IOException {
        byte[] b;
        synchronized (st) { b = st.files.get(path); }
        if (b == null && (path.startsWith("/upload/articles/") || path.startsWith("/upload/banners/"))) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            File f = new File(bannerDir, name);
            if (!name.isEmpty() && !name.startsWith(".") && f.isFile()) b = Files.readAllBytes(f.toPath());
        }
        return b == null ? missing() : bytes(b, mime(b));
    }

    static String ext(byte[] b) {
        String m = mime(b);
        return m.equals("image/png") ? ".png" : m.equals("image/jpeg") ? ".jpg" : m.equals("audio/3gpp") ? ".3gp"
                : m.equals("video/mp4") ? ".mp4" : ".bin";
    }

    static String mime(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 11 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p')
            return new String(b, 8, 3, StandardCharsets.ISO_8859_1).startsWith("3g") ? "audio/3gpp" : "video/mp4";
        return "application/octet-stream";
    }

    // ---- sessions and helpers ----

    State.User auth(Req r) { return auth(r, "id"); }

    /** The user named by idKey, when `session` is one of that user's live sessions. */
    State.User auth(Req r, String idKey) {
        State.User u = st.users.get(r.i(idKey, -1));
        Integer owner = st.sessions.get(r.p("session"));
        if (u == null || owner == null || owner != u.id) return null;
        u.seen = System.currentTimeMillis();
        return u;
    }

    String newSession(State.User u) {
        String s = token();
        st.sessions.put(s, u.id);
        return s;
    }

    static String token() {
        byte[] b = new byte[16];
        RND.nextBytes(b);
        return hex(b);
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Two lower-case hex digits a byte, as the app's wire format and digests write them. */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String now() { return LocalDateTime.now().format(TIME); }

    static JSONArray arr() { return new JSONArray(); }
}
