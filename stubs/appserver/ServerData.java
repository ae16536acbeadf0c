// Stand-in for the application server: its state, loaded from the data file and changed by the calls.
package standin.appserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * The server's state: the data file's tree, kept as JSON and changed in place, plus sessions,
 * transactions and scan jobs. Every reply is computed from it. Callers hold the lock on this object.
 */
public final class ServerData {

    /** A failure answered as an RPC fault, or as an HTTP error with this message. */
    static final class Fault extends RuntimeException {
        final int httpStatus;

        Fault(int httpStatus, String message) {
            super(message);
            this.httpStatus = httpStatus;
        }
    }

    static final String SUCCESS = "SUCCESS";

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** The parts of the data file read again when it changes while the server runs. */
    private static final String[] RELOADED = {"deviceConfig", "globalConfig", "messages"};

    public final JsonObject root;
    private final Path dataFile;
    /** The data file's modification time when it was last read. */
    private FileTime dataFileRead;
    final Path artifactsDir;
    private final Path storeDir;
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String> sessionDevices = new HashMap<>();
    private final Map<String, JsonObject> transactions = new HashMap<>();
    private final Map<String, JsonObject> scanJobs = new HashMap<>();
    private int counter;
    /** Where a started scan job's files are written to, ending in a slash, when a cloud service takes them. */
    public String scanWriteURL;
    /** What the call being answered changed, printed with it. */
    final List<String> changes = new ArrayList<>();

    ServerData(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        dataFileRead = Files.getLastModifiedTime(dataFile);
        root = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        Path dir = dataFile.toAbsolutePath().getParent();
        artifactsDir = dir.resolve(root.get("artifactsDir").getAsString());
        storeDir = dir.resolve(root.get("storeDir").getAsString());
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("heldJobs").entrySet()) {
            for (JsonElement job : e.getValue().getAsJsonArray()) {
                JsonObject j = job.getAsJsonObject();
                j.add("settings", settingsOf(j));
            }
        }
    }

    /**
     * When the data file has changed since it was read, takes its device and global config and
     * its messages again; the users, accounts, jobs and the rest of the state stay as they are.
     * A file that cannot be read yet (half written) is tried again at the next call.
     */
    void reloadIfChanged() {
        try {
            FileTime modified = Files.getLastModifiedTime(dataFile);
            if (!modified.equals(dataFileRead)) {
                JsonObject file = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
                for (String key : RELOADED) {
                    if (file.has(key)) {
                        root.add(key, file.getAsJsonObject(key));
                    }
                }
                dataFileRead = modified;
                changed("data file changed: config and messages read again, config last updated "
                        + deviceConfig().get("system.config-last-updated"));
            }
        } catch (IOException | RuntimeException e) {
            changed("data file changed but not read: " + e);
        }
    }

    void changed(String change) {
        changes.add(change);
    }

    private String nextId(String prefix) {
        return prefix + (++counter);
    }

    // Sessions and devices

    String createSession() {
        String id = UUID.randomUUID().toString();
        sessions.put(id, System.currentTimeMillis());
        changed("new session " + id);
        return id;
    }

    void checkSession(Object id) {
        Long used = sessions.get(id);
        long now = System.currentTimeMillis();
        if (used == null || now - used > root.get("sessionTimeoutSecs").getAsLong() * 1000) {
            sessions.remove(id);
            throw new Fault(401, "Invalid server session: " + id);
        }
        sessions.put((String) id, now);
    }

    Hashtable<String, Object> registerDevice(String session, String address, String name, String type, Map<String, Object> caps) {
        Hashtable<String, Object> reply = new Hashtable<>();
        JsonArray devices = root.getAsJsonArray("devices");
        JsonObject device = null;
        for (JsonElement d : devices) {
            if (d.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
                device = d.getAsJsonObject();
            }
        }
        if (!contains(root.getAsJsonArray("deviceTypes"), type)) {
            return registrationError(reply, "INVALID_TYPE", "Device type '" + type + "' is not supported.");
        } else if (StringUtils.isBlank(name)) {
            return registrationError(reply, "INVALID_NAME", "A device name is required.");
        } else if (device != null && !device.get("address").getAsString().equals(address)) {
            return registrationError(reply, "DUPLICATE_NAME", "The name '" + name + "' is used by the device at "
                    + device.get("address").getAsString() + ".");
        } else if (device == null && devices.size() >= root.get("licensedDevices").getAsInt()) {
            return registrationError(reply, "NOT_LICENSED", "All " + devices.size() + " device licences are in use.");
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", nextId("dev-new-"));
            device.addProperty("name", name);
            device.addProperty("address", address);
            devices.add(device);
            changed("registered device " + device.get("id").getAsString() + " '" + name + "' at " + address);
        }
        device.addProperty("type", type);
        device.add("capabilities", GSON.toJsonTree(caps));
        sessionDevices.put(session, device.get("id").getAsString());
        changed("device " + device.get("id").getAsString() + " has " + caps.size() + " capabilities, type " + type);
        reply.put("deviceId", device.get("id").getAsString());
        return reply;
    }

    private Hashtable<String, Object> registrationError(Hashtable<String, Object> reply, String code, String message) {
        reply.put("errorCode", code);
        reply.put("errorMessage", message);
        return reply;
    }

    String updateDeviceStatus(String session, boolean inUse, boolean inError, String description, boolean remoteLogging) {
        String device = StringUtils.defaultString(sessionDevices.get(session), "unregistered device");
        changed(device + " status: " + (inUse ? "in use" : "idle") + (inError ? ", in error" : "")
                + ", remote logging " + (remoteLogging ? "on" : "off") + ", '" + description + "'");
        return deviceConfig().get("system.config-last-updated").getAsString();
    }

    JsonObject deviceConfig() {
        return root.getAsJsonObject("deviceConfig");
    }

    void setDeviceConfigs(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            deviceConfig().addProperty(e.getKey(), String.valueOf(e.getValue()));
            changed("device config " + e.getKey() + " = " + e.getValue());
        }
    }

    JsonObject messages(String locale) {
        JsonObject all = root.getAsJsonObject("messages");
        JsonObject merged = all.getAsJsonObject("en").deepCopy();
        String language = StringUtils.substringBefore(StringUtils.defaultString(locale), "_");
        for (String key : new String[]{language, locale}) {
            if (key != null && !key.equals("en") && all.has(key)) {
                for (Map.Entry<String, JsonElement> e : all.getAsJsonObject(key).entrySet()) {
                    merged.add(e.getKey(), e.getValue());
                }
            }
        }
        return merged;
    }

    void setDeviceMessages(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            root.getAsJsonObject("messages").getAsJsonObject("en").addProperty(e.getKey(), String.valueOf(e.getValue()));
            changed("message " + e.getKey() + " = " + e.getValue());
        }
    }

    // Users and authentication

    JsonObject user(String username) {
        JsonObject user = findUser("username", username);
        if (user == null) {
            throw new Fault(404, "Unknown user: " + username);
        }
        return user;
    }

    private JsonObject findUser(String key, String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        for (JsonElement u : root.getAsJsonArray("users")) {
            JsonElement v = u.getAsJsonObject().get(key);
            if (v.isJsonArray() ? contains(v.getAsJsonArray(), value) : v.getAsString().equalsIgnoreCase(value)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Whether the device's config allows the login method, read as the device reads it (username
     * login when none is given). A login by a method it does not allow is answered ACCESS_DENIED,
     * bad credentials FAILED, and so is an automatic login that is not set up.
     */
    private boolean authModeAllowed(String mode) {
        String modes = StringUtils.defaultIfBlank(deviceConfig().get("system.allowed-auth-modes").getAsString(), "USERNAME_PASSWORD");
        return contains(modes.split(","), mode);
    }

    Hashtable<String, Object> authenticateWithPassword(String username, String password) {
        JsonObject user = findUser("username", username);
        if (!authModeAllowed("USERNAME_PASSWORD")) {
            return authResult("ACCESS_DENIED", null, "Username login is not allowed on this device.");
        } else if (user == null || !user.get("password").getAsString().equals(password) || password.isEmpty()) {
            return authResult("FAILED", null, "Invalid username or password.");
        }
        return authResult(SUCCESS, user, "");
    }

    Hashtable<String, Object> authenticateAutoLogin() {
        JsonObject user = findUser("username", deviceConfig().get("system.auto-login-user-name").getAsString());
        if (!authModeAllowed("AUTO_LOGIN") || user == null) {
            return authResult("FAILED", null, "Automatic login is not set up for this device.");
        }
        return authResult(SUCCESS, user, "");
    }

    Hashtable<String, Object> authenticateWithId(String id, String pin) {
        JsonObject user = findUser("idNumber", id);
        if (!authModeAllowed("ID")) {
            return authResult("ACCESS_DENIED", null, "ID login is not allowed on this device.");
        } else if (user == null) {
            return authResult("FAILED", null, "Unknown ID number.");
        }
        return checkPin(user, pin, "system.auth-id-login-requires-pin");
    }

    Hashtable<String, Object> authenticateWithCard(String card, String pin) {
        JsonObject user = findUser("cards", card);
        if (!authModeAllowed("CARD")) {
            return authResult("ACCESS_DENIED", null, "Card login is not allowed on this device.");
        } else if (user == null) {
            return root.get("cardSelfAssociation").getAsBoolean()
                    ? authResult("UNKNOWN_CARD_REQUEST_ASSOCIATION", null, "This card is not linked to an account.")
                    : authResult("FAILED", null, "Unknown card.");
        }
        return checkPin(user, pin, "system.auth-card-login-requires-pin");
    }

    private Hashtable<String, Object> checkPin(JsonObject user, String pin, String pinRequiredKey) {
        String userPin = user.get("pin").getAsString();
        if (!"Y".equals(deviceConfig().get(pinRequiredKey).getAsString())) {
            return authResult(SUCCESS, user, "");
        } else if (userPin.isEmpty()) {
            return authResult("NEW_PIN_REQUIRED", user, "Please choose a PIN.");
        } else if (StringUtils.isEmpty(pin)) {
            return authResult("PIN_REQUIRED", user, "Please enter your PIN.");
        } else if (!userPin.equals(pin)) {
            return authResult("FAILED", null, "Incorrect PIN.");
        }
        return authResult(SUCCESS, user, "");
    }

    private Hashtable<String, Object> authResult(String status, JsonObject user, String message) {
        Hashtable<String, Object> reply = new Hashtable<>();
        reply.put("status", status);
        reply.put("statusMessage", message);
        if (user != null) {
            String username = user.get("username").getAsString();
            reply.put("userName", username);
            if (status.equals(SUCCESS) && user.get("autoReleaseJobs").getAsBoolean()) {
                int count = heldJobs(username).size();
                Map<String, Object> release = release(username, ids(heldJobs(username)), null);
                reply.put("autoReleasedJobs", SUCCESS.equals(release.get("status")) ? count : 0);
            }
        }
        changed("authentication: " + status + (user != null ? " for " + user.get("username").getAsString() : ""));
        return reply;
    }

    Hashtable<String, Object> associateCard(String card, String username, String password) {
        Hashtable<String, Object> reply = new Hashtable<>();
        JsonObject user = findUser("username", username);
        if (findUser("cards", card) != null) {
            reply.put("errmsg", "This card is already linked to an account.");
        } else if (user == null || password.isEmpty() || !user.get("password").getAsString().equals(password)) {
            reply.put("status", "ACCESS_DENIED");
        } else {
            user.getAsJsonArray("cards").add(card);
            changed("card " + card + " linked to " + username);
            reply.put("status", SUCCESS);
        }
        return reply;
    }

    Hashtable<String, Object> resetPin(String key, String value, String pin) {
        Hashtable<String, Object> reply = new Hashtable<>();
        JsonObject user = findUser(key, value);
        int minLength = root.get("minPinLength").getAsInt();
        if (user == null) {
            reply.put("status", "FAILED");
            reply.put("statusMessage", "No user has this " + (key.equals("cards") ? "card." : "ID number."));
        } else if (pin == null || pin.length() < minLength || !StringUtils.isNumeric(pin)) {
            reply.put("status", "FAILED");
            reply.put("statusMessage", "A PIN must have at least " + minLength + " digits.");
        } else {
            user.addProperty("pin", pin);
            changed("PIN of " + user.get("username").getAsString() + " set");
            reply.put("status", SUCCESS);
            reply.put("statusMessage", "");
        }
        return reply;
    }

    void setUserDefaultLocale(String username, String locale) {
        user(username).addProperty("defaultLocale", locale);
        changed("default locale of " + username + " = " + locale);
    }

    Hashtable<String, Object> userDetails(String username) {
        JsonObject u = user(username);
        Hashtable<String, Object> d = new Hashtable<>();
        for (String key : new String[]{"fullName", "emailAddress", "homeDirectory", "autoChargeToSharedWithId", "defaultLocale"}) {
            d.put(key, u.get(key).getAsString());
        }
        for (String key : new String[]{"restricted", "canChargePersonal", "canChargeSharedFromList", "canChargeSharedWithCode",
                "hasAdvancedAccountOptions", "canCopy", "canColorCopy"}) {
            d.put(key, u.get(key).getAsBoolean());
        }
        d.put("balance", u.get("balance").getAsDouble());
        d.put("costMultiplier", u.get("costMultiplier").getAsDouble());
        d.put("heldPrintJobCount", heldJobs(username).size());
        d.put("hasScanActions", "Y".equals(deviceConfig().get("system.integrated-scanning.enabled").getAsString())
                && !scanActions().isEmpty());
        if (u.has("defaultSharedAccountId")) {
            JsonObject a = shared(u.get("defaultSharedAccountId").getAsString());
            d.put("defaultSharedAccount", new Vector<>(List.of(a.get("id").getAsString(),
                    a.get("parentName").getAsString(), a.get("subName").getAsString())));
        }
        return d;
    }

    // Accounts

    JsonObject shared(String id) {
        for (JsonElement a : root.getAsJsonArray("sharedAccounts")) {
            if (a.getAsJsonObject().get("id").getAsString().equals(id)) {
                return a.getAsJsonObject();
            }
        }
        throw new Fault(404, "Unknown shared account: " + id);
    }

    /** The personal account (the user record) for a blank id, else the shared account. */
    JsonObject account(String username, String accountId) {
        return StringUtils.isEmpty(accountId) ? user(username) : shared(accountId);
    }

    String accountName(JsonObject account) {
        if (account.has("username")) {
            return "personal account of " + account.get("username").getAsString();
        }
        String sub = account.get("subName").getAsString();
        return account.get("parentName").getAsString() + (sub.isEmpty() ? "" : "\\" + sub);
    }

    List<JsonObject> sharedAccountsOf(String username) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject u = user(username);
        if (u.get("canChargeSharedFromList").getAsBoolean()) {
            for (JsonElement a : root.getAsJsonArray("sharedAccounts")) {
                list.add(a.getAsJsonObject());
            }
        }
        return list;
    }

    List<JsonObject> searchSharedAccounts(String username, String text, int max) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : sharedAccountsOf(username)) {
            if (found.size() < max && (StringUtils.containsIgnoreCase(accountName(a), text)
                    || StringUtils.containsIgnoreCase(fullCode(a), text))) {
                found.add(a);
            }
        }
        return found;
    }

    JsonObject sharedByCode(String username, String code) {
        if (!user(username).get("canChargeSharedWithCode").getAsBoolean()) {
            return null;
        }
        for (JsonElement a : root.getAsJsonArray("sharedAccounts")) {
            if (fullCode(a.getAsJsonObject()).equals(code)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    private static String fullCode(JsonObject account) {
        String sub = account.get("subCode").getAsString();
        return account.get("parentCode").getAsString() + (sub.isEmpty() ? "" : "-" + sub);
    }

    /** [id, parentName, subName, enabled, parentCode, subCode, subAccountCount, invoiceOption, commentOption] */
    Vector<Object> accountTuple(JsonObject a) {
        Vector<Object> t = new Vector<>();
        if (a == null) {
            return t;
        }
        for (String key : new String[]{"id", "parentName", "subName"}) {
            t.add(a.get(key).getAsString());
        }
        t.add(a.get("enabled").getAsBoolean());
        t.add(a.get("parentCode").getAsString());
        t.add(a.get("subCode").getAsString());
        t.add(subAccountCount(a));
        t.add(a.get("invoiceOption").getAsString());
        t.add(a.get("commentOption").getAsString());
        return t;
    }

    JsonObject accountJson(JsonObject a) {
        Vector<Object> t = accountTuple(a);
        String[] names = {"sharedAccountId", "parentName", "subName", "enabled", "parentCode", "subCode", "subAccountCount",
                "invoiceOption", "commentOption"};
        JsonObject o = new JsonObject();
        for (int i = 0; i < names.length; i++) {
            o.add(names[i], GSON.toJsonTree(t.get(i)));
        }
        return o;
    }

    private int subAccountCount(JsonObject a) {
        int count = 0;
        if (a.get("subName").getAsString().isEmpty()) {
            for (JsonElement other : root.getAsJsonArray("sharedAccounts")) {
                JsonObject o = other.getAsJsonObject();
                count += o.get("parentName").equals(a.get("parentName")) && !o.get("subName").getAsString().isEmpty() ? 1 : 0;
            }
        }
        return count;
    }

    JsonObject balanceJson(JsonObject account) {
        JsonObject b = new JsonObject();
        b.addProperty("balance", account.get("balance").getAsDouble());
        b.addProperty("isRestricted", account.get("restricted").getAsBoolean());
        return b;
    }

    private void charge(JsonObject account, double amount, String what) {
        double balance = round(account.get("balance").getAsDouble() - amount);
        account.addProperty("balance", balance);
        changed(String.format(Locale.ROOT, "charged %.2f to %s for %s, balance now %.2f", amount, accountName(account), what, balance));
    }

    private static boolean canAfford(JsonObject account, double amount) {
        return !account.get("restricted").getAsBoolean() || account.get("balance").getAsDouble() >= amount - 0.00001;
    }

    // Costs

    double pageCost(String model, String username, String paperSize, boolean duplex, boolean grayscale) {
        JsonObject m = root.getAsJsonObject("costModels").getAsJsonObject(model);
        String paper = StringUtils.upperCase(paperSize);
        JsonObject prices = m.has(paper) ? m.getAsJsonObject(paper) : m.getAsJsonObject("default");
        double cost = prices.get(grayscale ? "grayscale" : "color").getAsDouble();
        if (duplex) {
            cost *= 1 - m.get("duplexDiscount").getAsDouble();
        }
        return round(cost * user(username).get("costMultiplier").getAsDouble());
    }

    Hashtable<String, Object> volumeCostModel(String model, String username) {
        JsonObject m = root.getAsJsonObject("costModels").getAsJsonObject(model);
        double multiplier = user(username).get("costMultiplier").getAsDouble();
        Hashtable<String, Object> reply = new Hashtable<>();
        reply.put("costPerPage", round(m.get("costPerPage").getAsDouble() * multiplier));
        reply.put("volumePageLimit", m.get("volumePageLimit").getAsInt());
        reply.put("volumeCostPerPage", round(m.get("volumeCostPerPage").getAsDouble() * multiplier));
        return reply;
    }

    private double volumeCost(String model, String username, int pages) {
        Hashtable<String, Object> m = volumeCostModel(model, username);
        int limit = (Integer) m.get("volumePageLimit");
        if (limit >= 0 && pages > limit) {
            return limit * (Double) m.get("costPerPage") + (pages - limit) * (Double) m.get("volumeCostPerPage");
        }
        return pages * (Double) m.get("costPerPage");
    }

    private static double round(double value) {
        return Math.round(value * 10000) / 10000.0;
    }

    // Held print jobs

    JsonArray heldJobs(String username) {
        user(username);
        JsonObject all = root.getAsJsonObject("heldJobs");
        if (!all.has(username)) {
            all.add(username, new JsonArray());
        }
        return all.getAsJsonArray(username);
    }

    private static List<String> ids(JsonArray jobs) {
        List<String> ids = new ArrayList<>();
        for (JsonElement j : jobs) {
            ids.add(j.getAsJsonObject().get("jobId").getAsString());
        }
        return ids;
    }

    private JsonObject heldJob(String username, String jobId) {
        for (JsonElement j : heldJobs(username)) {
            if (j.getAsJsonObject().get("jobId").getAsString().equals(jobId)) {
                return j.getAsJsonObject();
            }
        }
        throw new Fault(404, "Print job " + jobId + " is no longer held.");
    }

    private static JsonObject settingsOf(JsonObject job) {
        JsonObject s = new JsonObject();
        for (String key : new String[]{"grayscale", "duplex", "copies", "accountId", "comment", "invoiced"}) {
            s.add(key, job.has(key) ? job.get(key) : JsonNull.INSTANCE);
        }
        return s;
    }

    private double jobCost(String username, JsonObject job, JsonObject settings) {
        return round(job.get("pages").getAsInt() * settings.get("copies").getAsInt() * pageCost("print", username,
                job.get("paperSize").getAsString(), settings.get("duplex").getAsBoolean(), settings.get("grayscale").getAsBoolean()));
    }

    JsonArray heldJobsJson(String username, int offset, int limit) {
        JsonArray jobs = heldJobs(username);
        JsonArray out = new JsonArray();
        JsonObject u = user(username);
        for (int i = Math.max(offset, 0); i < jobs.size() && (limit < 0 || out.size() < limit); i++) {
            JsonObject job = jobs.get(i).getAsJsonObject();
            JsonObject original = settingsOf(job);
            JsonObject current = job.getAsJsonObject("settings");
            JsonObject j = new JsonObject();
            for (String key : new String[]{"jobId", "documentName", "description", "time"}) {
                j.add(key, job.get(key));
            }
            j.addProperty("numPages", job.get("pages").getAsInt() * current.get("copies").getAsInt());
            j.addProperty("printedByUser", username);
            j.addProperty("cost", jobCost(username, job, current));
            j.add("settings", printSettingsJson(job, current));
            if (!original.equals(current)) {
                j.addProperty("originalCost", jobCost(username, job, original));
                j.add("originalSettings", printSettingsJson(job, original));
            }
            JsonObject editable = new JsonObject();
            editable.addProperty("grayscale", !original.get("grayscale").getAsBoolean());
            editable.addProperty("duplex", job.get("pages").getAsInt() > 1);
            editable.addProperty("copies", true);
            editable.addProperty("account", u.get("canChargeSharedFromList").getAsBoolean()
                    || u.get("canChargeSharedWithCode").getAsBoolean());
            j.add("settingsEditable", editable);
            out.add(j);
        }
        return out;
    }

    private static JsonObject printSettingsJson(JsonObject job, JsonObject s) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"grayscale", "duplex", "copies"}) {
            out.add(key, s.get(key));
        }
        out.add("paperSize", job.get("paperSize"));
        if (!s.get("accountId").isJsonNull()) {
            JsonObject account = new JsonObject();
            String id = s.get("accountId").getAsString();
            account.addProperty("isPersonal", id.isEmpty());
            if (!id.isEmpty()) {
                JsonObject shared = new JsonObject();
                shared.addProperty("accountId", id);
                shared.add("comment", s.get("comment"));
                shared.add("invoiced", s.get("invoiced"));
                account.add("sharedAccount", shared);
            }
            out.add("account", account);
        }
        return out;
    }

    /** The settings of a job with a PrintSettingsUpdate (as JSON) applied, or the job's own when null. */
    private static JsonObject updated(JsonObject job, JsonObject update) {
        JsonObject s = job.getAsJsonObject("settings").deepCopy();
        if (update != null) {
            for (String key : new String[]{"grayscale", "duplex", "copies"}) {
                if (update.has(key) && !update.get(key).isJsonNull()) {
                    s.add(key, update.get(key));
                }
            }
            if (update.has("accountUpdated") && update.get("accountUpdated").getAsBoolean()) {
                for (String key : new String[]{"accountId", "comment", "invoiced"}) {
                    s.add(key, update.has(key) ? update.get(key) : JsonNull.INSTANCE);
                }
            }
        }
        return s;
    }

    void updateJobs(String username, List<String> jobIds, JsonObject update) {
        for (String id : jobIds) {
            JsonObject job = heldJob(username, id);
            job.add("settings", updated(job, update));
            changed("job " + id + " settings now " + job.get("settings"));
        }
    }

    JsonObject costOf(String username, List<String> jobIds, JsonObject update) {
        double cost = 0;
        double original = 0;
        for (String id : jobIds) {
            JsonObject job = heldJob(username, id);
            cost += jobCost(username, job, updated(job, update));
            original += jobCost(username, job, settingsOf(job));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("cost", round(cost));
        reply.addProperty("savings", round(original - cost));
        return reply;
    }

    public Hashtable<String, Object> release(String username, List<String> jobIds, JsonObject update) {
        Hashtable<String, Object> reply = new Hashtable<>();
        Map<String, Double> costs = new LinkedHashMap<>();
        for (String id : jobIds) {
            JsonObject job;
            try {
                job = heldJob(username, id);
            } catch (Fault e) {
                reply.put("status", "FAILED");
                reply.put("statusMessage", e.getMessage());
                return reply;
            }
            JsonObject s = updated(job, update);
            String accountId = s.get("accountId").isJsonNull() ? "" : s.get("accountId").getAsString();
            costs.merge(accountId, jobCost(username, job, s), Double::sum);
        }
        for (Map.Entry<String, Double> e : costs.entrySet()) {
            JsonObject account = account(username, e.getKey());
            if (account.has("enabled") && !account.get("enabled").getAsBoolean()) {
                reply.put("status", "ACCOUNT_DISABLED");
                reply.put("statusMessage", "The account " + accountName(account) + " is disabled.");
                return reply;
            } else if (!canAfford(account, e.getValue())) {
                reply.put("status", "NO_CREDIT");
                reply.put("statusMessage", String.format(Locale.ROOT, "Not enough credit in the %s to pay %.2f.",
                        accountName(account), e.getValue()));
                return reply;
            }
        }
        for (Map.Entry<String, Double> e : costs.entrySet()) {
            charge(account(username, e.getKey()), e.getValue(), "printing");
        }
        JsonArray jobs = heldJobs(username);
        for (String id : jobIds) {
            jobs.remove(heldJob(username, id));
            changed("released job " + id + " of " + username);
        }
        reply.put("status", SUCCESS);
        reply.put("statusMessage", "Released " + jobIds.size() + " job(s).");
        return reply;
    }

    void cancelJobs(String username, List<?> jobIds) {
        for (Object id : jobIds) {
            heldJobs(username).remove(heldJob(username, (String) id));
            changed("deleted job " + id + " of " + username);
        }
    }

    JsonObject printJobAccountDetails(String username, String jobId, String accountId, boolean includeBalance) {
        JsonObject settings = heldJob(username, jobId).getAsJsonObject("settings");
        if (accountId == null) {
            accountId = settings.get("accountId").isJsonNull() ? "" : settings.get("accountId").getAsString();
        }
        JsonObject account = account(username, accountId);
        JsonObject reply = new JsonObject();
        reply.addProperty("name", accountId.isEmpty() ? "Personal" : accountName(account));
        if (includeBalance) {
            reply.add("creditAndBalance", balanceJson(account));
        }
        return reply;
    }

    // Device transactions

    Hashtable<String, Object> beginTransaction(String username, String sharedAccountId) {
        Hashtable<String, Object> reply = new Hashtable<>();
        JsonObject user = user(username);
        JsonObject account = account(username, sharedAccountId);
        if (StringUtils.isEmpty(sharedAccountId) && !user.get("canChargePersonal").getAsBoolean()) {
            reply.put("status", "NO_ACCOUNT");
            reply.put("statusMessage", username + " may not charge the personal account.");
        } else if (account.has("enabled") && !account.get("enabled").getAsBoolean()) {
            reply.put("status", "ACCOUNT_DISABLED");
            reply.put("statusMessage", "The account " + accountName(account) + " is disabled.");
        } else {
            String id = nextId("txn-");
            JsonObject txn = new JsonObject();
            txn.addProperty("username", username);
            txn.addProperty("accountId", StringUtils.defaultString(sharedAccountId));
            transactions.put(id, txn);
            double balance = account.get("balance").getAsDouble();
            reply.put("status", SUCCESS);
            reply.put("statusMessage", "");
            reply.put("transactionId", id);
            reply.put("balance", balance);
            reply.put("availableCredit", account.get("restricted").getAsBoolean() ? Math.max(balance, 0) : -1.0);
            changed("began transaction " + id + " for " + username + " on " + accountName(account));
        }
        return reply;
    }

    void completeTransaction(String id, List<?> rows, String comment, Boolean invoiced) {
        JsonObject txn = transactions.remove(id);
        if (txn == null) {
            throw new Fault(404, "Unknown transaction: " + id);
        }
        String username = txn.get("username").getAsString();
        double total = 0;
        int pages = 0;
        for (Object r : rows) {
            List<?> row = (List<?>) r;
            String type = (String) row.get(0);
            if (type.equals("COPY")) {
                int n = (Integer) row.get(4);
                total += n * pageCost("copy", username, (String) row.get(1), (Boolean) row.get(2), (Boolean) row.get(3));
                pages += n;
            } else {
                int n = (Integer) row.get(2);
                total += volumeCost(type.equals("SCAN") ? "scan" : "fax", username, n);
                pages += n;
            }
        }
        charge(account(username, txn.get("accountId").getAsString()), round(total), "transaction " + id + " ("
                + rows.size() + " rows, " + pages + " pages" + (comment == null ? "" : ", comment '" + comment + "'")
                + (invoiced == null ? "" : ", invoiced " + invoiced) + ")");
    }

    // Integrated scanning

    List<JsonObject> scanActions() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement a : root.getAsJsonArray("scanActions")) {
            list.add(a.getAsJsonObject());
        }
        return list;
    }

    JsonObject scanAction(String id) {
        for (JsonObject a : scanActions()) {
            if (a.get("id").getAsString().equals(id)) {
                return a;
            }
        }
        throw new Fault(404, "Unknown scan action: " + id);
    }

    /** The action's fields with the user's own values put in for {username}, {fullName} and {emailAddress}. */
    JsonArray scanFields(String username, JsonObject action) {
        String text = action.getAsJsonArray("fields").toString();
        JsonObject user = user(username);
        for (String key : new String[]{"username", "fullName", "emailAddress"}) {
            text = text.replace("{" + key + "}", user.get(key).getAsString());
        }
        return JsonParser.parseString(text).getAsJsonArray();
    }

    /** The first field whose value breaks the action's validation, as [field id, message], or null. */
    String[] invalidField(String actionId, List<?> fields) {
        for (JsonElement f : scanAction(actionId).getAsJsonArray("fields")) {
            JsonObject def = f.getAsJsonObject();
            String rule = def.has("validation") ? def.get("validation").getAsString() : "";
            String value = "";
            for (Object sent : fields) {
                Map<?, ?> m = (Map<?, ?>) sent;
                if (def.get("id").getAsString().equals(m.get("id"))) {
                    value = String.valueOf(m.get("value") == null ? "" : m.get("value")).trim();
                }
            }
            String label = def.get("label").getAsString();
            if (rule.equals("required") && value.isEmpty()) {
                return new String[]{def.get("id").getAsString(), label + " is required."};
            } else if (rule.equals("number") && !value.isEmpty() && !value.matches("-?\\d+(\\.\\d+)?")) {
                return new String[]{def.get("id").getAsString(), label + " must be a number."};
            }
        }
        return null;
    }

    Hashtable<String, Object> startScanJob(String username, String accountId, String actionId, List<?> fields, Map<?, ?> settings) {
        Hashtable<String, Object> reply = new Hashtable<>();
        String[] invalid = invalidField(actionId, fields);
        if (invalid != null) {
            reply.put("status", "ERROR");
            reply.put("statusMessage", invalid[1]);
            return reply;
        }
        String id = nextId("scan-");
        JsonObject job = new JsonObject();
        job.addProperty("username", username);
        job.addProperty("accountId", StringUtils.defaultString(accountId));
        job.addProperty("actionId", actionId);
        job.add("fields", GSON.toJsonTree(fields));
        job.add("settings", GSON.toJsonTree(settings));
        job.addProperty("status", "STARTED");
        job.addProperty("files", 0);
        scanJobs.put(id, job);
        writeScanJob(id, job);
        reply.put("status", SUCCESS);
        reply.put("statusMessage", "");
        reply.put("scanJobId", id);
        if (scanWriteURL != null) {
            reply.put("writeURL", scanWriteURL + id);
        }
        return reply;
    }

    private JsonObject scanJob(String id) {
        JsonObject job = scanJobs.get(id);
        if (job == null) {
            throw new Fault(404, "Unknown scan job: " + id);
        }
        return job;
    }

    void updateScanJob(String id, Map<?, ?> settings) {
        JsonObject job = scanJob(id);
        for (Map.Entry<?, ?> e : settings.entrySet()) {
            job.getAsJsonObject("settings").add(String.valueOf(e.getKey()), GSON.toJsonTree(e.getValue()));
        }
        writeScanJob(id, job);
    }

    void completeScanJob(String id, String status, String message) {
        JsonObject job = scanJob(id);
        job.addProperty("status", status);
        job.addProperty("message", StringUtils.defaultString(message));
        writeScanJob(id, job);
    }

    /** Stores one uploaded file of a scan job; the answer is {success, errorMsg?}. */
    public JsonObject storeScanData(String id, InputStream data) throws IOException {
        JsonObject reply = new JsonObject();
        JsonObject job = scanJobs.get(id);
        if (job == null || !job.get("status").getAsString().equals("STARTED")) {
            reply.addProperty("success", false);
            reply.addProperty("errorMsg", job == null ? "Unknown scan job: " + id : "Scan job " + id + " is already finished.");
            return reply;
        }
        int n = job.get("files").getAsInt() + 1;
        JsonObject settings = job.getAsJsonObject("settings");
        JsonElement type = !settings.has("scan-file-type.selected") ? null : settings.getAsJsonArray("scan-file-type.options")
                .get(Integer.parseInt(settings.get("scan-file-type.selected").getAsString())).getAsJsonObject().get("value");
        Path file = storeDir.resolve("scans").resolve(id).resolve("file-" + n + "."
                + (type == null ? "bin" : type.getAsString().toLowerCase(Locale.ROOT)));
        Files.createDirectories(file.getParent());
        long size = Files.copy(data, file, StandardCopyOption.REPLACE_EXISTING);
        job.addProperty("files", n);
        writeScanJob(id, job);
        changed("stored " + size + " bytes in " + file);
        reply.addProperty("success", true);
        return reply;
    }

    private void writeScanJob(String id, JsonObject job) {
        Path file = storeDir.resolve("scans").resolve(id).resolve("job.json");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, new GsonBuilder().setPrettyPrinting().create().toJson(job).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Fault(500, "Cannot store scan job " + id + ": " + e.getMessage());
        }
        changed("scan job " + id + " (" + job.get("actionId").getAsString() + ") " + job.get("status").getAsString()
                + ", fields " + job.get("fields") + ", settings " + job.get("settings"));
    }

    Vector<Object> tableOptionRows(String actionId, String fieldId, String filter) {
        Vector<Object> rows = new Vector<>();
        for (JsonElement f : scanAction(actionId).getAsJsonArray("fields")) {
            if (f.getAsJsonObject().get("id").getAsString().equals(fieldId)) {
                for (JsonElement r : f.getAsJsonObject().getAsJsonArray("rows")) {
                    if (StringUtils.containsIgnoreCase(r.toString(), StringUtils.defaultString(filter))) {
                        rows.add(toJava(r));
                    }
                }
            }
        }
        return rows;
    }

    Hashtable<String, Object> dataSourceView(String viewId, String search, int limit) {
        JsonObject view = root.getAsJsonObject("dataSources").getAsJsonObject(viewId);
        if (view == null) {
            throw new Fault(404, "Unknown data source view: " + viewId);
        }
        JsonArray rows = new JsonArray();
        for (JsonElement r : view.getAsJsonArray("rows")) {
            if (StringUtils.containsIgnoreCase(r.toString(), StringUtils.defaultString(search)) && (limit <= 0 || rows.size() < limit)) {
                rows.add(r.toString());
            }
        }
        JsonArray attributes = new JsonArray();
        for (JsonElement a : view.getAsJsonArray("attributes")) {
            attributes.add(a.toString());
        }
        Hashtable<String, Object> reply = new Hashtable<>();
        reply.put("dataSourceName", view.get("dataSourceName").getAsString());
        reply.put("viewTitles", view.get("titles").toString());
        reply.put("viewAlignments", view.get("alignments").toString());
        reply.put("viewWidthPercents", view.get("widths").toString());
        reply.put("viewAttributes", attributes.toString());
        reply.put("rows", rows.toString());
        return reply;
    }

    Vector<Object> phonebook(String actionId, String search, int offset, int perPage) {
        JsonObject action = scanAction(actionId);
        if (!action.has("phonebookSupported") || !action.get("phonebookSupported").getAsBoolean()) {
            throw new Fault(404, "Scan action " + actionId + " has no phonebook: unable to get contact list");
        }
        Vector<Object> rows = new Vector<>();
        int matched = 0;
        for (JsonElement e : root.getAsJsonArray("phonebook")) {
            JsonObject c = e.getAsJsonObject();
            if (StringUtils.containsIgnoreCase(c.get("name").getAsString(), search)
                    || StringUtils.containsIgnoreCase(c.get("company").getAsString(), search)) {
                if (matched++ >= offset && rows.size() < perPage) {
                    rows.add(new Vector<>(List.of(c.get("name").getAsString(), c.get("company").getAsString(),
                            c.get("faxNumber").getAsString(), c.get("isShared").getAsBoolean(), c.get("isGroup").getAsBoolean())));
                }
            }
        }
        return rows;
    }

    // Remote logs

    void storeLog(String session, byte[] data) throws IOException {
        String device = StringUtils.defaultString(sessionDevices.get(session), "unregistered");
        Path file = storeDir.resolve("logs").resolve(device + ".log");
        Files.createDirectories(file.getParent());
        Files.write(file, data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        changed("appended " + data.length + " log bytes to " + file);
    }

    // Conversions

    /** JSON to the Java types the client casts to: whole numbers as Integer, others as Double, lists as Vector, maps as Hashtable. */
    static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        } else if (e.isJsonArray()) {
            Vector<Object> list = new Vector<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(toJava(item));
            }
            return list;
        } else if (e.isJsonObject()) {
            Hashtable<String, Object> map = new Hashtable<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                Object value = toJava(entry.getValue());
                if (value != null) {
                    map.put(entry.getKey(), value);
                }
            }
            return map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        } else if (p.isNumber()) {
            String text = p.getAsString();
            return text.matches("-?\\d+") ? (Object) p.getAsInt() : (Object) p.getAsDouble();
        }
        return p.getAsString();
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String[] array, String value) {
        for (String s : array) {
            if (s.trim().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
