/*
 * Stands in for the boat-owner service (hosts app.example, www.gcs-server.example and
 * api.marine-control.example), which can't be had here. One HTTPS server answers the four
 * paths the app calls, whatever the Host header:
 *   POST /reg4app, /login4app   -> {"code":200,"result":1,"data":ENC({username,phonenumber,uid,token})}
 *   POST /getserverinfo         -> {"code":200,"result":1,"boats":ENC({bid:name}),"telemetrys":ENC({ssid:pwd})}
 *   POST /getparam4bid          -> {"code":200,"result":1,"msg":ENC({param:"value"})}
 * Rejections are {"code":200,"result":0,"errormsg":"..."}. ENC is the scheme the app's
 * MainActivity.decryptPassword undoes: Base64(salt16 | iv12 | AES-256-GCM ciphertext+tag),
 * key = PBKDF2WithHmacSHA256("YOUR_PASSPHRASE", salt, 100000, 256).
 *
 * Users are seeded from the data file's "users"; each login/registration issues a random token,
 * and the other two calls check uid+token. With a state file (run-app.sh and main use
 * target/boat-service-state.json) the users and tokens are read from it at start and written to it
 * on each change, as the real service keeps its accounts; without one they live in memory. Boats,
 * their Wi-Fi lists and their parameters come from the data file (see boat-service-data.json).
 * Form values are taken as sent, read as UTF-8: the app URL-encodes uid, token and bid, which
 * hold only letters and digits here, and sends the login fields as typed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BoatServiceStub {

    private static final String PASSPHRASE = "YOUR_PASSPHRASE";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path keystore;
    private final char[] keystorePassword;
    private final int port;
    private final Path stateFile;                                       // null: memory only
    private final JSONObject boats;                                     // bid -> {name, wifi, params}
    private final Map<String, Map<String, String>> users = new HashMap<>(); // phone -> {username, password, uid}
    private final Map<String, String> tokens = new HashMap<>();        // token -> uid
    private int nextUid = 10001;
    private HttpsServer server;
    private ExecutorService executor;

    public BoatServiceStub(Path dataFile, Path keystore, String keystorePassword) throws IOException, JSONException {
        this(dataFile, keystore, keystorePassword, 443);
    }

    /** port 0 picks a free port; see {@link #getPort()}. */
    public BoatServiceStub(Path dataFile, Path keystore, String keystorePassword, int port) throws IOException, JSONException {
        this(dataFile, keystore, keystorePassword, port, null);
    }

    public BoatServiceStub(Path dataFile, Path keystore, String keystorePassword, int port, Path stateFile) throws IOException, JSONException {
        this.keystore = keystore;
        this.keystorePassword = keystorePassword.toCharArray();
        this.port = port;
        this.stateFile = stateFile;
        JSONObject data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
        this.boats = object(data, "boats");
        addUsers(object(data, "users"));
        if (stateFile != null && Files.exists(stateFile)) {
            JSONObject state = new JSONObject(Files.readString(stateFile, StandardCharsets.UTF_8));
            addUsers(object(state, "users"));
            JSONObject saved = object(state, "tokens");
            for (String k : saved.keySet()) tokens.put(k, saved.getString(k));
        }
    }

    private void addUsers(JSONObject list) throws JSONException {
        for (String phone : list.keySet()) {
            JSONObject fields = list.getJSONObject(phone);
            Map<String, String> u = new HashMap<>();
            for (String k : fields.keySet()) u.put(k, fields.getString(k));
            users.put(phone, u);
            try {
                nextUid = Math.max(nextUid, Integer.parseInt(u.get("uid")) + 1);
            } catch (NumberFormatException ignored) {
                // non-numeric seeded uid: new uids just keep counting from their own start
            }
        }
    }

    public synchronized void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, keystorePassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, keystorePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    /** Args: dataFile keystore.p12 [keystorePassword (changeit)] [port (443)] [stateFile]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: BoatServiceStub dataFile keystore.p12 [password] [port] [stateFile]");
            System.exit(2);
        }
        String pw = args.length > 2 ? args[2] : "changeit";
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        Path state = Paths.get(args.length > 4 ? args[4] : "target/boat-service-state.json");
        BoatServiceStub stub = new BoatServiceStub(Paths.get(args[0]), Paths.get(args[1]), pw, port, state);
        stub.start();
        System.out.println("BoatServiceStub listening on port " + stub.getPort());
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + ex.getProtocol() + " (Host: " + ex.getRequestHeaders().getFirst("Host") + ")");
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reply;
            switch (path) {
                case "/reg4app": reply = register(form); break;
                case "/login4app": reply = login(form); break;
                case "/getserverinfo": reply = serverInfo(form); break;
                case "/getparam4bid": reply = params(form); break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    return;
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers already sent
            }
        }
    }

    private JSONObject register(Map<String, String> f) throws Exception {
        String phone = f.getOrDefault("phonenumber", ""), pwd = f.getOrDefault("userpwd", "");
        if (phone.isEmpty() || pwd.isEmpty()) return fail("手机号或密码不能为空");
        Map<String, String> u;
        synchronized (this) {
            if (users.containsKey(phone)) return fail("该手机号已注册");
            u = new HashMap<>();
            u.put("username", f.getOrDefault("username", ""));
            u.put("password", pwd);
            u.put("uid", String.valueOf(nextUid++));
            users.put(phone, u);
        }
        return session(phone, u);
    }

    private JSONObject login(Map<String, String> f) throws Exception {
        String phone = f.getOrDefault("phonenumber", "");
        Map<String, String> u;
        synchronized (this) {
            u = users.get(phone);
        }
        if (u == null) return fail("用户不存在");
        if (!u.get("password").equals(f.getOrDefault("userpwd", ""))) return fail("密码错误");
        return session(phone, u);
    }

    private JSONObject session(String phone, Map<String, String> u) throws Exception {
        byte[] t = new byte[16];
        RANDOM.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte b : t) token.append(String.format("%02x", b));
        synchronized (this) {
            tokens.put(token.toString(), u.get("uid"));
            save();
        }
        JSONObject info = new JSONObject();
        info.put("username", u.getOrDefault("username", ""));
        info.put("phonenumber", phone);
        info.put("uid", u.get("uid"));
        info.put("token", token.toString());
        return ok("data", encrypt(info.toString()));
    }

    private JSONObject serverInfo(Map<String, String> f) throws Exception {
        if (!authorized(f)) return fail("登录已失效，请重新登录");
        JSONObject names = new JSONObject(), wifi = new JSONObject();
        for (String bid : boats.keySet()) {
            JSONObject boat = boats.getJSONObject(bid);
            names.put(bid, boat.getString("name"));
            JSONObject list = object(boat, "wifi");
            for (String ssid : list.keySet()) wifi.put(ssid, list.getString(ssid));
        }
        return ok("boats", encrypt(names.toString())).put("telemetrys", encrypt(wifi.toString()));
    }

    private JSONObject params(Map<String, String> f) throws Exception {
        if (!authorized(f)) return fail("登录已失效，请重新登录");
        JSONObject boat = boats.optJSONObject(f.getOrDefault("bid", ""));
        if (boat == null) return fail("船只不存在");
        return ok("msg", encrypt(object(boat, "params").toString()));
    }

    /**
     * Writes the users and tokens to the state file, if there is one; the caller holds the lock.
     * Called once a token is issued, which also covers the user a registration has just added.
     */
    private void save() throws IOException, JSONException {
        if (stateFile == null) return;
        JSONObject state = new JSONObject().put("users", new JSONObject(users)).put("tokens", new JSONObject(tokens));
        if (stateFile.getParent() != null) Files.createDirectories(stateFile.getParent());
        Files.writeString(stateFile, state.toString(), StandardCharsets.UTF_8);
    }

    private synchronized boolean authorized(Map<String, String> f) {
        String uid = tokens.get(f.getOrDefault("token", ""));
        return uid != null && uid.equals(f.get("uid"));
    }

    private static JSONObject ok(String key, String value) throws JSONException {
        return new JSONObject().put("code", 200).put("result", 1).put(key, value);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 200).put("result", 0).put("errormsg", msg);
    }

    /** The object under key, or an empty one when the key is absent. */
    private static JSONObject object(JSONObject parent, String key) {
        JSONObject o = parent.optJSONObject(key);
        return o != null ? o : new JSONObject();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return m;
    }

    /** Base64(salt16 | iv12 | AES-256-GCM(plain) with 128-bit tag), PBKDF2 key as the app expects. */
    static String encrypt(String plain) throws Exception {
        byte[] salt = new byte[16], iv = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = f.generateSecret(new PBEKeySpec(PASSPHRASE.toCharArray(), salt, 100000, 256)).getEncoded();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[28 + ct.length];
        System.arraycopy(salt, 0, all, 0, 16);
        System.arraycopy(iv, 0, all, 16, 12);
        System.arraycopy(ct, 0, all, 28, ct.length);
        return Base64.getEncoder().encodeToString(all);
    }
}
