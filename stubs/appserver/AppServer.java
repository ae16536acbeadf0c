// Stand-in for the application server: the HTTP(S) process that devices connect to.
package standin.appserver;

import biz.papercut.binrpc.common.Deserializer;
import biz.papercut.binrpc.common.Serializer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves, on 127.0.0.1 only, the probe ({@code HEAD /}), the API version, the binary RPC endpoint,
 * the JSON API under {@value #API} and server files (logo, icons) from the data's artifacts folder.
 * Start: {@code AppServer <data.json> [port] [--tls keystore.p12 password]}.
 */
public final class AppServer {

    private static final String RPC = "/rpc/extdevice/binrpc";
    private static final String API = "/rpc/extdevice/api/";
    private static final int DEFAULT_PORT = 9192;

    public final ServerData data;
    private final RpcDispatcher rpc;
    private final HttpServer server;
    private final ExecutorService executor;

    public AppServer(Path dataFile, int port, Path keyStore, String password) throws IOException, GeneralSecurityException {
        data = new ServerData(dataFile);
        rpc = new RpcDispatcher(data);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                store.load(in, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "appserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Application server stand-in on " + (keyStore == null ? "http" : "https") + "://127.0.0.1:"
                + getPort() + " with " + dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        Path keyStore = null;
        String password = null;
        int tls = rest.indexOf("--tls");
        if (tls >= 0 && rest.size() >= tls + 3) {
            keyStore = Paths.get(rest.get(tls + 1));
            password = rest.get(tls + 2);
            rest.subList(tls, tls + 3).clear();
        }
        if (rest.isEmpty()) {
            System.err.println("usage: AppServer <data.json> [port] [--tls keystore.p12 password]");
            System.exit(2);
        }
        new AppServer(Paths.get(rest.get(0)), rest.size() > 1 ? Integer.parseInt(rest.get(1)) : DEFAULT_PORT, keyStore, password);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (exchange.getRequestMethod().equals("HEAD")) {
                log("HEAD " + path + " -> 200");
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals(RPC)) {
                handleRpc(exchange);
            } else if (path.startsWith(API)) {
                handleApi(exchange, path.substring(API.length()));
            } else {
                Path file = data.artifactsDir.resolve(path.substring(1)).normalize();
                boolean found = file.startsWith(data.artifactsDir) && Files.isRegularFile(file);
                log("GET " + path + " -> " + (found ? Files.size(file) + " bytes" : "404"));
                send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0], "application/octet-stream");
            }
        } finally {
            exchange.close();
        }
    }

    private void handleRpc(HttpExchange exchange) throws IOException {
        Deserializer.Call call = new Deserializer(exchange.getRequestBody()).readCall();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Serializer out = new Serializer(body);
        String args = RpcDispatcher.SENSITIVE.contains(call.method) ? "(arguments not shown)"
                : call.args.subList(Math.min(1, call.args.size()), call.args.size()).toString();
        synchronized (data) {
            data.changes.clear();
            data.reloadIfChanged();
            try {
                Object reply = rpc.dispatch(call.method, call.args, exchange.getRemoteAddress().getAddress().getHostAddress());
                out.reply(reply);
                logCall("RPC " + call.method + args + " -> " + reply);
            } catch (RuntimeException e) {
                out.fault(e.getMessage() == null ? e.toString() : e.getMessage());
                logCall("RPC " + call.method + args + " -> fault: " + (e instanceof ServerData.Fault ? e.getMessage() : e));
            }
        }
        out.flush();
        send(exchange, 200, body.toByteArray(), "application/octet-stream");
    }

    private void handleApi(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> query = new HashMap<>();
        for (String pair : StringUtils.split(StringUtils.defaultString(exchange.getRequestURI().getRawQuery()), '&')) {
            query.put(decode(StringUtils.substringBefore(pair, "=")), decode(StringUtils.substringAfter(pair, "=")));
        }
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = decode(parts[i]);
        }
        byte[] request = exchange.getRequestBody().readAllBytes();
        int status = 200;
        JsonElement reply;
        synchronized (data) {
            data.changes.clear();
            data.reloadIfChanged();
            try {
                reply = answerApi(method, parts, query, request);
            } catch (ServerData.Fault e) {
                status = e.httpStatus;
                reply = error(e.getMessage());
            } catch (RuntimeException e) {
                status = 400;
                reply = error(e.toString());
            }
            String shown = path.endsWith("/data") || path.equals("logs") ? request.length + " bytes" : new String(request, StandardCharsets.UTF_8);
            logCall(method + " " + API + path + " " + query.keySet() + " " + shown + " -> " + status + " " + reply);
        }
        send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private JsonElement answerApi(String method, String[] parts, Map<String, String> query, byte[] request) throws IOException {
        if (method.equals("GET") && parts.length == 1 && parts[0].equals("version")) {
            JsonObject version = new JsonObject();
            version.add("version", data.root.get("apiVersion"));
            return version;
        }
        String session = query.get("session");
        data.checkSession(session);
        Gson gson = new Gson();
        if (method.equals("POST") && parts.length == 1 && parts[0].equals("logs")) {
            data.storeLog(session, request);
            return JsonParser.parseString("{\"success\":true}");
        } else if (method.equals("POST") && parts.length == 3 && parts[0].equals("scan-jobs") && parts[2].equals("data")) {
            return data.storeScanData(parts[1], new ByteArrayInputStream(request));
        } else if (parts.length < 3 || !parts[0].equals("users")) {
            throw new ServerData.Fault(404, "No such resource: " + String.join("/", parts));
        }
        String user = parts[1];
        String resource = String.join("/", Arrays.copyOfRange(parts, 2, parts.length));
        if (method.equals("GET") && resource.equals("shared-accounts")) {
            List<JsonObject> accounts = data.sharedAccountsOf(user);
            int offset = Math.max(0, intParam(query, "offset"));
            int limit = intParam(query, "limit");
            JsonArray out = new JsonArray();
            for (int i = offset; i < accounts.size() && (limit < 0 || out.size() < limit); i++) {
                out.add(data.accountJson(accounts.get(i)));
            }
            return out;
        } else if (method.equals("GET") && resource.equals("balance")) {
            return data.balanceJson(data.account(user, query.get("account")));
        } else if (method.equals("GET") && resource.equals("held-jobs")) {
            return data.heldJobsJson(user, intParam(query, "offset"), intParam(query, "limit"));
        } else if (method.equals("GET") && parts.length == 5 && parts[2].equals("held-jobs") && parts[4].equals("account")) {
            return data.printJobAccountDetails(user, parts[3], query.get("accountId"), Boolean.parseBoolean(query.get("includeBalance")));
        } else if (method.equals("POST") && parts.length == 4 && parts[2].equals("held-jobs")) {
            JsonObject body = JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> ids = new Vector<>();
            body.getAsJsonArray("jobIds").forEach(id -> ids.add(id.getAsString()));
            JsonObject settings = body.has("settings") ? body.getAsJsonObject("settings") : null;
            switch (parts[3]) {
                case "release":
                    return gson.toJsonTree(data.release(user, ids, settings));
                case "update":
                    data.updateJobs(user, ids, settings);
                    return new JsonObject();
                case "cost":
                    return data.costOf(user, ids, settings);
                default:
                    break;
            }
        }
        throw new ServerData.Fault(404, "No such resource: " + String.join("/", parts));
    }

    private static int intParam(Map<String, String> query, String name) {
        String value = query.get(name);
        return StringUtils.isBlank(value) ? -1 : Integer.parseInt(value);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        return error;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String line) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + line);
    }

    /** Prints an answered call with what it changed; called holding the lock on the data. */
    private void logCall(String line) {
        log(StringUtils.abbreviate(line, 400) + (data.changes.isEmpty() ? "" : " | changed: " + String.join("; ", data.changes)));
    }
}
