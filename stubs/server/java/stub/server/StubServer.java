/*
 * Stand-in for the app's backend (the server behind http://203.0.113.10:128 and http://203.0.113.56:128).
 * The app reaches it through the JVM HTTP proxy settings; both hosts share one state. This class holds the
 * HTTP side: routing (paths matched without regard to case), the {code,msg,data} envelope, the multipart
 * avatar upload, placeholder images and the update package download.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stub.server.Api.Endpoint;
import static stub.server.Api.Reply;

/** The backend stand-in: start one per test, read its state with db(), stop it afterwards. */
public final class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String UPLOAD_HEAD = "memberinterface/setuserheadimg";

    private final Db db;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final MemberApi member;
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port) throws IOException {
        db = Db.load();
        member = new MemberApi(db);
        member.routes(routes);
        new ShopApi(db).routes(routes);
        new OrderApi(db).routes(routes);
        new AccountApi(db).routes(routes);
        new ContentApi(db).routes(routes);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Fresh state from seed.json, on an ephemeral port; points the JVM HTTP proxy at it. */
    public static StubServer start() {
        return start(0);
    }

    private static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(s.port()));
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server cannot start", e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The last SMS code issued for phone and smstype (1 register, 2 reset password, 3 bind), or null. */
    public String smsCode(String phone, int smstype) {
        synchronized (db) {
            return db.smsIssued.get(phone + "#" + smstype);
        }
    }

    /** The live state (users, products, carts, orders, ...), as loaded from seed.json and changed since. */
    public JsonObject db() {
        return db.root;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8128;
        StubServer s = start(port);
        System.out.println("stub server listening on 127.0.0.1:" + s.port()
                + " (use it as the HTTP proxy for http://203.0.113.10:128 and http://203.0.113.56:128)");
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.ROOT);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (lower.startsWith("/interface/")) {
                String key = lower.substring("/interface/".length());
                while (key.endsWith("/")) {
                    key = key.substring(0, key.length() - 1);
                }
                api(ex, key, body);
            } else if (ex.getRequestMethod().equalsIgnoreCase("GET") || ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
                get(ex, path);
            } else {
                send(ex, 404, "application/json; charset=utf-8", envelope(0, "接口不存在", null));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", envelope(999, "服务器内部错误", null));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String key, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (key.equals(UPLOAD_HEAD)) {
            JsonObject reply;
            Map<String, byte[]> parts = type.toLowerCase(Locale.ROOT).startsWith("multipart/")
                    ? Multipart.parse(body, Multipart.boundary(type)) : new HashMap<>();
            JsonObject fields;
            try {
                fields = parts.containsKey("data") ? request(parts.get("data")) : request(body);
            } catch (RuntimeException e) {
                fields = new JsonObject();
            }
            synchronized (db) {
                reply = member.setHeadImg(fields, parts.get("image"));
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Endpoint ep = routes.get(key);
        if (ep == null) {
            send(ex, 404, "application/json; charset=utf-8", envelope(0, "接口不存在", null));
            return;
        }
        JsonObject q;
        try {
            q = request(body);
        } catch (RuntimeException e) {
            send(ex, 200, "application/json; charset=utf-8", envelope(0, "参数格式错误", null));
            return;
        }
        Reply r;
        synchronized (db) {
            try {
                r = ep.call(q);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Reply(999, "服务器内部错误", null);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", envelope(r.code, r.msg, r.data));
    }

    /** The request fields: {"data":"<json text>"} or {"data":{...}}, or the plain fields; {} when empty. */
    static JsonObject request(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        JsonElement data = root.get("data");
        if (data == null) {
            return root;
        }
        if (data.isJsonObject()) {
            return data.getAsJsonObject();
        }
        if (data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) {
            String inner = data.getAsString().trim();
            return inner.isEmpty() ? new JsonObject() : JsonParser.parseString(inner).getAsJsonObject();
        }
        return new JsonObject();
    }

    private static byte[] envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data == null ? new JsonPrimitive("") : data);
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---- GET: uploaded avatars, the update package, placeholder images --------------------------

    private void get(HttpExchange ex, String path) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        byte[] upload;
        synchronized (db) {
            upload = db.uploads.get(lower);
        }
        if (upload != null) {
            boolean png = upload.length > 4 && upload[1] == 'P' && upload[2] == 'N' && upload[3] == 'G';
            send(ex, 200, png ? "image/png" : "image/jpeg", upload);
            return;
        }
        if (lower.startsWith("/upload/apk/")) {
            Path file = db.dir.resolve("files").resolve(path.substring(path.lastIndexOf('/') + 1));
            if (Files.isRegularFile(file)) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        send(ex, 200, "image/png", placeholder(path));
    }

    /** A 120x120 PNG of one colour chosen from the path. */
    static byte[] placeholder(String path) {
        int h = path.hashCode();
        float hue = Math.floorMod(h, 360) / 360f;
        int rgb = Color.HSBtoRGB(hue, 0.45f, 0.85f);
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[120 * 120];
        Arrays.fill(pixels, rgb);
        img.setRGB(0, 0, 120, 120, pixels, 0, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
