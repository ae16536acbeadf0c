// Stand-in for the cloud print service: the HTTPS gateway the PMITC app links to and its compatibility calls.
package standin.cloud;

import biz.papercut.binrpc.common.Deserializer;
import biz.papercut.binrpc.common.Serializer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;

import standin.appserver.AppServer;

/**
 * Serves, on 127.0.0.1 over HTTPS, the gateway under {@value #BASE} (data-centre regions, linking,
 * registration, card association, access requests, print release with its dialogs) from the data
 * file, and hands every other path (the compatibility calls) to an application-server stand-in
 * over the data file it names, once the app is linked (the app's device registers there under the
 * printer label it was linked with); scan jobs started there get a write URL
 * under {@value #UPLOAD}, whose signed upload stores the file with that stand-in. Every host name
 * the data file uses is 127.0.0.1 through the hosts file beside it; the certificate, made with
 * keytool on first start, names them all. Start: {@code CloudServer <cloud.json> <keystore.p12> [port]}; typing
 * {@code unlink} removes every link. The app's JVM takes
 * {@code -Djdk.net.hosts.file=stubs/cloud/hosts -Djavax.net.ssl.trustStore=<keystore.p12>
 * -Djavax.net.ssl.trustStorePassword=changeit}.
 */
public final class CloudServer {

    public static final String PASSWORD = "changeit";
    private static final String BASE = "/printer-app/";
    private static final String USER_TOKEN = "X-Pmitc-User-Token";
    private static final String UPLOAD = "/scan-upload/";
    private static final String RPC = "/rpc/extdevice/binrpc";

    private final JsonObject cloud;
    private final String orgId;
    private final AppServer compat;
    private final HttpsServer server;
    /** Linking handles: the organisation that claimed each, or null while unclaimed. */
    private final Map<String, String> handles = new HashMap<>();
    /** The printer label each linking handle was asked for with: the linked device's name. */
    private final Map<String, String> labels = new HashMap<>();
    private final Map<String, String> registerTokens = new HashMap<>();
    /** App tokens and the handle each app was registered from. */
    private final Map<String, String> apps = new HashMap<>();
    private final Set<String> linked = new HashSet<>();
    private final Set<String> userTokens = new HashSet<>();
    private final Map<String, JsonObject> operations = new HashMap<>();
    /** Signatures handed out for scan uploads, and the upload sessions started with them. */
    private final Set<String> signatures = new HashSet<>();
    private final Set<String> uploads = new HashSet<>();
    private int counter;

    public CloudServer(Path dataFile, Path keyStore, int port) throws IOException, GeneralSecurityException, InterruptedException {
        cloud = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        orgId = cloud.getAsJsonObject("organisation").get("orgId").getAsString();
        compat = new AppServer(dataFile.toAbsolutePath().getParent().resolve(cloud.get("appServerData").getAsString()), 0, null, null);
        for (Map.Entry<String, JsonElement> e : cloud.getAsJsonObject("deviceConfig").entrySet()) {
            compat.data.root.getAsJsonObject("deviceConfig").add(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, JsonElement> language : cloud.getAsJsonObject("messages").entrySet()) {
            for (Map.Entry<String, JsonElement> e : language.getValue().getAsJsonObject().entrySet()) {
                compat.data.root.getAsJsonObject("messages").getAsJsonObject(language.getKey()).add(e.getKey(), e.getValue());
            }
        }
        for (JsonElement action : compat.data.root.getAsJsonArray("scanActions")) {
            for (Map.Entry<String, JsonElement> e : cloud.getAsJsonObject("scanActionSettings").entrySet()) {
                action.getAsJsonObject().getAsJsonObject("settings").add(e.getKey(), e.getValue());
            }
        }
        if (!Files.exists(keyStore)) {
            makeKeyStore(keyStore);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Cloud service stand-in on https://127.0.0.1:" + getPort() + " with " + dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        compat.stop();
    }

    /** Removes every app's link: later calls with their tokens are answered 401 not-linked. */
    public synchronized void unlinkAll() {
        linked.clear();
        apps.clear();
        log("all links removed");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CloudServer <cloud.json> <keystore.p12> [port]");
            System.exit(2);
        }
        CloudServer cloud = new CloudServer(Paths.get(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("unlink")) {
                cloud.unlinkAll();
            }
        }
    }

    private void makeKeyStore(Path keyStore) throws IOException, InterruptedException {
        Set<String> names = new LinkedHashSet<>(List.of("printerapp.example", "connect.printerapp.example"));
        for (JsonElement r : cloud.getAsJsonArray("regions")) {
            names.add(r.getAsJsonObject().get("printerAppGWURL").getAsString());
            names.add(r.getAsJsonObject().get("compatibilityURL").getAsString());
        }
        Files.createDirectories(keyStore.toAbsolutePath().getParent());
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=printerapp.example",
                "-ext", "SAN=dns:" + String.join(",dns:", names)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = StringUtils.removeStart(exchange.getRequestHeaders().getFirst("Authorization"), "Bearer ");
        try {
            if (path.startsWith(UPLOAD)) {
                upload(exchange, path.substring(UPLOAD.length()));
                return;
            }
            if (!path.startsWith(BASE)) {
                String name;
                synchronized (this) {
                    if (!linked.contains(token)) {
                        notLinked(exchange, path);
                        return;
                    }
                    String userToken = exchange.getRequestHeaders().getFirst(USER_TOKEN);
                    if (!userTokens.contains(userToken)) {
                        userToken = "ut-" + (++counter);
                        userTokens.add(userToken);
                    }
                    exchange.getResponseHeaders().set(USER_TOKEN, userToken);
                    compat.data.scanWriteURL = "https://" + exchange.getRequestHeaders().getFirst("Host") + UPLOAD;
                    name = labels.get(apps.get(token));
                }
                if (path.equals(RPC)) {
                    registerAsLinked(exchange, name);
                }
                compat.handle(exchange);
                return;
            }
            String rest = path.substring(BASE.length());
            String query = StringUtils.defaultString(exchange.getRequestURI().getQuery());
            byte[] request = exchange.getRequestBody().readAllBytes();
            JsonObject body = request.length == 0 ? new JsonObject() : JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
            int status = 200;
            JsonObject reply;
            synchronized (this) {
                try {
                    reply = answer(rest, query, body, token, exchange.getRequestHeaders().getFirst(USER_TOKEN));
                } catch (Failure e) {
                    if (e.status == 401) {
                        notLinked(exchange, path);
                        return;
                    }
                    status = e.status;
                    reply = new JsonObject();
                    reply.addProperty("errorMessage", e.getMessage());
                }
            }
            String shown = rest.contains("issue-qr-code") && status == 200 ? "{image: PNG}" : reply.toString();
            log(exchange.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query) + " "
                    + (rest.contains("/login/") ? "(body not shown)" : body) + " -> " + status + " " + shown);
            send(exchange, status, reply.toString());
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(String path, String query, JsonObject body, String token, String userToken) throws IOException {
        JsonObject reply = new JsonObject();
        String handle = body.has("linkingHandle") ? body.get("linkingHandle").getAsString() : null;
        if (path.equals("secure/data-center-regionalization/data-centers/v1")) {
            JsonArray regions = new JsonArray();
            for (JsonElement r : cloud.getAsJsonArray("regions")) {
                JsonObject region = r.getAsJsonObject().deepCopy();
                if (!region.remove("staging").getAsBoolean() || query.contains("includeStaging=true")) {
                    region.addProperty("printerAppGWPort", getPort());
                    region.addProperty("compatibilityPort", getPort());
                    regions.add(region);
                }
            }
            reply.add("regions", regions);
        } else if (path.equals("public/linking/new-handle/v1")) {
            handle = "lh-" + (++counter);
            handles.put(handle, null);
            labels.put(handle, body.has("printerLabel") ? body.get("printerLabel").getAsString() : null);
            reply.addProperty("linkingHandle", handle);
        } else if (!path.startsWith("secure/") && !handles.containsKey(handle)) {
            throw new Failure(400, "Unknown linking handle: " + handle);
        } else if (path.equals("public/linking/issue-qr-code/v1")) {
            reply.addProperty("image", Base64.getEncoder().encodeToString(codeImage(handle, body.get("widthPx").getAsInt())));
            reply.addProperty("type", "image/png");
            reply.addProperty("refreshSeconds", 60);
        } else if (path.equals("public/linking/claim-linking-code/v1")) {
            JsonArray codes = cloud.getAsJsonArray("linkingCodes");
            if (!codes.contains(body.get("linkingCode"))) {
                throw new Failure(403, "Invalid linking code");
            }
            handles.put(handle, orgId);
        } else if (path.equals("public/linking/issue-register-token/v1")) {
            if (handles.get(handle) == null) {
                throw new Failure(404, "Not linked yet");
            }
            String registerToken = "rt-" + (++counter);
            registerTokens.put(registerToken, handle);
            reply.addProperty("registerToken", registerToken);
            reply.addProperty("orgId", orgId);
            reply.addProperty("orgName", cloud.getAsJsonObject("organisation").get("orgName").getAsString());
        } else if (!path.matches("secure/[a-z-]+/org/" + orgId + "/.*")) {
            throw new Failure(404, "No such resource: " + path);
        } else if (path.endsWith("/register-app/v2")) {
            if (registerTokens.containsKey(token)) {
                String appToken = "at-" + (++counter);
                apps.put(appToken, registerTokens.remove(token));
                token = appToken;
            } else if (!apps.containsKey(token)) {
                throw new Failure(401, "not-linked");
            }
            reply.addProperty("appToken", token);
            reply.addProperty("appId", "app-" + apps.get(token));
        } else if (path.endsWith("/bind-printer/v3")) {
            if (!apps.containsKey(token) || !apps.get(token).equals(body.get("linkHandle").getAsString())) {
                throw new Failure(401, "not-linked");
            }
            linked.add(token);
        } else if (!linked.contains(token)) {
            throw new Failure(401, "not-linked");
        } else if (path.endsWith("/associate-card-to-user/v1")) {
            synchronized (compat.data) {
                JsonObject user = findUser("idNumber", body.get("accessCode").getAsString());
                if (user == null) {
                    throw new Failure(403, "Invalid access code");
                } else if (findUser("cards", body.get("cardNo").getAsString()) != null) {
                    throw new Failure(409, "This card is already linked to an account.");
                }
                user.getAsJsonArray("cards").add(body.get("cardNo"));
            }
        } else if (path.endsWith("/request-user-access/v1")) {
            synchronized (compat.data) {
                JsonObject user = findUser("emailAddress", body.get("emailAddress").getAsString());
                if (user == null) {
                    throw new Failure(404, "Unknown e-mail address");
                }
                log("access code of " + user.get("username").getAsString() + " sent to " + user.get("emailAddress").getAsString());
            }
        } else if (path.endsWith("/release-request/v1")) {
            if (!userTokens.contains(userToken)) {
                throw new Failure(403, "No user");
            }
            JsonObject operation = new JsonObject();
            operation.add("jobs", new JsonArray());
            JsonArray dialogs = new JsonArray();
            for (JsonElement job : body.getAsJsonArray("jobs")) {
                String id = job.getAsJsonObject().get("id").getAsString();
                operation.getAsJsonArray("jobs").add(id);
                JsonObject dialog = cloud.getAsJsonObject("releaseDialogs").getAsJsonObject(id);
                if (dialog != null) {
                    dialog = dialog.deepCopy();
                    dialog.addProperty("dialogId", id);
                    dialogs.add(dialog);
                }
            }
            String operationId = "op-" + (++counter);
            operations.put(operationId, operation);
            return dialogs.isEmpty() ? release(operationId) : released(operationId, "user-dialogs", dialogs);
        } else if (path.endsWith("/user-dialog-response/v1")) {
            String operationId = body.get("releaseId").getAsString();
            JsonObject operation = operations.get(operationId);
            if (operation == null) {
                throw new Failure(404, "Unknown release " + operationId);
            }
            for (JsonElement response : body.getAsJsonArray("responses")) {
                if (!response.getAsJsonObject().get("value").getAsString().equals("release")) {
                    operation.getAsJsonArray("jobs").remove(response.getAsJsonObject().get("dialogId"));
                }
            }
            return release(operationId);
        } else {
            throw new Failure(404, "No such resource: " + path);
        }
        return reply;
    }

    /**
     * The app's compatibility call that registers its device (with whatever name, blank in PMITC)
     * registers the device the app was linked as, by its name from the linking.
     */
    private static void registerAsLinked(HttpExchange exchange, String name) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        Deserializer.Call call = new Deserializer(new ByteArrayInputStream(request)).readCall();
        if (call.method.equals("registerDeviceWithCapabilities") && name != null) {
            call.args.set(1, name);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Serializer out = new Serializer(body);
            out.call(call.method, call.args);
            out.flush();
            request = body.toByteArray();
        }
        exchange.setStreams(new ByteArrayInputStream(request), null);
    }

    /**
     * A scan job's file upload: GET its write URL answers a signed URL; POST that with
     * {@code x-goog-resumable: start} answers 201 with the upload's Location; PUT the file there stores it.
     */
    private synchronized void upload(HttpExchange exchange, String jobId) throws IOException {
        String method = exchange.getRequestMethod();
        String query = StringUtils.defaultString(exchange.getRequestURI().getQuery());
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + UPLOAD + jobId;
        int status = 200;
        String reply = "";
        if (method.equals("GET") && query.isEmpty()) {
            String signature = "sig-" + (++counter);
            signatures.add(signature);
            reply = url + "?signature=" + signature;
        } else if (method.equals("POST") && "start".equals(exchange.getRequestHeaders().getFirst("x-goog-resumable"))
                && signatures.remove(StringUtils.substringAfter(query, "signature="))) {
            // Reaching this branch has already removed the signature from the set, so each signed
            // URL can start only one upload session here. Google Cloud Storage, by contrast,
            // accepts a signed URL any number of times until it expires.
            String uploadId = "up-" + (++counter);
            uploads.add(uploadId);
            exchange.getResponseHeaders().set("Location", url + "?upload_id=" + uploadId);
            status = 201;
        } else if (method.equals("PUT") && uploads.remove(StringUtils.substringAfter(query, "upload_id="))) {
            JsonObject stored;
            synchronized (compat.data) {
                stored = compat.data.storeScanData(jobId, exchange.getRequestBody());
            }
            status = stored.get("success").getAsBoolean() ? 201 : 404;
            reply = stored.toString();
        } else {
            status = 403;
            reply = "{\"errorMessage\":\"Not signed\"}";
        }
        log(method + " " + UPLOAD + jobId + (query.isEmpty() ? "" : "?" + query) + " -> " + status + " " + reply);
        send(exchange, status, reply);
    }

    /** Releases the operation's jobs for their owners; a refusal comes back as a dialog with its message. */
    private JsonObject release(String operationId) {
        synchronized (compat.data) {
            Map<String, List<String>> byOwner = new HashMap<>();
            for (JsonElement id : operations.remove(operationId).getAsJsonArray("jobs")) {
                byOwner.computeIfAbsent(ownerOf(id), k -> new ArrayList<>()).add(id.getAsString());
            }
            for (Map.Entry<String, List<String>> e : byOwner.entrySet()) {
                Map<String, Object> result = compat.data.release(e.getKey(), e.getValue(), null);
                if (!"SUCCESS".equals(result.get("status"))) {
                    JsonObject dialog = new JsonObject();
                    dialog.addProperty("dialogId", "refused");
                    dialog.addProperty("message", "<p>" + result.get("statusMessage") + "</p>");
                    dialog.add("buttons", JsonParser.parseString("[{\"id\":\"back\",\"text\":\"OK\",\"value\":\"goBack\"}]"));
                    JsonArray dialogs = new JsonArray();
                    dialogs.add(dialog);
                    return released(operationId, "user-dialogs", dialogs);
                }
            }
        }
        return released(operationId, "released", null);
    }

    private JsonObject released(String operationId, String type, JsonArray dialogs) {
        JsonObject reply = new JsonObject();
        reply.addProperty("type", type);
        reply.addProperty("operationId", operationId);
        reply.add("dialogs", dialogs);
        return reply;
    }

    private String ownerOf(JsonElement jobId) {
        for (Map.Entry<String, JsonElement> e : compat.data.root.getAsJsonObject("heldJobs").entrySet()) {
            for (JsonElement job : e.getValue().getAsJsonArray()) {
                if (job.getAsJsonObject().get("jobId").equals(jobId)) {
                    return e.getKey();
                }
            }
        }
        throw new Failure(404, "Print job " + jobId.getAsString() + " is no longer held.");
    }

    private JsonObject findUser(String key, String value) {
        for (JsonElement u : compat.data.root.getAsJsonArray("users")) {
            JsonElement v = u.getAsJsonObject().get(key);
            if (v != null && (v.isJsonArray() ? v.getAsJsonArray().contains(new JsonPrimitive(value))
                    : v.getAsString().equalsIgnoreCase(value))) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** The handle as a QR code a phone can scan, a PNG widthPx square (larger only if the code needs it). */
    private static byte[] codeImage(String handle, int widthPx) throws IOException {
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(handle, BarcodeFormat.QR_CODE, widthPx, widthPx);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", png);
        return png.toByteArray();
    }

    private void notLinked(HttpExchange exchange, String path) throws IOException {
        log(exchange.getRequestMethod() + " " + path + " -> 401 not-linked");
        exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"not-linked\"");
        send(exchange, 401, "{\"errorMessage\":\"not-linked\"}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " CLOUD " + StringUtils.abbreviate(line, 400));
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
