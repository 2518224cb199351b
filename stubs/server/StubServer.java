// Stand-in for the app's REST backend (stub server core): routing, parameters, headers, files.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST server: an in-memory JDK HttpServer. Calls are routed on the path after
 * "main.php/" to handlers that the area classes (Accounts, Posts, Comments, People, Stories, Chat, Groups, Calls, Places) register
 * with route()/open(); uploads are saved in a temp dir and served at /files/&lt;name&gt;.
 */
public class StubServer {
    public static final String APP_KEY = "socialapp-android";

    /** A call handler; it runs holding the Store's monitor (long polls may store.wait()). */
    public interface Handler {
        JSONObject handle(Req r) throws Exception;
    }

    /** Thrown by handlers: answered as {"error":{"code","message"}} with the given HTTP status. */
    public static class Fail extends RuntimeException {
        public final int status;
        public final String code;

        public Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static Fail fail(String code, String message) {
        return new Fail(400, code, message);
    }

    /** One request: parameters from the query, form or multipart body, path variables, the signed-in user. */
    public static class Req {
        public final String method, path, base;
        public final Map<String, String> params = new HashMap<>(), vars = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final StubServer server;
        public Store.User me;

        Req(StubServer server, String method, String path, String host) {
            this.server = server;
            this.method = method;
            this.path = path;
            this.base = "http://" + (host == null ? "localhost:" + server.port() : host) + "/";
        }

        /** A path variable or parameter; null when absent, empty-valued "null" counts as absent. */
        public String s(String k) {
            String v = vars.containsKey(k) ? vars.get(k) : params.get(k);
            return v == null || v.equals("null") ? null : v;
        }

        public String s(String k, String def) {
            String v = s(k);
            return v == null ? def : v;
        }

        public String need(String k) {
            String v = s(k);
            if (v == null || v.trim().isEmpty()) throw fail("missing_parameter", k + " is required");
            return v;
        }

        public int i(String k, int def) {
            String v = s(k);
            if (v == null || v.trim().isEmpty()) return def;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw fail("invalid_parameter", k + " must be a number");
            }
        }

        public int i(String k) {
            need(k);
            return i(k, 0);
        }

        public double d(String k) {
            try {
                return Double.parseDouble(need(k).trim());
            } catch (NumberFormatException e) {
                throw fail("invalid_parameter", k + " must be a number");
            }
        }

        /** Saves the uploaded file part and returns its stored name (see Store.url), or null if none was sent. */
        public String file(String part) throws IOException {
            byte[] b = files.get(part);
            if (b == null || b.length == 0) return null;
            String fn = fileNames.getOrDefault(part, ""), ext = "bin";
            Matcher m = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(fn);
            if (m.find()) ext = m.group(1).toLowerCase();
            String name = server.store.next() + "_" + Store.random(6) + "." + ext;
            Files.write(new File(server.dir, name).toPath(), b);
            return name;
        }
    }

    static class Route {
        String method;
        String[] parts;
        boolean open;
        Handler handler;
        int literals;
    }

    private static volatile StubServer current;
    public final Store store = new Store();
    public final File dir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    /** The push messages sent to devices (see Push). */
    public final Push push;

    private StubServer(int port) throws IOException {
        dir = Files.createTempDirectory("stubserver").toFile();
        dir.deleteOnExit();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        new Accounts(this);
        new Posts(this);
        new Comments(this);
        new People(this);
        new Stories(this);
        new Chat(this);
        new Groups(this);
        new Calls(this);
        new Places(this);
        push = new Push(this);
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            current = s;
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("listening on http://localhost:" + s.port() + "/");
    }

    /** Suspends an account on the most recently started server. */
    public static boolean suspend(String username) {
        synchronized (current.store) {
            return current.store.suspend(username);
        }
    }

    /** The last verification code sent to this e-mail by the most recently started server. */
    public static String lastCode(String email) {
        synchronized (current.store) {
            return current.store.lastCodes.get(email.trim().toLowerCase());
        }
    }

    /** Registers a call that needs a valid Auth-Token; pattern segments like {id} become path variables. */
    public void route(String method, String pattern, Handler h) {
        add(method, pattern, h, false);
    }

    /** Registers a call that works without a signed-in user (r.me is set when a valid token is sent). */
    public void open(String method, String pattern, Handler h) {
        add(method, pattern, h, true);
    }

    private void add(String method, String pattern, Handler h, boolean open) {
        Route r = new Route();
        r.method = method;
        r.parts = pattern.split("/");
        r.open = open;
        r.handler = h;
        for (String p : r.parts) if (!p.startsWith("{")) r.literals++;
        routes.add(r);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            int i = path.indexOf("main.php/");
            if (path.startsWith("/files/")) {
                file(ex, path.substring(7));
            } else if (path.equals("/admin/suspend")) {
                Map<String, String> q = new HashMap<>();
                form(ex.getRequestURI().getRawQuery(), q);
                boolean ok = suspend(q.getOrDefault("username", ""));
                send(ex, ok ? 200 : 404, ok ? new JSONObject().put("result", new JSONObject().put("username", q.get("username")).put("suspended", true))
                        : error("invalid_user", "No such user"));
            } else if (i < 0) {
                send(ex, 404, error("not_found", "Unknown path"));
            } else {
                api(ex, path.substring(i + 9));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, error("server_error", String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String rawPath) throws Exception {
        Req r = new Req(this, ex.getRequestMethod(), rawPath, ex.getRequestHeaders().getFirst("Host"));
        if (!APP_KEY.equals(ex.getRequestHeaders().getFirst("App-Key"))) {
            send(ex, 403, error("unauthorized_access", "Missing or wrong App-Key"));
            return;
        }
        String[] seg = rawPath.split("/");
        Route best = null;
        for (Route rt : routes) {
            if (rt.parts.length != seg.length || !(rt.method.equals("*") || rt.method.equals(r.method))) continue;
            boolean ok = true;
            for (int k = 0; k < seg.length && ok; k++) ok = rt.parts[k].startsWith("{") || rt.parts[k].equals(seg[k]);
            if (ok && (best == null || rt.literals > best.literals)) best = rt;
        }
        if (best == null) {
            send(ex, 404, error("not_found", "Unknown call " + r.method + " " + rawPath));
            return;
        }
        for (int k = 0; k < seg.length; k++)
            if (best.parts[k].startsWith("{")) r.vars.put(best.parts[k].substring(1, best.parts[k].length() - 1), decode(seg[k]));
        form(ex.getRequestURI().getRawQuery(), r.params);
        body(ex, r);
        JSONObject out;
        int status = 200;
        synchronized (store) {
            Integer uid = store.tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Auth-Token")));
            Store.User me = uid == null ? null : store.users.get(uid);
            try {
                if (me != null && me.suspended && !best.open) throw new Fail(403, "user_suspended", "This account is suspended");
                if (me == null && !best.open) throw new Fail(401, "unauthorized_access", "Sign in again");
                if (me != null && !me.suspended) {
                    r.me = me;
                    me.seen = System.currentTimeMillis();
                }
                out = best.handler.handle(r);
            } catch (Fail f) {
                status = f.status;
                out = error(f.code, f.getMessage());
            }
        }
        send(ex, status, out);
    }

    static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message == null ? "" : message));
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e < 0) into.put(decode(kv), "");
            else into.put(decode(kv.substring(0, e)), decode(kv.substring(e + 1)));
        }
    }

    private static void body(HttpExchange ex, Req r) throws IOException {
        byte[] b = readAll(ex.getRequestBody());
        if (b.length == 0) return;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && m.find()) multipart(b, m.group(1), r);
        else form(new String(b, StandardCharsets.UTF_8), r.params);
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, mark, 0);
        while (pos >= 0) {
            int start = pos + mark.length + 2;
            int next = indexOf(body, mark, start);
            int head = indexOf(body, crlf2, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            String name = attr(headers, "name"), fn = attr(headers, "filename");
            if (name != null && fn != null) {
                r.files.put(name, data);
                r.fileNames.put(name, fn);
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private void file(HttpExchange ex, String name) throws Exception {
        File f = new File(dir, decode(name));
        if (name.contains("/") || name.contains("..") || !f.isFile()) {
            send(ex, 404, error("not_found", "No such file"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        byte[] b = Files.readAllBytes(f.toPath());
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(200, head ? -1 : b.length);
        if (!head) try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
