/*
 * Backend replacement server: a stand-in for the app's two backends, which cannot be had here.
 * It answers the user centre (/api/mg/*, /uploadRecord), the speed server (/openapi/*), the three
 * WeChat OAuth calls the app makes (/sns/*, a plain sign-in stand-in), serves the game packages and
 * the update apk (generated at start-up from the data files) and images, and runs the tunnel
 * endpoint that getVpnLine names (a TCP peer on 127.0.0.1 that echoes what it receives).
 * State (users, SMS codes, tickets, sessions, paid time, orders, feedback) lives in memory; games,
 * products and settings come from stubs/server/data/. It binds 127.0.0.1 only.
 * Paid time changes only through the test hooks at the end of this class.
 *
 * Run alone, from the project root:
 *   javac -cp gson.jar -d /tmp/backend stubs/server/backend/BackendServer.java
 *   java -cp /tmp/backend:gson.jar backend.BackendServer 8080
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class BackendServer {

    /** The protocol's private key (PKCS8, Base64). Its public half is the app's RSAUtil.publicKey. */
    static final String PRIVATE_KEY =
            "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgDGToILJH1ZTm5fTpw/s4wKp1MRoWkLy45bxtKsxDpm00kLbd/c3c32sG7F2OexjrQ5tz4GjSfS1nfiHp/L7TxDfGwdRfjQQ7kI7DOV55g+PcLkbIbtEr7dfhu0JK5ZfxeCRQBEMV0DPfcV38yUum5UmdwoBLSnwZ24hzvzy9LQuwdo9J/4IkKJRSWPyLPCaumKQyhdC598Dh9CvII36wvJyDMzyrAoKY3uFj81+a8iUnBmwzQEym4sFj6pG1HhlSRJODnhWWuxSfuoScoB9EnzxNL4ddOx7Qp9lnw77h3lKyFmxPYZwqd+oRAfNF4eYBlEnRSYm9PsMsufjT1EHp8p1kZ4r2pAkSOTyERf/uwIHWX7KdCcTrojhUgsFMTGkFt52Of8jwJ5ELFtEPpwhRXgWJyRZzr9vIijOXZxkkKXPjnIg527ASgr8kyjjlAdUsU9MzXC0E3J83ewCxpLUKaf5scD9tKdYmVDbCRiMygz/RE2GoYjcla4EMcpMd+NEzr84cbn12ZX25UAq37tMLWeqzKqwtFGLuCVhOje54ChZwOcjZ+lVeeYPPxJ4+Uz/Kd7AW6oC0JMT4wokgeADXJalPmgiuzbrsmCQ/OG1+Lnl3krleJibhZTUA0G4VGVIJ0DSZHW/VYwrzC5O/K8DFy7VPeMm4quJVbh2UtrAukfYPJ2JAwn8uTTrE0b4DzkBw+w3f6cRzVIKCrTXVMXmo5RSkd0J7ApBSXSDTqzTpHcsTz/Md992HaHWcXeN5296A3Sh93GJhV33cBDbeOtPqupEerUj0HeIjkYt2P/";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long DAY = 24L * 3600 * 1000;
    /** A cancelled phone or third-party account can't sign up again for this long (the app's warning). */
    private static final long CANCEL_BLOCK = 15 * DAY;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ServerSocket tunnel;
    private final List<Socket> tunnelPeers = new CopyOnWriteArrayList<>();
    private final PrivateKey key;
    private final SecureRandom random = new SecureRandom();
    private final String base;

    private final JsonObject app;
    private final JsonArray games;
    private final JsonArray top;
    private final JsonArray freeIds;
    private final JsonArray products;
    private final Map<String, byte[]> files = new HashMap<>();
    private volatile boolean sendLength = true;
    private boolean holdDownloads;
    private volatile boolean ignoreRange;
    private volatile boolean offerProducts = true;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> ticketOwners = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, long[]> redeemCodes = new HashMap<>();
    private final Map<String, Long> cancelled = new HashMap<>();
    private final Map<String, String> wxTokens = new HashMap<>();
    private final Map<String, String> wxRefreshTokens = new HashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private int nextUser = 10001;
    private int nextOrder = 1;

    static class User {
        String id, phone, openType, unionId;
        /** What the latest login was made with (phone or unionid) and its credential (SMS code or deviceId). */
        String loginName, credential, ticket;
        long periodEnd;
        long pausedRemaining = -1;
        long expiredTime;

        long remaining(long now) {
            return pausedRemaining >= 0 ? pausedRemaining : Math.max(0, periodEnd - now);
        }
    }

    static class Session {
        String id, userId, username;
        int gameId;
        boolean free, open = true;
    }

    static class Order {
        String id, payOrderId, userId;
        JsonObject product;
        int count;
        boolean paid;
    }

    /** One feedback submission: its text fields and its pictures (file name to bytes). */
    public static class Feedback {
        public final Map<String, String> fields;
        public final Map<String, byte[]> pictures;

        Feedback(Map<String, String> fields, Map<String, byte[]> pictures) {
            this.fields = fields;
            this.pictures = pictures;
        }
    }

    static class Call {
        final String path;
        final Map<String, String> params;

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private BackendServer(int port, Path dataDir) throws Exception {
        app = read(dataDir.resolve("app.json"));
        JsonObject g = read(dataDir.resolve("games.json"));
        games = g.getAsJsonArray("games");
        top = g.getAsJsonArray("top");
        freeIds = g.getAsJsonArray("freeIds");
        products = read(dataDir.resolve("products.json")).getAsJsonArray("products");
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));

        InetAddress local = InetAddress.getByName("127.0.0.1");
        tunnel = new ServerSocket(0, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        base = "http://127.0.0.1:" + http.getAddress().getPort();

        for (JsonElement e : games) {
            JsonObject game = e.getAsJsonObject();
            files.put(packagePath(game), gamePackage(game));
        }
        publishUpdate(app.getAsJsonObject("version").get("ver").getAsString(),
                app.getAsJsonObject("version").get("forceUpdate").getAsInt() != 0);
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free one) with the data in stubs/server/data. */
    public static BackendServer start(int port) throws Exception {
        return start(port, Paths.get("stubs/server/data"));
    }

    public static BackendServer start(int port, Path dataDir) throws Exception {
        BackendServer server = new BackendServer(port, dataDir);
        server.http.start();
        Thread accept = new Thread(server::acceptTunnel, "backend-tunnel");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("[backend] " + server.baseUrl() + " (tunnel 127.0.0.1:" + server.tunnelPort() + ")");
    }

    public String baseUrl() {
        return base;
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        dropTunnel();
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new TreeMap<>();
            Map<String, byte[]> parts = new LinkedHashMap<>();
            readParams(ex, params, parts);
            synchronized (this) {
                calls.add(new Call(path, params));
            }
            if (path.startsWith("/pkg/") || path.startsWith("/app/")) {
                sendFile(ex, path);
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image(path));
            } else if (path.startsWith("/web/")) {
                send(ex, 200, "text/html; charset=utf-8",
                        ("<html><body><h1>" + path.substring(5) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                JsonObject reply;
                synchronized (this) {
                    reply = route(path, params, parts);
                }
                if (reply == null) {
                    send(ex, 404, "application/json", "{\"code\":404,\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject route(String path, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
        switch (path) {
            case "/api/mg/checkValid": return checkValid(p);
            case "/api/mg/sendLoginCode": return sendLoginCode(p);
            case "/api/mg/validMobileLogin": return validMobileLogin(p);
            case "/api/mg/thirdLogin": return thirdLogin(p);
            case "/api/mg/bindPhone": return bindPhone(p);
            case "/api/mg/checkLogin": return checkLogin(p);
            case "/api/mg/cancelAccount": return cancelAccount(p);
            case "/api/mg/getSusAuthInfo": return getSusAuthInfo(p);
            case "/api/mg/billingAction": return billingAction(p);
            case "/api/mg/appMenu": return appMenu(p);
            case "/api/mg/products": return products(p);
            case "/api/mg/order": return order(p);
            case "/api/mg/auth": return redeem(p);
            case "/uploadRecord": return uc(true, "ok", null);
            case "/openapi/speedup/mg/listGame.do": return listGame(p);
            case "/openapi/speedup/mg/listGameByTopNum.do": return topList(p);
            case "/openapi/speedup/mg/getGameFreeIds.do": return signed(p) ? sp(0, "ok", freeIds) : badSign();
            case "/openapi/speedup/mg/getPackage": return getPackage(p);
            case "/openapi/speedup/mg/getModel": return getModel(p);
            case "/openapi/speedup/mg/getVpnList.do": return getVpnList(p);
            case "/openapi/speedup/v4/getVpnLine.do": return getVpnLine(p);
            case "/openapi/speedup/v1/beatHeart.do": return beatHeart(p);
            case "/openapi/speedup/v1/disconn.do": return disconn(p);
            case "/openapi/speedup/v1/queryAccountState.do": return queryAccountState(p);
            case "/openapi/speedup/mg/mgSuggest.do": return suggest(p, parts);
            case "/openapi/tools/uploadGameAdapt": return signed(p, "content") ? sp(0, "ok", null) : badSign();
            case "/sns/oauth2/access_token": return wxAccessToken(p);
            case "/sns/oauth2/refresh_token": return wxRefreshToken(p);
            case "/sns/userinfo": return wxUserInfo(p);
            default: return null;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        } catch (IOException ignored) {
            // the client may hang up early (the download probe reads only the headers)
        }
    }

    /** Query parameters, a url-encoded form body, or a multipart body (text fields and files). */
    private static void readParams(HttpExchange ex, Map<String, String> params, Map<String, byte[]> parts) throws IOException {
        parseQuery(ex.getRequestURI().getRawQuery(), params);
        if (!"POST".equals(ex.getRequestMethod())) {
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, parts);
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> parts) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = headerValue(head, "name");
            String fileName = headerValue(head, "filename");
            if (fileName != null) {
                parts.put(decode(fileName), content);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String headerValue(String head, String attribute) {
        int i = head.indexOf(" " + attribute + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + attribute + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + attribute.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- conventions

    /** The user-centre envelope: result, message (always a string), data. */
    private static JsonObject uc(boolean result, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("message", message);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    /** The speed envelope: code, msg, data. */
    private static JsonObject sp(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static JsonObject badSign() {
        JsonObject o = sp(1001, "签名错误", null);
        o.addProperty("result", false);
        o.addProperty("message", "签名错误");
        return o;
    }

    /**
     * The client's signature: md5 over the sorted "k=v" pairs (all but sign and the unsigned keys)
     * joined with "&", followed by the timestamp. Android hashes UTF-8; a JVM host hashes its default
     * charset.
     */
    private static boolean signed(Map<String, String> p, String... unsigned) {
        String sign = p.get("sign");
        String timestamp = p.get("timestamp");
        if (sign == null || timestamp == null) {
            return false;
        }
        TreeMap<String, String> rest = new TreeMap<>(p);
        rest.remove("sign");
        for (String k : unsigned) {
            rest.remove(k);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : rest.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String text = sb.append(timestamp).toString();
        return sign.equals(md5(text, StandardCharsets.UTF_8)) || sign.equals(md5(text, Charset.defaultCharset()));
    }

    static String md5(String text, Charset charset) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(charset))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** Values sent through STURLEncoder (and once more by the OkHttp path) arrive encoded; undo it. */
    private static String unwrap(String value) {
        String v = value == null ? "" : value;
        for (String d = decode(v); !d.equals(v); d = decode(v)) {
            v = d;
        }
        return v;
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private boolean isBlocked(String key) {
        Long at = cancelled.get(key);
        return at != null && System.currentTimeMillis() - at < CANCEL_BLOCK;
    }

    private JsonObject game(int gameId) {
        for (JsonElement e : games) {
            if (e.getAsJsonObject().get("gameId").getAsInt() == gameId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean isFree(int gameId) {
        for (JsonElement e : freeIds) {
            if (e.getAsInt() == gameId) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasArea(JsonObject game, String regionId) {
        for (JsonElement a : game.getAsJsonArray("areaList")) {
            if (a.getAsJsonObject().get("id").getAsString().equals(regionId)) {
                return true;
            }
        }
        return false;
    }

    private String absolute(String url) {
        return url != null && url.startsWith("/") ? base + url : url;
    }

    // ---------------------------------------------------------------- user centre

    private JsonObject checkValid(Map<String, String> p) {
        if (!signed(p)) return badSign();
        String mobile = p.get("mobile");
        if (!isPhone(mobile)) return uc(false, "手机号格式不正确", null);
        if (isBlocked("phone:" + mobile)) return uc(false, "该账号已注销，15天内无法登录和重新注册", null);
        return uc(true, "ok", null);
    }

    private JsonObject sendLoginCode(Map<String, String> p) {
        JsonObject check = checkValid(p);
        if (!check.get("result").getAsBoolean()) return check;
        String mobile = p.get("mobile");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[backend] SMS to " + mobile + ": login code " + code);
        return uc(true, "验证码已发送", null);
    }

    private User newUser() {
        User u = new User();
        u.id = "fm_" + nextUser++;
        u.periodEnd = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    private void login(User u, String loginName, String credential) {
        u.loginName = loginName;
        u.credential = credential;
        u.ticket = token("tk");
        ticketOwners.put(u.ticket, u.id);
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (phone.equals(u.phone)) return u;
        }
        return null;
    }

    private JsonObject validMobileLogin(Map<String, String> p) {
        if (!signed(p)) return badSign();
        String mobile = p.get("mobile");
        String code = p.get("code");
        if (code == null || !code.equals(smsCodes.get(mobile))) return uc(false, "验证码错误", null);
        smsCodes.remove(mobile);
        User u = byPhone(mobile);
        if (u == null) {
            u = newUser();
            u.phone = mobile;
        }
        login(u, mobile, code);
        return uc(true, "登录成功", GSON.toJsonTree(u.id));
    }

    private JsonObject userData(User u) {
        JsonObject data = new JsonObject();
        data.addProperty("userId", u.id);
        data.addProperty("phone", u.phone);
        return data;
    }

    private JsonObject thirdLogin(Map<String, String> p) {
        if (!signed(p)) return badSign();
        String openType = p.get("openType");
        String unionId = p.get("unionId");
        String deviceId = p.get("deviceId");
        if (!("2".equals(openType) || "4".equals(openType)) || unionId == null || unionId.isEmpty()
                || deviceId == null || deviceId.isEmpty()) {
            return uc(false, "参数错误", null);
        }
        if (isBlocked(openType + ":" + unionId)) return uc(false, "该账号已注销，15天内无法登录和重新注册", null);
        User u = null;
        for (User each : users.values()) {
            if (openType.equals(each.openType) && unionId.equals(each.unionId)) u = each;
        }
        if (u == null) {
            u = newUser();
            u.openType = openType;
            u.unionId = unionId;
        }
        login(u, unionId, deviceId);
        return uc(true, "登录成功", userData(u));
    }

    private JsonObject bindPhone(Map<String, String> p) {
        if (!signed(p)) return badSign();
        User u = users.get(p.get("userId"));
        if (u == null) return uc(false, "用户不存在", null);
        String phone = p.get("phone");
        String code = p.get("code");
        if (code == null || !code.equals(smsCodes.get(phone))) return uc(false, "验证码错误", null);
        User owner = byPhone(phone);
        if (owner != null && owner != u) return uc(false, "该手机号已绑定其他账号", null);
        smsCodes.remove(phone);
        if (u.loginName != null && u.loginName.equals(u.phone)) {
            // a phone login is checked with the new phone and code from now on, as the app stores them
            u.loginName = phone;
            u.credential = code;
        }
        u.phone = phone;
        return uc(true, "绑定成功", userData(u));
    }

    private JsonObject checkLogin(Map<String, String> p) {
        if (!signed(p)) return uc(false, "签名错误", null);
        User u = users.get(p.get("userId"));
        if (u == null) return uc(false, "账号不存在或已注销", null);
        if (!String.valueOf(p.get("mobile")).equals(u.loginName) || !String.valueOf(p.get("code")).equals(u.credential)) {
            return uc(false, "您的账号已在其他设备登录", null);
        }
        return uc(true, "ok", null);
    }

    private JsonObject cancelAccount(Map<String, String> p) {
        if (!signed(p)) return badSign();
        User u = users.get(p.get("userId"));
        if (u == null) return uc(false, "用户不存在", null);
        if (!String.valueOf(p.get("code")).equals(u.credential)) return uc(false, "验证信息已失效，请重新登录", null);
        long restSecond = u.remaining(System.currentTimeMillis()) / 1000;
        if (!"1".equals(p.get("isSure")) && restSecond > 0) {
            JsonObject data = new JsonObject();
            data.addProperty("restSecond", restSecond);
            return uc(false, "账号中还有未使用的加速时长", data);
        }
        users.remove(u.id);
        if (u.phone != null) cancelled.put("phone:" + u.phone, System.currentTimeMillis());
        if (u.unionId != null) cancelled.put(u.openType + ":" + u.unionId, System.currentTimeMillis());
        for (Session s : sessions.values()) {
            if (s.userId.equals(u.id)) s.open = false;
        }
        return uc(true, "账号已注销", null);
    }

    private JsonObject authInfo(User u) {
        long now = System.currentTimeMillis();
        JsonObject info = new JsonObject();
        info.addProperty("nowDate", now);
        info.addProperty("authPeriodEnd", now + u.remaining(now));
        info.addProperty("expiredTime", u.expiredTime);
        info.addProperty("billState", u.pausedRemaining >= 0 ? 1 : 0);
        info.addProperty("extStatus", 0);
        JsonObject data = new JsonObject();
        data.addProperty("ticket", u.ticket);
        data.add("logoPath", null);
        data.add("personalAuthInfo", info);
        return data;
    }

    private JsonObject getSusAuthInfo(Map<String, String> p) {
        if (!signed(p)) return badSign();
        User u = users.get(p.get("userId"));
        return u == null ? uc(false, "用户不存在", null) : uc(true, "ok", authInfo(u));
    }

    private JsonObject billingAction(Map<String, String> p) {
        if (!signed(p, "ticket")) return badSign();
        User u = users.get(p.get("userId"));
        if (u == null) return uc(false, "用户不存在", null);
        if (!unwrap(p.get("ticket")).equals(u.ticket)) return uc(false, "登录信息已过期，请重新登录", null);
        long now = System.currentTimeMillis();
        if ("1".equals(p.get("action"))) {
            u.pausedRemaining = u.remaining(now);
        } else if ("0".equals(p.get("action"))) {
            u.periodEnd = now + u.remaining(now);
            u.pausedRemaining = -1;
        } else {
            return uc(false, "参数错误", null);
        }
        return uc(true, "ok", authInfo(u));
    }

    private JsonObject appMenu(Map<String, String> p) {
        if (!signed(p)) return badSign();
        JsonObject menu = app.getAsJsonObject("appMenu").deepCopy();
        if (!menu.get("pics").isJsonNull()) menu.addProperty("pics", absolute(menu.get("pics").getAsString()));
        menu.addProperty("targetUrl", absolute(menu.get("targetUrl").getAsString()));
        return uc(true, "ok", menu);
    }

    private JsonObject products(Map<String, String> p) {
        if (!signed(p)) return badSign();
        JsonArray list = new JsonArray();
        for (JsonElement e : offerProducts ? products : new JsonArray()) {
            if (e.getAsJsonObject().get("bizId").getAsString().equals(p.get("bizId"))) {
                JsonObject wrap = new JsonObject();
                wrap.add("product", e);
                list.add(wrap);
            }
        }
        return uc(true, "ok", list);
    }

    private JsonObject product(String id) {
        for (JsonElement e : products) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject order(Map<String, String> p) {
        if (!signed(p)) return badSign();
        User u = users.get(p.get("userId"));
        if (u == null) return uc(false, "用户不存在", null);
        JsonObject product = product(p.get("productId"));
        if (product == null) return uc(false, "商品不存在", null);
        String payType = p.get("payType");
        if (!"21".equals(payType) && !"22".equals(payType)) return uc(false, "不支持的支付方式", null);
        Order o = new Order();
        o.id = String.format("o%06d", nextOrder++);
        o.payOrderId = token("p");
        o.userId = u.id;
        o.product = product;
        o.count = Math.max(1, Integer.parseInt(p.getOrDefault("count", "1")));
        orders.put(o.id, o);
        String amount = String.valueOf(Double.parseDouble(product.get("priceInfo").getAsString()) * o.count);
        JsonObject data = new JsonObject();
        if ("22".equals(payType)) {
            data.addProperty("url", "out_trade_no=" + o.id + "&total_amount=" + amount + "&subject="
                    + product.get("productName").getAsString());
            data.addProperty("orderId", o.id);
            data.addProperty("payOrderId", o.payOrderId);
        } else {
            JsonObject pay = app.getAsJsonObject("wechatPay");
            data.addProperty("appid", pay.get("appid").getAsString());
            data.addProperty("partnerid", pay.get("partnerid").getAsString());
            data.addProperty("prepayid", "wx" + o.payOrderId);
            data.addProperty("noncestr", token("n"));
            data.addProperty("timestamp", System.currentTimeMillis() / 1000);
            data.addProperty("sign", md5(data.toString(), StandardCharsets.UTF_8).toUpperCase());
            data.addProperty("orderId", o.id);
        }
        return uc(true, "ok", GSON.toJsonTree(data.toString()));
    }

    private JsonObject redeem(Map<String, String> p) {
        if (!signed(p)) return badSign();
        User u = users.get(p.get("userId"));
        if (u == null) return uc(false, "用户不存在", null);
        long[] grant = redeemCodes.get(p.get("code"));
        if (grant == null) return uc(false, "兑换码无效", null);
        if (grant[2] != 0) return uc(false, "兑换码已被使用", null);
        grant[2] = 1;
        credit(u, grant[0], (int) grant[1]);
        return uc(true, "兑换成功", authInfo(u));
    }

    private static void credit(User u, long millis, int validDays) {
        long now = System.currentTimeMillis();
        long left = u.remaining(now) + millis;
        if (u.pausedRemaining >= 0) {
            u.pausedRemaining = left;
        } else {
            u.periodEnd = now + left;
        }
        u.expiredTime = Math.max(u.expiredTime, now) + validDays * DAY;
    }

    // ---------------------------------------------------------------- speed server

    private JsonObject listGame(Map<String, String> p) {
        if (!signed(p)) return badSign();
        JsonArray list = new JsonArray();
        for (JsonElement e : games) {
            JsonObject src = e.getAsJsonObject();
            JsonObject g = new JsonObject();
            for (String k : new String[]{"gameId", "gameName", "py", "ver", "processName", "activityName", "remark",
                    "inner", "matchWay", "forceUpdate", "isDownload", "isOut", "appTags", "areaList"}) {
                g.add(k, src.get(k));
            }
            int id = src.get("gameId").getAsInt();
            g.addProperty("iconUrl", base + "/img/game/" + id + ".png");
            g.addProperty("resourceUrl", base + packagePath(src));
            g.addProperty("isTimeFree", isFree(id) ? 1 : 0);
            JsonArray exts = new JsonArray();
            for (JsonElement x : src.getAsJsonArray("exts")) {
                JsonObject ad = x.getAsJsonObject().deepCopy();
                ad.addProperty("url", absolute(ad.get("url").getAsString()));
                exts.add(ad);
            }
            g.addProperty("exts", exts.toString());
            list.add(g);
        }
        return sp(0, "ok", list);
    }

    private JsonObject topList(Map<String, String> p) {
        if (!signed(p)) return badSign();
        int size = Integer.parseInt(p.getOrDefault("pageSize", "10"));
        JsonArray list = new JsonArray();
        for (int i = 0; i < Math.min(size, top.size()); i++) {
            JsonObject g = new JsonObject();
            g.add("gameId", top.get(i));
            list.add(g);
        }
        return sp(0, "ok", list);
    }

    private JsonObject getPackage(Map<String, String> p) {
        if (!signed(p)) return badSign();
        JsonObject v = app.getAsJsonObject("version");
        JsonObject data = new JsonObject();
        data.addProperty("ver", v.get("ver").getAsString());
        data.addProperty("url", base + updatePath(v.get("ver").getAsString()));
        data.add("forceUpdate", v.get("forceUpdate"));
        return sp(0, "ok", data);
    }

    private JsonObject getModel(Map<String, String> p) {
        if (!signed(p)) return badSign();
        JsonObject guide = app.getAsJsonObject("guide");
        String model = p.getOrDefault("model", "");
        JsonObject data = new JsonObject();
        data.add("content", guide.has(model) ? guide.get(model) : guide.get("default"));
        return sp(0, "ok", data);
    }

    private JsonObject getVpnList(Map<String, String> p) {
        if (!signed(p)) return badSign();
        for (JsonElement e : games) {
            if (hasArea(e.getAsJsonObject(), p.get("regionId"))) {
                JsonObject o = sp(0, "ok", null);
                o.addProperty("ISP", 0);
                o.add("server_list", nodes(e.getAsJsonObject(), p.get("regionId")));
                return o;
            }
        }
        return sp(1002, "区服不存在", null);
    }

    /** The nodes serving a region: those its area lists under "nodes" (by server_id), else all. */
    private JsonArray nodes(JsonObject game, String regionId) {
        JsonArray all = app.getAsJsonArray("nodes");
        for (JsonElement a : game.getAsJsonArray("areaList")) {
            JsonObject area = a.getAsJsonObject();
            if (area.get("id").getAsString().equals(regionId) && area.has("nodes")) {
                JsonArray serving = new JsonArray();
                for (JsonElement n : all) {
                    if (area.getAsJsonArray("nodes").contains(n.getAsJsonObject().get("server_id"))) serving.add(n);
                }
                return serving;
            }
        }
        return all;
    }

    /** 0 when the ticket is the user's current one, else 1005 (a newer login) or 1006 (unknown, expired). */
    private int ticketState(String ticket, String userId) {
        String owner = ticketOwners.get(ticket);
        User u = owner == null ? null : users.get(owner);
        if (u == null || !owner.equals(userId)) return 1006;
        return ticket.equals(u.ticket) ? 0 : 1005;
    }

    /** 0 when the user may speed (a free game, or paid time within validity), else 1003/1004. */
    private static int timeState(User u, boolean free) {
        long now = System.currentTimeMillis();
        if (free) return 0;
        if (u.expiredTime <= now) return u.expiredTime == 0 ? 1003 : 1004;
        return u.remaining(now) > 0 ? 0 : 1003;
    }

    private JsonObject getVpnLine(Map<String, String> p) {
        String userId = p.getOrDefault("user", "");
        int state = ticketState(unwrap(p.get("ticket")), userId);
        if (state == 1005) return sp(1005, "账号已在其他地方登录", null);
        if (state == 1006) return sp(1006, "登录信息过期，请重新登录", null);
        JsonObject game = game(Integer.parseInt(p.getOrDefault("gameId", "0")));
        if (game == null || !hasArea(game, p.get("regionId"))) return sp(1002, "游戏或区服不存在", null);
        boolean node = false;
        for (JsonElement n : app.getAsJsonArray("nodes")) {
            node |= n.getAsJsonObject().get("server_id").getAsString().equals(p.get("configid"));
        }
        if (!node) return sp(1002, "加速节点不存在", null);
        if (game.get("matchWay").getAsInt() != 0) return sp(1007, "该游戏正在适配中", null);
        int gameId = game.get("gameId").getAsInt();
        int time = timeState(users.get(userId), isFree(gameId));
        if (time == 1003) return sp(1003, "时长不足", null);
        if (time == 1004) return sp(1004, "时长有效期到期", null);

        Session s = new Session();
        s.id = token("s");
        s.userId = userId;
        s.username = "u" + userId;
        s.gameId = gameId;
        s.free = isFree(gameId);
        sessions.put(s.id, s);
        JsonObject process = new JsonObject();
        process.add("name", game.get("processName"));
        JsonObject rules = game.has("rules") ? game.getAsJsonObject("rules") : new JsonObject();
        for (String kind : new String[]{"proxy", "block", "bypass"}) {
            process.add(kind, rules.has(kind) ? rules.get(kind) : new JsonArray());
        }
        JsonArray processList = new JsonArray();
        processList.add(process);
        JsonObject server = new JsonObject();
        server.addProperty("username", s.username);
        server.addProperty("password", token("pw"));
        server.addProperty("server_ip", "127.0.0.1");
        server.addProperty("s5Port", tunnelPort());
        server.add("processList", processList);
        JsonObject o = sp(0, "ok", null);
        o.addProperty("sessionid", s.id);
        o.add("server", server);
        return o;
    }

    private JsonObject beatHeart(Map<String, String> p) throws Exception {
        String nonce = p.get("random");
        if (nonce == null) {
            JsonObject o = sp(1001, "参数错误", null);
            o.addProperty("result", "");
            return o;
        }
        String userId = p.getOrDefault("user", "");
        int status = ticketState(unwrap(p.get("ticket")), userId);
        Session s = sessions.get(p.get("session_id"));
        if (status == 0 && (s == null || !s.open || !s.userId.equals(userId))) {
            status = 1008;
        }
        if (status == 0) {
            status = timeState(users.get(userId), s.free);
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("result", String.valueOf(status));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        JsonObject o = sp(0, "ok", null);
        o.addProperty("random", nonce);
        o.addProperty("result", Base64.getEncoder().encodeToString(cipher.doFinal(inner.toString().getBytes(StandardCharsets.UTF_8))));
        return o;
    }

    private JsonObject disconn(Map<String, String> p) {
        Session s = sessions.get(p.get("session_id"));
        if (s == null || !s.username.equals(p.get("user"))) return sp(1008, "会话不存在", null);
        s.open = false;
        return sp(0, "ok", null);
    }

    private JsonObject queryAccountState(Map<String, String> p) {
        String userId = p.getOrDefault("user", "");
        if (ticketState(unwrap(p.get("ticket")), userId) != 0) return sp(1, "在其他机器登录", null);
        switch (timeState(users.get(userId), false)) {
            case 1003: return sp(0, "时长不足", null);
            case 1004: return sp(4, "时长有效期到期", null);
            default: return sp(3, "线路异常,请重新加速", null);
        }
    }

    private JsonObject suggest(Map<String, String> p, Map<String, byte[]> pictures) {
        if (!signed(p)) return badSign();
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty() || !p.containsKey("tag")) return sp(1001, "反馈内容不能为空", null);
        feedback.add(new Feedback(new TreeMap<>(p), pictures));
        return sp(0, "ok", null);
    }

    // ---------------------------------------------------------------- WeChat sign-in stand-in

    private static JsonObject wxError(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        return o;
    }

    /** A code names one WeChat user: the same code gives the same openid and unionid. */
    private JsonObject wxAccessToken(Map<String, String> p) {
        // The appid, secret and grant_type parameters are never read here, unlike WeChat, which
        // checks the app's credentials before it will exchange a code.
        String code = p.getOrDefault("code", "");
        if (code.isEmpty()) return wxError(40029, "invalid code");
        // Any non-empty code is accepted any number of times and always gives back the same user,
        // whereas a WeChat code works only once and only for a few minutes.
        String hash = md5(code, StandardCharsets.UTF_8);
        String openid = "ox" + hash.substring(0, 16);
        String refresh = token("rt");
        wxRefreshTokens.put(refresh, openid);
        JsonObject o = wxTokenReply(openid, refresh);
        o.addProperty("unionid", "ux" + hash.substring(16));
        return o;
    }

    private JsonObject wxTokenReply(String openid, String refresh) {
        String access = token("at");
        wxTokens.put(access, openid);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("expires_in", 7200);
        o.addProperty("refresh_token", refresh);
        o.addProperty("openid", openid);
        o.addProperty("scope", "snsapi_userinfo");
        return o;
    }

    private JsonObject wxRefreshToken(Map<String, String> p) {
        String refresh = p.getOrDefault("refresh_token", "");
        // Only the refresh token itself is looked up, with no appid or grant_type check, and it
        // never expires here. WeChat requires both parameters and ends a refresh token after 30
        // days.
        String openid = wxRefreshTokens.get(refresh);
        return openid == null ? wxError(40030, "invalid refresh_token") : wxTokenReply(openid, refresh);
    }

    private JsonObject wxUserInfo(Map<String, String> p) {
        String openid = p.getOrDefault("openid", "");
        if (!openid.equals(wxTokens.get(p.get("access_token")))) return wxError(40001, "invalid credential");
        JsonObject o = new JsonObject();
        o.addProperty("openid", openid);
        o.addProperty("nickname", "微信用户" + openid.substring(2, 6));
        o.addProperty("sex", 0);
        // The avatar URL points at this server's /img/ handler, which answers any path with a
        // generated one-colour PNG; WeChat would return the user's own picture.
        o.addProperty("headimgurl", base + "/img/wx/" + openid + ".png");
        o.add("privilege", new JsonArray());
        return o;
    }

    // ---------------------------------------------------------------- files

    private static String packagePath(JsonObject game) {
        return "/pkg/" + game.get("gameId").getAsInt() + "." + game.get("package").getAsString();
    }

    private static String updatePath(String ver) {
        return "/app/fmspeed-" + ver + ".apk";
    }

    /** An apk: a zip holding an AndroidManifest.xml entry (and filler data of the given size). */
    private static byte[] apk(String packageName, String ver, int sizeKb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + packageName + "\" android:versionName=\"" + ver + "\" />\n").getBytes(StandardCharsets.UTF_8));
            if (sizeKb > 0) {
                byte[] filler = new byte[sizeKb * 1024];
                new Random(packageName.hashCode()).nextBytes(filler);
                zip.putNextEntry(new ZipEntry("assets/data.bin"));
                zip.write(filler);
            }
        }
        return bytes.toByteArray();
    }

    /** A game's package: an apk, or an xapk (a zip holding its apks and a manifest.json naming them). */
    private static byte[] gamePackage(JsonObject game) throws IOException {
        String pkg = game.get("processName").getAsString();
        String ver = game.get("ver").getAsString();
        int sizeKb = game.has("sizeKb") ? game.get("sizeKb").getAsInt() : 0;
        if (!"xapk".equals(game.get("package").getAsString())) {
            return apk(pkg, ver, sizeKb);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JsonObject manifest = new JsonObject();
        manifest.addProperty("package_name", pkg);
        manifest.addProperty("version_name", ver);
        JsonArray splits = new JsonArray();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            boolean first = true;
            for (JsonElement name : game.getAsJsonArray("apks")) {
                zip.putNextEntry(new ZipEntry(name.getAsString()));
                zip.write(apk(pkg, ver, first ? sizeKb : 0));
                first = false;
                JsonObject split = new JsonObject();
                split.addProperty("file", name.getAsString());
                splits.add(split);
            }
            manifest.add("split_apks", splits);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Full file (200), or a Range "bytes=N-" / "bytes=N-M" (206 with Content-Range). */
    private void sendFile(HttpExchange ex, String path) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(path);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (!ignoreRange && range != null && range.startsWith("bytes=")) {
            String[] fromTo = range.substring(6).split("-", -1);
            from = Integer.parseInt(fromTo[0].trim());
            if (!fromTo[1].trim().isEmpty()) to = Math.min(to, Integer.parseInt(fromTo[1].trim()));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(status, sendLength ? to - from + 1 : 0);
        try (OutputStream out = ex.getResponseBody()) {
            int sent = 0;
            if (path.startsWith("/pkg/") && isHeld()) {
                sent = (to - from + 1) / 2;
                out.write(data, from, sent);
                out.flush();
                synchronized (this) {
                    while (holdDownloads) wait();
                }
            }
            out.write(data, from + sent, to - from + 1 - sent);
        } catch (IOException | InterruptedException ignored) {
            // the download probe disconnects after reading Content-Length
        }
    }

    /** A plain 48x48 PNG square in a colour taken from the path. */
    private static byte[] image(String path) throws IOException {
        int size = 48;
        int hash = path.hashCode();
        byte[] rows = new byte[size * (1 + 3 * size)];
        for (int i = 0; i < rows.length; i++) {
            int x = i % (1 + 3 * size);
            rows[i] = x == 0 ? 0 : (byte) (0x40 + ((hash >> (8 * ((x - 1) % 3))) & 0x7f));
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(rows);
        }
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.ISO_8859_1));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- tunnel endpoint

    private void acceptTunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket peer = tunnel.accept();
                tunnelPeers.add(peer);
                Thread echo = new Thread(() -> echo(peer), "backend-tunnel-peer");
                echo.setDaemon(true);
                echo.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void echo(Socket peer) {
        try (Socket s = peer) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            tunnelPeers.remove(peer);
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** The last login code generated for a phone by sendLoginCode (the SMS that can't be sent), or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The user id registered for a phone, or null. */
    public synchronized String userIdByPhone(String phone) {
        User u = byPhone(phone);
        return u == null ? null : u.id;
    }

    /** Credits paid speed time to a user and extends the validity by validDays; false for an unknown user. */
    public synchronized boolean creditTime(String userId, long millis, int validDays) {
        User u = users.get(userId);
        if (u == null) return false;
        credit(u, millis, validDays);
        return true;
    }

    /** The id of the user's newest order, or null. */
    public synchronized String lastOrderId(String userId) {
        String last = null;
        for (Order o : orders.values()) {
            if (o.userId.equals(userId)) last = o.id;
        }
        return last;
    }

    /** Marks an unpaid order paid and credits its product's time (authPeriod hours + givePeriod minutes, for invalidTime days). */
    public synchronized boolean markOrderPaid(String orderId) {
        Order o = orders.get(orderId);
        User u = o == null ? null : users.get(o.userId);
        if (u == null || o.paid) return false;
        o.paid = true;
        long millis = (o.product.get("authPeriod").getAsLong() * 3600 + o.product.get("givePeriod").getAsLong() * 60) * 1000;
        credit(u, millis * o.count, o.product.get("invalidTime").getAsInt() * o.count);
        return true;
    }

    /** Registers a one-time redeem code for /api/mg/auth worth millis of time and validDays of validity. */
    public synchronized void registerRedeemCode(String code, long millis, int validDays) {
        redeemCodes.put(code, new long[]{millis, validDays, 0});
    }

    /** Closes every open tunnel connection (the engine then sees its peer gone); returns how many. */
    public int dropTunnel() {
        int n = 0;
        for (Socket s : tunnelPeers) {
            try {
                s.close();
                n++;
            } catch (IOException ignored) {
            }
        }
        tunnelPeers.clear();
        return n;
    }

    /** Sets the time-free game ids that getGameFreeIds.do (and the game list) answer from now on. */
    public synchronized void setFreeIds(int... ids) {
        while (freeIds.size() > 0) freeIds.remove(0);
        for (int id : ids) freeIds.add(id);
    }

    /** Sets the promotion page the app menu names: a path on this server, or "" for none. */
    public synchronized void setMenuPage(String targetUrl) {
        app.getAsJsonObject("appMenu").addProperty("targetUrl", targetUrl);
    }

    /** Ends every open speed session, as the operator would (their heartbeats then find none); returns how many. */
    public synchronized int endSessions() {
        int n = 0;
        for (Session s : sessions.values()) {
            if (s.open) {
                s.open = false;
                n++;
            }
        }
        return n;
    }

    /** Serves game packages and the update apk with (true, default) or without (false) Content-Length. */
    public void sendContentLength(boolean on) {
        sendLength = on;
    }

    /** While on, a game package's Range request is answered with the full file (200). */
    public void ignoreRange(boolean on) {
        ignoreRange = on;
    }

    /** While on, a game package is sent up to its half and then held until this is turned off. */
    public synchronized void holdDownloads(boolean on) {
        holdDownloads = on;
        notifyAll();
    }

    private synchronized boolean isHeld() {
        return holdDownloads;
    }

    /** Offers the products of the data file (true, default) or none (false) in /api/mg/products. */
    public void offerProducts(boolean on) {
        offerProducts = on;
    }

    /** Publishes an app version for getPackage, with its update apk at this server. */
    public synchronized void publishUpdate(String ver, boolean force) throws IOException {
        JsonObject v = app.getAsJsonObject("version");
        v.addProperty("ver", ver);
        v.addProperty("forceUpdate", force ? 1 : 0);
        files.put(updatePath(ver), apk("com.valvavia.fmspeed", ver, 16));
    }

    /** The feedback submissions stored by mgSuggest.do, oldest first. */
    public synchronized List<Feedback> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The parameters of each call received on a path (e.g. "/openapi/speedup/v1/disconn.do"), oldest first. */
    public synchronized List<Map<String, String>> calls(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Call c : calls) {
            if (c.path.equals(path)) list.add(Collections.unmodifiableMap(c.params));
        }
        return list;
    }
}
