package com.torrarex.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torrarex.tv.core.DemoPublishedFixture;
import com.torrarex.tv.core.DemoTvApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the TV service (https://tv-service.example) and its portal, for runs and tests on
 * this machine.
 */
public final class TvServiceStandIn {
    private static final String PREFIX = "/api/v1/tv";
    private static final char[] STORE_PASSWORD = "tv-stand-in".toCharArray();
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final long CLAIM_MILLIS = 600_000L;
    private static final int SESSION_SECONDS = 600;
    private static final int UNPUBLISHED_POLL_SECONDS = 5;
    private static final String[] THEMES = DemoTvApi.themeIds();
    private static final String HELP = "codes | approve [code] | deny [code] | expire [code] | publish"
            + " | theme | revoke [deviceId] | devices | offline [seconds] | online"
            + " | fail <status> [retryAfterSeconds] | interval <seconds> | help";

    private final SecureRandom random = new SecureRandom();
    private final SSLContext ssl;
    private final String rendererVersion;
    private final String rendererPackage;
    private final List<Pairing> pairings = new ArrayList<>();
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Applied self-revoke operation ids and their device ids. */
    private final Map<String, String> revokeOperations = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;
    private int intervalSeconds = 2;
    private long offlineUntil;
    private int failStatus;
    private int failRetryAfter;

    private static final class Pairing {
        final String userCode;
        final String deviceCode;
        long expiresAt;
        String state = "pending";
        long approvedAt;
        String claimId;
        long claimDeadline;
        String receipt;

        Pairing(String userCode, String deviceCode, long expiresAt) {
            this.userCode = userCode;
            this.deviceCode = deviceCode;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Device {
        final String id;
        final String secret;
        final int credentialVersion = 1;
        boolean revoked;
        /** Zero until something is published for the device. */
        int configVersion;
        int revision;
        int theme;

        Device(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    private static final class Session {
        final Device device;
        final long expiresAt;

        Session(Device device, long expiresAt) {
            this.device = device;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Reply {
        final int status;
        final String body;
        String retryAfter;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private TvServiceStandIn() throws IOException {
        try {
            ssl = sslContext(keyStore());
            JSONObject bundle = rendererPackage(
                    new File(System.getProperty("torrarex.tv.renderer.dir", "src/main/assets/tv")));
            rendererVersion = bundle.getString("version");
            rendererPackage = bundle.toString();
        } catch (GeneralSecurityException | JSONException error) {
            throw new IOException("Stand-in setup failed", error);
        }
    }

    /** Starts on the given port of 127.0.0.1; 0 picks a free one. */
    public static TvServiceStandIn start(int port) throws IOException {
        TvServiceStandIn standIn = new TvServiceStandIn();
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(standIn.ssl));
        standIn.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "tv-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(standIn.executor);
        server.createContext(PREFIX + "/", standIn::handle);
        server.start();
        standIn.server = server;
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String origin() {
        return "https://localhost:" + port();
    }

    /** Trusts only this stand-in's certificate. */
    public SSLContext sslContext() {
        return ssl;
    }

    /** Makes every HttpsURLConnection of this JVM, NativeTransport's included, trust the stand-in. */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));
    }

    // The portal.

    /** Runs one console command (see help) and returns a one-line result. */
    public synchronized String command(String line) {
        String[] words = line == null ? new String[0] : line.trim().split("\\s+");
        String name = words.length == 0 ? "" : words[0].toLowerCase(Locale.ROOT);
        String argument = words.length > 1 ? words[1] : null;
        try {
            switch (name) {
                case "codes":
                    return codes();
                case "approve":
                    return approve(argument);
                case "deny":
                    return deny(argument);
                case "expire":
                    return decide(argument, "expired");
                case "publish":
                    return publish();
                case "theme":
                    return nextTheme();
                case "revoke":
                    return argument == null ? revokeNewestDevice() : revoke(device(argument));
                case "devices":
                    return devices();
                case "offline":
                    offlineUntil = argument == null ? Long.MAX_VALUE
                            : now() + Integer.parseInt(argument) * 1000L;
                    return argument == null ? "offline" : "offline for " + argument + " s";
                case "online":
                    setOffline(false);
                    return "online";
                case "fail":
                    failStatus = Integer.parseInt(argument);
                    failRetryAfter = words.length > 2 ? Integer.parseInt(words[2]) : -1;
                    return "next request answers " + failStatus;
                case "interval":
                    intervalSeconds = Math.max(1, Integer.parseInt(argument));
                    return "poll interval " + intervalSeconds + " s";
                case "help":
                    return HELP;
                default:
                    return "unknown command; " + HELP;
            }
        } catch (NumberFormatException error) {
            return "bad number; " + HELP;
        }
    }

    /** Approves the given pending user code, or the newest pending one when null. */
    public synchronized String approve(String userCode) {
        return decide(userCode, "approved");
    }

    public synchronized String deny(String userCode) {
        return decide(userCode, "denied");
    }

    /** The user code of the newest pairing, or null. */
    public synchronized String latestUserCode() {
        return pairings.isEmpty() ? null : pairings.get(pairings.size() - 1).userCode;
    }

    /** Publishes the next version with new figures to every active device. */
    public synchronized String publish() {
        StringBuilder result = new StringBuilder();
        for (Device device : devices) {
            if (device.revoked) continue;
            device.configVersion++;
            device.revision++;
            result.append(result.length() == 0 ? "published " : ", ")
                    .append(device.id).append(" v").append(device.configVersion);
        }
        return result.length() == 0 ? "no active device" : result.toString();
    }

    /** Moves every active device to the next theme; a published one gets a new config version. */
    public synchronized String nextTheme() {
        StringBuilder result = new StringBuilder();
        for (Device device : devices) {
            if (device.revoked) continue;
            device.theme = (device.theme + 1) % THEMES.length;
            if (device.configVersion > 0) device.configVersion++;
            result.append(result.length() == 0 ? "theme " : ", ")
                    .append(device.id).append(' ').append(THEMES[device.theme])
                    .append(" v").append(device.configVersion);
        }
        return result.length() == 0 ? "no active device" : result.toString();
    }

    public synchronized String revokeNewestDevice() {
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (!devices.get(i).revoked) return revoke(devices.get(i));
        }
        return "no active device";
    }

    /** Offline: connections are accepted and closed without a reply. */
    public synchronized void setOffline(boolean offline) {
        offlineUntil = offline ? Long.MAX_VALUE : 0L;
    }

    private String codes() {
        long now = now();
        StringBuilder result = new StringBuilder();
        for (Pairing pairing : pairings) {
            if (!"pending".equals(status(pairing, now))) continue;
            result.append(result.length() == 0 ? "" : ", ").append(pairing.userCode)
                    .append(" (").append((pairing.expiresAt - now) / 1000L).append(" s)");
        }
        return result.length() == 0 ? "no pending code" : result.toString();
    }

    private String decide(String userCode, String state) {
        long now = now();
        for (int i = pairings.size() - 1; i >= 0; i--) {
            Pairing pairing = pairings.get(i);
            if (!"pending".equals(status(pairing, now))
                    || userCode != null && !pairing.userCode.equalsIgnoreCase(userCode)) {
                continue;
            }
            if ("expired".equals(state)) {
                pairing.expiresAt = now;
            } else {
                pairing.state = state;
                pairing.approvedAt = now;
            }
            return state + " " + pairing.userCode;
        }
        return userCode == null ? "no pending code" : "no pending code " + userCode;
    }

    private String revoke(Device device) {
        if (device == null) return "no such device";
        if (device.revoked) return "already revoked " + device.id;
        device.revoked = true;
        return "revoked " + device.id;
    }

    private String devices() {
        StringBuilder result = new StringBuilder();
        for (Device device : devices) {
            result.append(result.length() == 0 ? "" : ", ").append(device.id)
                    .append(device.revoked ? " revoked" : " active")
                    .append(" v").append(device.configVersion).append(' ').append(THEMES[device.theme]);
        }
        return result.length() == 0 ? "no device" : result.toString();
    }

    // The service.

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (offline()) return;
            Reply reply;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization != null && authorization.startsWith("Bearer ")
                        ? authorization.substring(7) : null;
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI(), token,
                        "POST".equals(exchange.getRequestMethod())
                                ? new String(body, StandardCharsets.UTF_8) : null);
            } catch (JSONException error) {
                reply = error(400, "bad request");
            } catch (RuntimeException error) {
                reply = error(500, "internal error");
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            if (reply.retryAfter != null) exchange.getResponseHeaders().set("Retry-After", reply.retryAfter);
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } finally {
            // Without a reply sent, closing drops the connection.
            exchange.close();
        }
    }

    private synchronized boolean offline() {
        return now() < offlineUntil;
    }

    private synchronized Reply route(String method, URI uri, String token, String text)
            throws JSONException {
        if (failStatus != 0) {
            Reply reply = error(failStatus, "injected failure");
            if (failRetryAfter >= 0) reply.retryAfter = Integer.toString(failRetryAfter);
            failStatus = 0;
            return reply;
        }
        JSONObject body = text == null ? null : new JSONObject(text);
        Map<String, String> query = query(uri.getRawQuery());
        long now = now();
        switch (method + " " + uri.getPath().substring(PREFIX.length())) {
            case "POST /pairings":
                return createPairing(body, now);
            case "POST /pairings/poll":
                return poll(body, now);
            case "POST /pairings/claim":
                return claim(body, now);
            case "POST /sessions/rotate":
                return rotate(token, body, now);
            case "GET /snapshot":
                return snapshot(token, query, now);
            case "GET /renderer":
                return renderer(token, query, now);
            case "POST /devices/self/revoke":
                return selfRevoke(token, body);
            default:
                return error(404, "not found");
        }
    }

    private Reply createPairing(JSONObject body, long now) throws JSONException {
        if (text(body, "appVersion") == null) return error(400, "appVersion missing");
        if (!Integer.valueOf(1).equals(body.opt("rendererProtocol"))) {
            return error(426, "renderer protocol unsupported");
        }
        String userCode;
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            }
            userCode = code.append('-').append(String.format(Locale.ROOT, "%04d", random.nextInt(10_000)))
                    .toString();
        } while (pairing(userCode, false) != null);
        int expiresInSeconds = 600;
        Pairing pairing = new Pairing(userCode, token(), now + expiresInSeconds * 1000L);
        pairings.add(pairing);
        return ok(new JSONObject().put("userCode", pairing.userCode).put("deviceCode", pairing.deviceCode)
                .put("expiresInSeconds", expiresInSeconds).put("intervalSeconds", intervalSeconds));
    }

    private Reply poll(JSONObject body, long now) throws JSONException {
        String deviceCode = text(body, "deviceCode");
        if (deviceCode == null) return error(400, "deviceCode missing");
        Pairing pairing = pairing(deviceCode, true);
        // A device code this service no longer knows counts as expired.
        String status = pairing == null ? "expired" : status(pairing, now);
        JSONObject reply = new JSONObject().put("status", status);
        if ("pending".equals(status)) reply.put("intervalSeconds", intervalSeconds);
        return ok(reply);
    }

    private Reply claim(JSONObject body, long now) throws JSONException {
        String deviceCode = text(body, "deviceCode");
        String claimId = text(body, "claimId");
        if (deviceCode == null || claimId == null) return error(400, "deviceCode or claimId missing");
        Pairing pairing = pairing(deviceCode, true);
        if (pairing == null || !"approved".equals(status(pairing, now))) return error(410, "not claimable");
        if (pairing.claimId == null) {
            Device device = new Device("tv-" + hex(8), token());
            devices.add(device);
            pairing.claimId = claimId;
            pairing.claimDeadline = now + CLAIM_MILLIS;
            pairing.receipt = new JSONObject().put("deviceId", device.id)
                    .put("credentialVersion", device.credentialVersion)
                    .put("deviceSecret", device.secret).toString();
        }
        // The same claimId within its ten minutes gets the same receipt.
        if (!pairing.claimId.equals(claimId) || now >= pairing.claimDeadline) {
            return error(410, "claim closed");
        }
        return new Reply(200, pairing.receipt);
    }

    private Reply rotate(String token, JSONObject body, long now) throws JSONException {
        Device device = authenticated(token, body);
        if (device == null) return error(401, "unauthorized");
        if (device.revoked) return error(410, "revoked");
        sessions.values().removeIf(session -> session.expiresAt <= now);
        String accessToken = token();
        sessions.put(accessToken, new Session(device, now + SESSION_SECONDS * 1000L));
        return ok(new JSONObject().put("accessToken", accessToken).put("expiresInSeconds", SESSION_SECONDS));
    }

    private Reply snapshot(String token, Map<String, String> query, long now) throws JSONException {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || session.expiresAt <= now) return error(401, "unauthorized");
        if (!"1".equals(query.get("rendererProtocol"))) return error(426, "renderer protocol unsupported");
        // Only monthly figures are published here.
        if (!"month".equals(query.get("period"))) return error(400, "period unsupported");
        Device device = session.device;
        if (device.revoked) return ok(new JSONObject().put("state", "revoked"));
        if (device.configVersion == 0) {
            return ok(new JSONObject().put("state", "unpublished")
                    .put("pollAfterSeconds", UNPUBLISHED_POLL_SECONDS));
        }
        JSONObject envelope = new JSONObject(DemoPublishedFixture.envelope(
                THEMES[device.theme], device.configVersion, device.revision, now));
        envelope.put("deviceId", device.id);
        if (Integer.toString(device.configVersion).equals(query.get("knownConfigVersion"))) {
            envelope.put("configuration", JSONObject.NULL);
        }
        return ok(new JSONObject().put("state", "published").put("rendererVersion", rendererVersion)
                .put("envelope", envelope));
    }

    private Reply renderer(String token, Map<String, String> query, long now) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || session.expiresAt <= now) return error(401, "unauthorized");
        if (session.device.revoked) return error(410, "revoked");
        if (!rendererVersion.equals(query.get("version"))) return error(404, "unknown renderer version");
        return new Reply(200, rendererPackage);
    }

    private Reply selfRevoke(String token, JSONObject body) throws JSONException {
        String deviceId = text(body, "deviceId");
        String operationId = text(body, "operationId");
        if (deviceId == null || operationId == null) return error(400, "deviceId or operationId missing");
        JSONObject revoked = new JSONObject().put("status", "revoked");
        // A repeat of an applied operation succeeds with or without a token.
        if (deviceId.equals(revokeOperations.get(operationId))) return ok(revoked);
        Device device = authenticated(token, body);
        if (device == null) return error(401, "unauthorized");
        if (device.revoked) return error(410, "already revoked");
        device.revoked = true;
        revokeOperations.put(operationId, deviceId);
        return ok(revoked);
    }

    /** The device whose secret, id and credential version the request carries, or null. */
    private Device authenticated(String token, JSONObject body) {
        Device device = device(text(body, "deviceId"));
        if (device == null || token == null || !Integer.valueOf(device.credentialVersion).equals(
                body.opt("credentialVersion"))) {
            return null;
        }
        return MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                device.secret.getBytes(StandardCharsets.UTF_8)) ? device : null;
    }

    private String status(Pairing pairing, long now) {
        if ("pending".equals(pairing.state) && now >= pairing.expiresAt
                || "approved".equals(pairing.state) && pairing.claimId == null
                && now >= pairing.approvedAt + CLAIM_MILLIS) {
            return "expired";
        }
        return pairing.state;
    }

    private Pairing pairing(String code, boolean byDeviceCode) {
        for (Pairing pairing : pairings) {
            if (code.equals(byDeviceCode ? pairing.deviceCode : pairing.userCode)) return pairing;
        }
        return null;
    }

    private Device device(String id) {
        for (Device device : devices) {
            if (device.id.equals(id)) return device;
        }
        return null;
    }

    private static String text(JSONObject body, String key) {
        Object value = body == null ? null : body.opt(key);
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Reply ok(JSONObject body) {
        return new Reply(200, body.toString());
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    /** A random URL-safe token of 43 characters. */
    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String hex(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // Certificate and renderer package.

    /** Loads target/tv-stand-in.p12, first creating it with keytool when missing. */
    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        File file = new File("target/tv-stand-in.p12");
        synchronized (TvServiceStandIn.class) {
            if (!file.isFile()) {
                File folder = file.getAbsoluteFile().getParentFile();
                folder.mkdirs();
                File temporary = new File(folder, file.getName() + "." + ProcessHandle.current().pid());
                temporary.delete();
                Process keytool = new ProcessBuilder(
                        System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", temporary.getPath(),
                        "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                        .redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    if (keytool.waitFor() != 0 || !temporary.isFile()) {
                        throw new IOException("keytool failed: " + output.trim());
                    }
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    throw new IOException("keytool interrupted");
                }
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(file)) {
            store.load(input, STORE_PASSWORD);
        }
        return store;
    }

    /** Serves with the stored key and trusts only its certificate. */
    private static SSLContext sslContext(KeyStore store) throws GeneralSecurityException, IOException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", store.getCertificate("localhost"));
        TrustManagerFactory trust =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /**
     * Builds the package RendererBundle.parse accepts from the .html, .css and .js files in the
     * folder: paths and themes ascending, version = "sha256-" + hash of the canonical text.
     */
    private static JSONObject rendererPackage(File folder) throws IOException, JSONException {
        File[] listed = folder.listFiles((parent, name) -> name.matches("[a-z0-9-]+\\.(?:html|css|js)"));
        if (listed == null || listed.length == 0) throw new IOException("No renderer files in " + folder);
        Arrays.sort(listed, Comparator.comparing(File::getName));
        String[] themes = DemoTvApi.themeIds();
        Arrays.sort(themes);
        StringBuilder canonical = new StringBuilder(
                "torrarex-tv-renderer/1\n1\ntorrarex-tv-render/1\ntorrarex-tv-message/1\nindex.html\n");
        JSONArray themeList = new JSONArray();
        for (String theme : themes) {
            themeList.put(theme);
            canonical.append("theme:").append(theme).append('\n');
        }
        JSONArray files = new JSONArray();
        for (File file : listed) {
            String name = file.getName();
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            String mime = name.endsWith(".js") ? "application/javascript"
                    : name.endsWith(".css") ? "text/css" : "text/html";
            String hash = sha256(bytes);
            files.put(new JSONObject().put("path", name).put("mime", mime).put("bytes", bytes.length)
                    .put("sha256", hash).put("content", content));
            canonical.append(name).append('\t').append(mime).append('\t').append(bytes.length)
                    .append('\t').append(hash).append('\n');
        }
        return new JSONObject()
                .put("schema", "torrarex-tv-renderer/1")
                .put("protocolVersion", 1)
                .put("displaySchema", "torrarex-tv-render/1")
                .put("messageSchema", "torrarex-tv-message/1")
                .put("entry", "index.html")
                .put("themes", themeList)
                .put("files", files)
                .put("version", "sha256-" + sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * Runs the stand-in by hand on the port of -Dtorrarex.tv.origin (default 8443) and reads
     * console commands from standard input; "quit" stops it.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = URI.create(System.getProperty("torrarex.tv.origin", "https://localhost:8443")).getPort();
        TvServiceStandIn standIn = start(port < 0 ? 8443 : port);
        System.out.println("TV service stand-in at " + standIn.origin() + "; " + HELP + " | quit");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if ("quit".equals(line.trim())) {
                standIn.stop();
                return;
            }
            if (!line.trim().isEmpty()) System.out.println(standIn.command(line));
        }
        // Without standard input it serves until the process is stopped.
        Thread.currentThread().join();
    }
}
