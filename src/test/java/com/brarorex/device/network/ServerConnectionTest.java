/*
 * Tests ServerConnection against a JDK HttpServer on loopback that answers the API-version request
 * with JSON and the binrpc endpoint with binary RPC replies. createSession hands out numbered
 * sessions; any other call whose first argument is not the current session gets a fault, so the
 * test can expire a session just by overwriting the field. The version and session fields are
 * volatile because the server's handler threads read them while the test thread writes them.
 */
package com.brarorex.device.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.papercut.binrpc.common.Deserializer;
import biz.papercut.binrpc.common.Serializer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerConnectionTest {

    /**
     * Answers isConnected with true and every other call with null.
     */
    private final NetworkConnectionState connected = (NetworkConnectionState) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{NetworkConnectionState.class},
            (proxy, method, args) -> method.getName().equals("isConnected") ? Boolean.TRUE : null);

    private HttpServer server;
    private volatile String apiVersion = "1.7.0";
    private volatile String session;
    private int sessionCount;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rpc/extdevice/api/version", exchange ->
                respond(exchange, ("{\"version\":\"" + apiVersion + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/rpc/extdevice/binrpc", exchange -> {
            Deserializer.Call call = new Deserializer(exchange.getRequestBody()).readCall();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Serializer serializer = new Serializer(out);
            if (call.method.equals("createSession")) {
                // Gives "session-1", "session-2" and so on, and replaces the one the server will
                // accept.
                session = "session-" + (++sessionCount);
                serializer.reply(session);
            } else if (!call.args.get(0).equals(session)) {
                serializer.fault("Invalid server session: " + call.args.get(0));
            } else {
                Hashtable<String, Object> details = new Hashtable<>();
                // Echoes the requested user name as fullName, so a test can tell whose call was
                // answered.
                details.put("fullName", call.args.get(1));
                details.put("balance", 2.5);
                details.put("heldPrintJobCount", 3);
                details.put("restricted", false);
                serializer.reply(details);
            }
            // Flushed before the bytes are taken, or a partly buffered reply would be sent.
            serializer.flush();
            respond(exchange, out.toByteArray());
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void callsCarryTheSessionAndAnExpiredSessionIsRenewed() {
        ServerConnection connection = connect();

        Map<String, Object> details = connection.getUserDetails("alice");
        assertEquals("alice", details.get("fullName"));
        assertEquals(2.5, (Double) details.get("balance"), 0);
        assertEquals(3, (int) (Integer) details.get("heldPrintJobCount"));
        assertEquals(Boolean.FALSE, details.get("restricted"));

        // The connection still sends "session-1", which the server now rejects, surfacing as
        // InvalidServerSessionException.
        session = "forgotten";
        try {
            connection.getUserDetails("alice");
            fail("expected InvalidServerSessionException");
        } catch (InvalidServerSessionException expected) {
            // the server no longer knows the session
        }
        // After renewal the server holds "session-2"; a duplicate made now must carry it for bob's
        // call to succeed.
        connection.createNewSession();
        assertEquals("bob", connection.duplicate().getUserDetails("bob").get("fullName"));
    }

    @Test(expected = ServerSupportException.class)
    public void anOldServerApiIsRejected() {
        // Below "1.7.0", which the connection refuses while being built, so connect throws.
        apiVersion = "1.5.2";
        connect();
    }

    private ServerConnection connect() {
        // The factory builds an HttpConnectionClient for each host and port asked for, sharing the
        // always-connected state.
        return new ServerConnection("127.0.0.1", server.getAddress().getPort(),
                (host, port) -> new HttpConnectionClient(host, port, connected), connected);
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // The body length is known up front, so it is sent as a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
