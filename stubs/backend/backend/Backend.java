// Stand-in for the app's backend server, which cannot be had here. Core: HTTP server, routing,
// request parsing, token lookup, JSON envelope, seed data, clock and the Java API used by tests.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    public static final ZoneId ZONE = ZoneId.systemDefault();
    static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One endpoint. Return ok(...)/raw(...); throw fail(...) for a code-0 answer. */
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    public static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Thrown by handlers; answered as {"code":0,"msg":message}. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    public final Properties seed;
    public final User.Store users = new User.Store();
    final AccountApi account;
    final QuizApi quiz;
    final RewardAdApi ads;
    final PromotionApi promotion;
    final WechatApi wechat;
    final ShortVideoApi shortVideo;
    private final HttpServer server;
    /** The same routes over https: the app plays only https videos. */
    private final HttpsServer media;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Reply> files = new HashMap<>();
    private long clockOffsetMillis;

    private Backend(int port) throws IOException {
        seed = load("backend.seed", "seed.properties");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        media = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.setHttpsConfigurator(new HttpsConfigurator(tls()));
        media.setExecutor(pool);
        media.createContext("/", this::serve);
        account = new AccountApi(this);
        quiz = new QuizApi(this);
        ads = new RewardAdApi(this);
        promotion = new PromotionApi(this);
        wechat = new WechatApi(this);
        shortVideo = new ShortVideoApi(this);
        server.start();
        media.start();
    }

    /** The key prep.sh makes with keytool (build/tls/backend.p12, or the path in backend.keystore). */
    private static SSLContext tls() throws IOException {
        char[] password = "stand-in".toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("backend.keystore", "build/tls/backend.p12")))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- Java API for tests and main ----

    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int mediaPort() {
        return media.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        media.stop(0);
        pool.shutdownNow();
    }

    public synchronized void setLatestVersion(int versionCode, String name, String content) {
        account.setLatestVersion(versionCode, name, content, false);
    }

    public synchronized void setLatestVersion(int versionCode, String name, String content, boolean forceUpdate) {
        account.setLatestVersion(versionCode, name, content, forceUpdate);
    }

    /** Moves the server clock forward (days: 86400 s); SMS expiry, daily limits and sign-in follow it. */
    public synchronized void advanceTime(long seconds) {
        clockOffsetMillis += seconds * 1000L;
    }

    /** The last SMS code sent for (mobile, event) and not yet used up, or null. */
    public synchronized String lastCode(String mobile, String event) {
        return account.lastCode(mobile, event);
    }

    /** Registers a password account (or resets the password of an existing one). */
    public synchronized User addUser(String mobile, String password) {
        User user = users.byMobile(mobile);
        if (user == null) user = users.create(mobile, now());
        user.setPassword(password);
        return user;
    }

    /** Test input: the user signs in today and watches ads cash ads through to the reward. */
    public synchronized void activeDay(User user, int ads) {
        user.signs.put(today(), "normal");
        this.ads.credit(user, ads);
    }

    /** The user confirms in WeChat the no-confirm payout authorization last offered; false when none was. */
    public synchronized boolean confirmTransferAuthorization(int userId) {
        return wechat.confirmAuthorization(userId);
    }

    public static void main(String[] args) {
        Backend backend = start(Integer.parseInt(args[0]));
        System.out.println("backend stand-in listening on http://127.0.0.1:" + backend.port());
    }

    // ---- wiring used by the API classes ----

    void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** Serves bytes at a GET path (uploads, the update APK, the splash image). */
    void serveFile(String path, String type, byte[] bytes) {
        files.put(path, new Reply(200, type, bytes));
    }

    public static Reply ok(Object data) {
        return ok("ok", data);
    }

    public static Reply ok(String msg, Object data) {
        return envelope(200, 1, msg, data);
    }

    public static Fail fail(String msg) {
        return new Fail(msg);
    }

    static Reply envelope(int status, int code, String msg, Object data) {
        Map<String, Object> root = map("code", code, "msg", msg, "data", data);
        return new Reply(status, "application/json; charset=utf-8", json(root).getBytes(StandardCharsets.UTF_8));
    }

    /** map("a", 1, "b", "x") as an ordered map. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    String seed(String key, String fallback) {
        return seed.getProperty(key, fallback).trim();
    }

    int seedInt(String key, int fallback) {
        return Integer.parseInt(seed(key, String.valueOf(fallback)));
    }

    synchronized long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    LocalDate today() {
        return day(now());
    }

    static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZONE).toLocalDate();
    }

    static String dateTime(long millis) {
        return DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZONE));
    }

    static String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static boolean isMobile(String mobile) {
        return mobile.matches("^1\\d{10}$");
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(this, exchange);
            String key = req.method + " " + req.path;
            synchronized (this) {
                Handler handler = routes.get(key);
                if (handler != null) {
                    reply = handler.handle(req);
                } else if ("GET".equals(req.method) && files.containsKey(req.path)) {
                    reply = files.get(req.path);
                } else if (routes.keySet().stream().anyMatch(k -> k.endsWith(" " + req.path))) {
                    reply = envelope(405, 0, "请求方式不正确", null);
                } else {
                    reply = envelope(404, 0, "接口不存在", null);
                }
            }
        } catch (Fail f) {
            reply = envelope(200, 0, f.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            reply = envelope(500, 0, "服务器内部错误：" + e, null);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** One parsed request: query and form parameters merged (form wins), headers, raw body. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final byte[] body;
        private final Backend backend;
        private final HttpExchange exchange;

        Req(Backend backend, HttpExchange exchange) throws IOException {
            this.backend = backend;
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase();
            path = exchange.getRequestURI().getPath();
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            parseForm(exchange.getRequestURI().getRawQuery());
            if (header("Content-Type").toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        public String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        /** Trimmed parameter, "" when absent. */
        public String param(String name) {
            return raw(name).trim();
        }

        /** Parameter exactly as sent (passwords), "" when absent. */
        public String raw(String name) {
            return params.getOrDefault(name, "");
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The logged-in user from the token header; fails with "请登录后操作" otherwise. */
        public User user() {
            User user = backend.users.byToken(header("token").trim());
            if (user == null) throw fail("请登录后操作");
            return user;
        }

        /** "http://host:port" as the client addressed this server. */
        public String baseUrl() {
            String host = header("Host");
            return "http://" + (host.isEmpty() ? "127.0.0.1:" + backend.port() : host);
        }

        /** "https://host:port" of the https listener, on the host the client addressed. */
        public String mediaUrl() {
            return baseUrl().replaceFirst("^http:", "https:").replaceFirst(":\\d+$", "") + ":" + backend.mediaPort();
        }

        /** A multipart/form-data part by field name, or null. */
        public Part part(String field) {
            String type = header("Content-Type");
            int at = type.indexOf("boundary=");
            if (!type.toLowerCase().startsWith("multipart/form-data") || at < 0) return null;
            String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
            int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            while (start >= 0) {
                int headStart = start + delimiter.length; // past "--boundary\r\n"
                int headEnd = indexOf(body, blank, headStart);
                if (headEnd < 0) return null;
                int end = indexOf(body, delimiter, headEnd + 4);
                if (end < 0) return null;
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                if (head.contains("name=\"" + field + "\"")) {
                    return new Part(headerValue(head, "filename=\""), headerValue(head, "Content-Type: "),
                            Arrays.copyOfRange(body, headEnd + 4, end));
                }
                start = end + 2;
            }
            return null;
        }

        private static String headerValue(String head, String prefix) {
            int at = head.indexOf(prefix);
            if (at < 0) return "";
            int from = at + prefix.length();
            int to = from;
            while (to < head.length() && head.charAt(to) != '"' && head.charAt(to) != '\r') to++;
            return head.substring(from, to).trim();
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    public record Part(String filename, String type, byte[] data) {
    }

    // ---- JSON writer (Map, Collection, String, Number, Boolean, null) ----

    public static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            out.append(value);
        } else if (value instanceof Number number) {
            double d = number.doubleValue();
            out.append(Double.isFinite(d) ? Double.toString(d) : "null");
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            boolean first = true;
            for (Object item : list) {
                if (!first) out.append(',');
                first = false;
                writeJson(out, item);
            }
            out.append(']');
        } else {
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    // ---- seed ----

    /** stubs/backend/NAME from the working directory, or the path in the system property. */
    static Properties load(String property, String name) throws IOException {
        Path file = Path.of(System.getProperty(property, "stubs/backend/" + name));
        InputStream in = Files.exists(file) ? Files.newInputStream(file) : Backend.class.getResourceAsStream("/" + name);
        if (in == null) throw new IOException(name + " not found: " + file.toAbsolutePath());
        Properties properties = new Properties();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /** A file shipped beside the seed file (the placeholder pictures). */
    static byte[] shipped(String name) throws IOException {
        return Files.readAllBytes(Path.of(System.getProperty("backend.seed", "stubs/backend/seed.properties")).resolveSibling(name));
    }
}
