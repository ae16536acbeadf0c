/*
 * Wraps the device's calls to the application server: named remote procedures go out as binary RPC
 * requests built by call, and list, job, log and upload operations as JSON or octet-stream
 * requests on paths built by apiPath. The public constructor first checks the server's API version
 * and then opens a session. That session string is then sent as the leading RPC argument or as the
 * session query parameter of each API path. Each request built here goes through dispatchRequest
 * to the ConnectionClient the factory made for this host and port, so duplicate can make a second
 * connection that shares the session but has its own client.
 */
package com.brarorex.device.network;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brarorex.device.account.SharedAccount;
import com.brarorex.device.network.request.BinaryGetRequest;
import com.brarorex.device.network.request.BinaryRpcRequest;
import com.brarorex.device.network.request.Request;
import com.brarorex.device.network.request.json.JsonGetRequest;
import com.brarorex.device.network.request.json.JsonPostRequest;
import com.brarorex.device.network.request.json.OctetStreamRequest;
import com.brarorex.device.pmitc.PmitcConnectionClient;
import com.brarorex.device.release.PrintSettingsUpdate;
import com.brarorex.device.scan.ScanTableOptionRow;
import com.brarorex.embedded.remotelog.upload.RemoteLogConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * The connection to the application server. Remote procedures go over binary RPC, carrying the
 * server session as their first argument; list and upload calls use JSON and octet streams under
 * {@link #API_PATH}. Transport is delegated to a {@link ConnectionClient} made by the factory.
 */
public class ServerConnection extends ConnectionClient implements RemoteLogConnection {

    /**
     * Root of the JSON and octet-stream endpoints; apiPath appends a resource and the session to
     * it, while the version check uses it with no session.
     */
    private static final String API_PATH = "/rpc/extdevice/api/";
    /**
     * Prefix of a server error message that call turns into a TransactionException.
     */
    private static final String UNKNOWN_TRANSACTION_MESSAGE = "Unknown transaction";

    /**
     * Kept so duplicate can ask for a fresh client for the same host and port.
     */
    private final ConnectionClientFactory factory;
    private final NetworkConnectionState networkConnectionState;
    /**
     * Does the actual transport; made in the constructor from factory and closed by close.
     */
    private final ConnectionClient client;
    /**
     * Written by createNewSession and read by each call and apiPath, possibly from other threads,
     * so the field is volatile and a replaced session is seen at once. It is null until the public
     * constructor has created a session; duplicate starts with the source's current value.
     */
    private volatile String session;

    public ServerConnection(String host, int port, ConnectionClientFactory factory,
                            NetworkConnectionState networkConnectionState) {
        // Order matters: the version check sends a plain GET that needs no session, and the
        // session is created only after the server passed that check, so an unsupported server
        // fails with ServerSupportException before any session exists.
        this(host, port, factory, networkConnectionState, null);
        checkServerVersion();
        createNewSession();
    }

    private ServerConnection(String host, int port, ConnectionClientFactory factory,
                             NetworkConnectionState networkConnectionState, String session) {
        // The overrides below send dispatchRequest, openConnection, close and the encryption check
        // to client rather than through the superclass.
        super(null, host, port, networkConnectionState);
        this.factory = factory;
        this.networkConnectionState = networkConnectionState;
        this.client = factory.create(host, port);
        this.session = session;
    }

    /**
     * Asks the version endpoint for the API version. A reply that is not an object with a version
     * field, or a not-found response, leaves the version null and lets ServerVersion decide; any
     * other HTTP error propagates.
     */
    private void checkServerVersion() {
        DeviceApiVersion apiVersion = null;
        try {
            JsonElement reply = dispatchRequest(new JsonGetRequest(API_PATH + "version"));
            if (reply.isJsonObject() && reply.getAsJsonObject().has("version")) {
                apiVersion = DeviceApiVersion.fromJson(reply.getAsJsonObject());
            }
        } catch (HttpResponseException e) {
            // Only a missing endpoint is tolerated; other HTTP failures, such as a server error,
            // abort construction.
            if (!e.isResourceNotFound()) {
                throw e;
            }
        }
        ServerVersion serverVersion = new ServerVersion(apiVersion);
        if (!serverVersion.supportsRequiredFunctions()) {
            throw new ServerSupportException("Unsupported server API version: '" + serverVersion + "'");
        }
    }

    /**
     * Replaces the session with a new one from the server. The RPC is sent without a session
     * argument, so it works at construction, while session is still null, as well as for replacing
     * an existing session.
     */
    public void createNewSession() {
        session = call("createSession", false, false);
    }

    /**
     * Makes a second connection to the same server with its own client from the factory and the
     * current session. It skips the version check and session creation, so both connections share
     * one server session until either calls createNewSession.
     */
    public ServerConnection duplicate() {
        return new ServerConnection(host, port, factory, networkConnectionState, session);
    }

    @Override
    public <Reply> Reply dispatchRequest(Request request) {
        return client.dispatchRequest(request);
    }

    @Override
    public HttpURLConnection openConnection(String path) throws IOException {
        return client.openConnection(path);
    }

    @Override
    public void close() {
        client.close();
    }

    @Override
    public boolean requiresSensitiveDataToBeEncrypted() {
        return client.requiresSensitiveDataToBeEncrypted();
    }

    @Override
    public boolean isConnectionAvailable() {
        // Reports the device's network state rather than probing the server.
        return networkConnectionState.isConnected();
    }

    /**
     * Only a PmitcConnectionClient can be pinned to the current user; for any other client this
     * does nothing.
     */
    public void pinToCurrentUser() {
        if (client instanceof PmitcConnectionClient) {
            ((PmitcConnectionClient) client).pinToCurrentUser();
        }
    }

    @Override
    public void uploadRemoteLog(byte[] data) {
        // Posts the bytes as an octet stream to the logs resource, e.g.
        // /rpc/extdevice/api/logs?session=S for session S.
        dispatchRequest(new OctetStreamRequest(apiPath("logs"), new ByteArrayInputStream(data)));
    }

    // Authentication

    public Map<String, Object> authenticateUserWithPassword(String username, String password) {
        // Uses sensitiveRpc because it carries a password; the server receives session, username
        // and password in that order.
        return sensitiveRpc("authenticateUserWithPassword", username, password);
    }

    public Map<String, Object> authenticateAutoLogin() {
        // Sends only the session as its argument.
        return rpc("authenticateAutoLogin");
    }

    public Map<String, Object> authenticateUserWithID(String userId, String pin) {
        return sensitiveRpc("authenticateUserWithID", userId, pin);
    }

    public Map<String, Object> authenticateUserWithCard(String cardNumber, String pin) {
        return sensitiveRpc("authenticateUserWithCard", cardNumber, pin);
    }

    /**
     * The raw Hashtable is whatever map the binary reply produced; the unchecked cast in call
     * means a reply of another type fails with ClassCastException where the caller uses it.
     */
    public Hashtable associateCardNoWithUserWithPasswordMFA(String cardNumber, String username, String password) {
        return sensitiveRpc("associateCardNoWithUserWithPasswordMFA", cardNumber, username, password);
    }

    public Map<String, Object> getUserDetails(String username) {
        return rpc("getUserDetails", username);
    }

    public Map<String, String> resetUserCardPin(String cardNumber, String pin) {
        return sensitiveRpc("resetUserCardPin", cardNumber, pin);
    }

    public Map<String, String> resetUserIDPin(String userId, String pin) {
        return sensitiveRpc("resetUserIDPin", userId, pin);
    }

    /**
     * Sends the locale's toString form, e.g. en_US for Locale.US.
     */
    public void setUserDefaultLocale(String username, Locale locale) {
        rpc("setUserDefaultLocale", username, locale.toString());
    }

    public void setUserLocale(String locale) {
        rpc("setUserLocale", locale);
    }

    // Accounts

    public List<List<Object>> searchUserSharedAccounts(String username, String searchText, int numberOfResults) {
        return rpc("searchUserSharedAccounts", username, searchText, numberOfResults);
    }

    public JsonArray getUserSharedAccounts(String username, int offset, int limit, SharedAccount defaultAccount) {
        // Builds e.g. /rpc/extdevice/api/users/a+b/shared-accounts?session=S&offset=0&limit=20 for
        // user "a b", offset 0 and limit 20; the user name is URL-encoded so spaces and slashes
        // cannot change the path.
        JsonElement reply = dispatchRequest(new JsonGetRequest(
                apiPath("users/" + encode(username) + "/shared-accounts", "offset", offset, "limit", limit)));
        // getAsJsonArray throws IllegalStateException if the server replies with anything but a
        // JSON array.
        return reply.getAsJsonArray();
    }

    public List<Object> getSharedAccountByFullCode(String username, String fullCode) {
        return rpc("getSharedAccountByFullCode", username, fullCode);
    }

    public List<Object> getSharedAccountById(String username, String sharedAccountId) {
        return rpc("getSharedAccountById", username, sharedAccountId);
    }

    public JsonElement getAccountBalance(String username, String accountId, boolean includeSharedPrefix) {
        // A null accountId is left out of the query because apiPath skips null values; the
        // booleans are sent as true or false.
        return dispatchRequest(new JsonGetRequest(apiPath("users/" + encode(username) + "/balance",
                "account", accountId, "includeSharedPrefix", includeSharedPrefix)));
    }

    // Print release

    public JsonElement getReleaseStationJobs(String username, int offset, int limit) {
        return dispatchRequest(new JsonGetRequest(apiPath("users/" + encode(username) + "/held-jobs",
                "offset", offset, "limit", limit)));
    }

    public int getReleaseStationJobsCount(String username) {
        // The RPC result is cast to Integer and unboxed on return.
        Integer count = rpc("getReleaseStationJobsCount", username);
        return count;
    }

    public Map<String, Object> releaseAllReleaseStationJobs(String username) {
        return rpc("releaseAllReleaseStationJobs", username);
    }

    public JsonElement releaseReleaseStationJobs(String username, List<String> jobIds, PrintSettingsUpdate settingsUpdate) {
        return postHeldJobs(username, "release", jobIds, settingsUpdate);
    }

    public JsonElement releaseReleaseStationJobs(String username, List<String> jobIds) {
        // Same as the overload above but sends no settings, so the body holds only jobIds.
        return postHeldJobs(username, "release", jobIds, null);
    }

    public void updateReleaseStationJobs(String username, List<String> jobIds, PrintSettingsUpdate settingsUpdate) {
        // The server's reply is discarded.
        postHeldJobs(username, "update", jobIds, settingsUpdate);
    }

    public JsonElement calculateReleaseStationJobsCost(String username, List<String> jobIds, PrintSettingsUpdate settingsUpdate) {
        return postHeldJobs(username, "cost", jobIds, settingsUpdate);
    }

    public JsonElement getPrintJobAccountDetails(String username, String jobId, String accountId,
                                                 boolean includeBalance, boolean newAccount) {
        return dispatchRequest(new JsonGetRequest(apiPath(
                "users/" + encode(username) + "/held-jobs/" + encode(jobId) + "/account",
                "accountId", accountId, "includeBalance", includeBalance, "newAccount", newAccount)));
    }

    public void cancelReleaseStationJobs(String username, List<String> jobIds) {
        // Copies the list into a Vector, the same collection type call builds the RPC argument
        // list from.
        rpc("cancelReleaseStationJobs", username, new Vector<>(jobIds));
    }

    /**
     * Release, update and cost share this endpoint shape and differ only in the action segment.
     * The body is {"jobIds": [...], "settings": {...}}, with settings absent when settingsUpdate
     * is null. For user u1 and action cost the path is
     * /rpc/extdevice/api/users/u1/held-jobs/cost?session=S.
     */
    private JsonElement postHeldJobs(String username, String action, List<String> jobIds, PrintSettingsUpdate settingsUpdate) {
        Gson gson = new Gson();
        JsonObject body = new JsonObject();
        body.add("jobIds", gson.toJsonTree(jobIds));
        if (settingsUpdate != null) {
            body.add("settings", gson.toJsonTree(settingsUpdate));
        }
        return dispatchRequest(new JsonPostRequest(
                apiPath("users/" + encode(username) + "/held-jobs/" + action), body, true));
    }

    // Transactions and costs

    public Map<String, Object> beginDeviceTransaction(String username, String sharedAccountId) {
        return rpc("beginDeviceTransaction", username, sharedAccountId);
    }

    public void completeDeviceTransaction(String transactionId, int unused, Vector<Vector<Object>> jobs,
                                          String comment, Boolean invoiced) {
        rpc("completeDeviceTransaction", transactionId, unused, jobs, comment, invoiced);
    }

    public List<List<Object>> calculateCopyPageCosts(String username, Vector<Vector<Object>> priceLines) {
        return rpc("calculateCopyPageCosts", username, priceLines);
    }

    public Map<String, Object> getScanCostModel(String username) {
        return rpc("getScanCostModel", username);
    }

    public Map<String, Object> getFaxCostModel(String username) {
        return rpc("getFaxCostModel", username);
    }

    public double calculateCopyPageCost(String username, String paperSize, boolean grayscale, boolean duplex) {
        // The RPC result is cast to Double and unboxed on return.
        Double cost = rpc("calculateCopyPageCost", username, paperSize, grayscale, duplex);
        return cost;
    }

    // Integrated scanning

    public Map<String, Object> getIntegratedScanActions(String username, String accountId) {
        return rpc("getIntegratedScanActions", username, accountId);
    }

    public Map<String, Object> getIntegratedScanActionDetails(String username, String accountId, String scanActionId) {
        return rpc("getIntegratedScanActionDetails", username, accountId, scanActionId);
    }

    public Map<String, Object> getIntegratedScanActionDetailsPMITC(String username, String accountId, String scanActionId,
                                                                   Hashtable<String, Object> capabilities) {
        return rpc("getIntegratedScanActionDetailsPMITC", username, accountId, scanActionId, capabilities);
    }

    public Map<String, String> integratedScanJobStarted(String username, String accountId, String scanActionId,
                                                        List<Map<String, Object>> fields, Map<String, Object> settings) {
        return rpc("integratedScanJobStarted", username, accountId, scanActionId, fields, settings);
    }

    public void integratedScanJobCompleted(String jobId, String status, String message) {
        rpc("integratedScanJobCompleted", jobId, status, message);
    }

    public void integratedScanJobUpdated(String jobId, Map<String, Object> settings) {
        rpc("integratedScanJobUpdated", jobId, settings);
    }

    public Map<String, String> validateIntegratedScanJobParams(String username, String accountId, String scanActionId,
                                                               List<Map<String, Object>> fields) {
        return rpc("validateIntegratedScanJobParams", username, accountId, scanActionId, fields);
    }

    public JsonObject streamIntegratedScanData(String jobId, InputStream data) {
        // Streams the scan data to scan-jobs/<jobId>/data under the API path; the reply must be a
        // JSON object.
        JsonElement reply = dispatchRequest(new OctetStreamRequest(apiPath("scan-jobs/" + encode(jobId) + "/data"), data));
        return reply.getAsJsonObject();
    }

    public JsonObject streamIntegratedScanDataPMITC(String uploadUrl, InputStream data, long length) {
        // Goes to the given upload URL instead of the API path, handing this connection to the
        // uploader.
        return ScanStorageURLUploader.uploadFile(uploadUrl, data, this);
    }

    public List<ScanTableOptionRow> getScanActionTableOptionRows(String scanActionId, String fieldId, String filter) {
        // Each reply row is a two-element list, a string and then a list of strings, so ["r1",
        // ["A", "B"]] becomes ScanTableOptionRow("r1", ["A", "B"]). A row of another shape fails
        // with ClassCastException or IndexOutOfBoundsException.
        List<List<Object>> reply = rpc("getScanActionTableOptionRows", scanActionId, fieldId, filter);
        List<ScanTableOptionRow> rows = new ArrayList<>(reply.size());
        for (List<Object> row : reply) {
            rows.add(new ScanTableOptionRow((String) row.get(0), (List<String>) row.get(1)));
        }
        return rows;
    }

    public Map<String, Object> getDSLFView(String username, String accountId, String viewId, String search,
                                           int a, int b, int limit) {
        return rpc("getDSLFView", username, accountId, viewId, search, a, b, limit);
    }

    public List<List<Object>> getFaxPhonebook(String username, String scanActionId, String nameSearch,
                                              int offset, int numPerPage) {
        return rpc("getFaxPhonebook", username, scanActionId, nameSearch, offset, numPerPage);
    }

    // Device registration, configuration and status

    public Map<String, Object> registerDeviceWithCapabilities(String deviceName, String deviceType,
                                                              Hashtable<String, Object> capabilities) {
        return rpc("registerDeviceWithCapabilities", deviceName, deviceType, capabilities);
    }

    public Hashtable<String, Object> getAllGlobalConfig() {
        return rpc("getAllGlobalConfig");
    }

    public Hashtable<String, Object> getAllDeviceConfig() {
        return rpc("getAllDeviceConfig");
    }

    public void setDeviceConfigs(Hashtable<String, Object> configs) {
        rpc("setDeviceConfigs", configs);
    }

    public byte[] getArtifact(String path) {
        // The path is requested as given, with no API prefix or session, and the reply comes back
        // as raw bytes.
        return dispatchRequest(new BinaryGetRequest(path));
    }

    public Hashtable<String, Object> getAllDeviceMessages(String locale) {
        return rpc("getAllDeviceMessages", locale);
    }

    public void setDeviceMessages(Hashtable<String, Object> messages) {
        rpc("setDeviceMessages", messages);
    }

    public String updateDeviceStatus(boolean inUse, boolean inError, String description, boolean remoteLogging) {
        // Returns the server's string reply.
        return rpc("updateDeviceStatus", inUse, inError, description, remoteLogging);
    }

    // Transport helpers

    private <T> T rpc(String method, Object... args) {
        // Plain RPCs carry the session as first argument and allow their arguments to be logged.
        return call(method, true, false, args);
    }

    /**
     * For calls that carry passwords, PINs or card numbers, whose arguments are never logged.
     */
    private <T> T sensitiveRpc(String method, Object... args) {
        return call(method, true, true, args);
    }

    @SuppressWarnings("unchecked")
    private <T> T call(String method, boolean withSession, boolean doNotLogArgs, Object... args) {
        // Room for the session plus the arguments; for rpc("getUserDetails", "u1") with session S
        // the list is [S, u1].
        Vector<Object> callArgs = new Vector<>(args.length + 1);
        if (withSession) {
            callArgs.add(session);
        }
        // Arguments keep their order after the session.
        callArgs.addAll(Arrays.asList(args));
        try {
            // The cast is unchecked, so a reply of another type than the caller expects fails with
            // ClassCastException only where the caller uses it.
            return (T) dispatchRequest(new BinaryRpcRequest(method, callArgs, doNotLogArgs));
        } catch (ConnectionException e) {
            // Network failures pass through unchanged. Only a server-side error whose message
            // starts with Unknown transaction becomes a TransactionException, and a null message
            // never matches because StringUtils.startsWith is null-safe.
            if (!e.isNetworkError() && StringUtils.startsWith(e.getMessage(), UNKNOWN_TRANSACTION_MESSAGE)) {
                throw new TransactionException(e);
            }
            throw e;
        }
    }

    /**
     * Builds an API path with the given name/value query parameters and the session.
     */
    private String apiPath(String path, Object... params) {
        // The session always comes first in the query, even when it is null, which encode turns
        // into an empty value.
        StringBuilder sb = new StringBuilder(API_PATH).append(path).append("?session=").append(encode(session));
        // Params are read as name/value pairs: a trailing name without a value is ignored and
        // pairs with a null value are left out. For path x with ("offset", 0, "limit", null) the
        // result is /rpc/extdevice/api/x?session=S&offset=0.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                // Names are appended as given; only values are URL-encoded.
                sb.append('&').append(params[i]).append('=').append(encode(params[i + 1].toString()));
            }
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // Form encoding turns spaces into + and reserved characters such as / and & into
            // percent escapes, so values cannot break the path or query.
            return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so reaching this branch means a broken runtime
            // rather than bad input.
            throw new IllegalStateException(e);
        }
    }
}
