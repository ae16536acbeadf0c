// Stand-in for the application server: answers the binary RPC calls from the server state.
package standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Maps one RPC call (method name and arguments, the session first) onto the server state and
 * returns the reply with the Java types the client reads. Calls with nothing to return answer TRUE,
 * as the client reads every reply.
 */
final class RpcDispatcher {

    /** Calls whose arguments carry passwords, PINs or card numbers and are not printed. */
    static final Set<String> SENSITIVE = Set.of("authenticateUserWithPassword", "authenticateUserWithID",
            "authenticateUserWithCard", "associateCardNoWithUserWithPasswordMFA", "resetUserCardPin", "resetUserIDPin");

    private final ServerData data;

    RpcDispatcher(ServerData data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    Object dispatch(String method, Vector<Object> args, String address) {
        if (method.equals("createSession")) {
            return data.createSession();
        }
        String session = args.isEmpty() ? null : (String) args.get(0);
        data.checkSession(session);
        switch (method) {
            case "registerDeviceWithCapabilities":
                return data.registerDevice(session, address, str(args, 1), str(args, 2), (Map<String, Object>) args.get(3));
            case "getAllGlobalConfig":
                return ServerData.toJava(data.root.get("globalConfig"));
            case "getAllDeviceConfig":
                return ServerData.toJava(data.deviceConfig());
            case "setDeviceConfigs":
                data.setDeviceConfigs((Map<String, Object>) args.get(1));
                return Boolean.TRUE;
            case "getAllDeviceMessages":
                return ServerData.toJava(data.messages(str(args, 1)));
            case "setDeviceMessages":
                data.setDeviceMessages((Map<String, Object>) args.get(1));
                return Boolean.TRUE;
            case "updateDeviceStatus":
                return data.updateDeviceStatus(session, (Boolean) args.get(1), (Boolean) args.get(2), str(args, 3), (Boolean) args.get(4));
            case "setUserLocale":
                data.changed("session " + session + " locale = " + str(args, 1));
                return Boolean.TRUE;
            case "authenticateUserWithPassword":
                return data.authenticateWithPassword(str(args, 1), str(args, 2));
            case "authenticateAutoLogin":
                return data.authenticateAutoLogin();
            case "authenticateUserWithID":
                return data.authenticateWithId(str(args, 1), str(args, 2));
            case "authenticateUserWithCard":
                return data.authenticateWithCard(str(args, 1), str(args, 2));
            case "associateCardNoWithUserWithPasswordMFA":
                return data.associateCard(str(args, 1), str(args, 2), str(args, 3));
            case "resetUserCardPin":
                return data.resetPin("cards", str(args, 1), str(args, 2));
            case "resetUserIDPin":
                return data.resetPin("idNumber", str(args, 1), str(args, 2));
            case "getUserDetails":
                return data.userDetails(str(args, 1));
            case "setUserDefaultLocale":
                data.setUserDefaultLocale(str(args, 1), str(args, 2));
                return Boolean.TRUE;
            case "searchUserSharedAccounts": {
                Vector<Object> rows = new Vector<>();
                for (JsonObject a : data.searchSharedAccounts(str(args, 1), str(args, 2), (Integer) args.get(3))) {
                    rows.add(data.accountTuple(a));
                }
                return rows;
            }
            case "getSharedAccountByFullCode":
                return data.accountTuple(data.sharedByCode(str(args, 1), str(args, 2)));
            case "getSharedAccountById":
                return data.accountTuple(data.root.getAsJsonArray("sharedAccounts").asList().stream().map(JsonElement::getAsJsonObject)
                        .filter(a -> a.get("id").getAsString().equals(args.get(2)) && (data.sharedAccountsOf(str(args, 1)).contains(a)
                                || data.user(str(args, 1)).get("canChargeSharedWithCode").getAsBoolean())).findFirst().orElse(null));
            case "getReleaseStationJobsCount":
                return data.heldJobs(str(args, 1)).size();
            case "releaseAllReleaseStationJobs": {
                List<String> ids = new Vector<>();
                for (JsonElement j : data.heldJobs(str(args, 1))) {
                    ids.add(j.getAsJsonObject().get("jobId").getAsString());
                }
                return data.release(str(args, 1), ids, null);
            }
            case "cancelReleaseStationJobs":
                data.cancelJobs(str(args, 1), (List<?>) args.get(2));
                return Boolean.TRUE;
            case "beginDeviceTransaction":
                return data.beginTransaction(str(args, 1), str(args, 2));
            case "completeDeviceTransaction":
                data.completeTransaction(str(args, 1), (List<?>) args.get(3), str(args, 4), (Boolean) args.get(5));
                return Boolean.TRUE;
            case "calculateCopyPageCosts": {
                Vector<Object> rows = new Vector<>();
                for (Object line : (List<?>) args.get(2)) {
                    Vector<Object> row = new Vector<>((List<?>) line);
                    row.add(data.pageCost("copy", str(args, 1), (String) row.get(0), (Boolean) row.get(1), (Boolean) row.get(2)));
                    rows.add(row);
                }
                return rows;
            }
            case "calculateCopyPageCost":
                return data.pageCost("copy", str(args, 1), str(args, 2), (Boolean) args.get(4), (Boolean) args.get(3));
            case "getScanCostModel":
                return data.volumeCostModel("scan", str(args, 1));
            case "getFaxCostModel":
                return data.volumeCostModel("fax", str(args, 1));
            case "getIntegratedScanActions": {
                Vector<Object> actions = new Vector<>();
                for (JsonObject a : data.scanActions()) {
                    JsonObject summary = a.deepCopy();
                    summary.remove("fields");
                    summary.remove("settings");
                    actions.add(ServerData.toJava(summary));
                }
                Hashtable<String, Object> reply = new Hashtable<>();
                reply.put("scanActions", actions);
                return reply;
            }
            case "getIntegratedScanActionDetails":
            case "getIntegratedScanActionDetailsPMITC": {
                JsonObject action = data.scanAction(str(args, 3)).deepCopy();
                action.remove("iconURL");
                action.add("fields", data.scanFields(str(args, 1), action));
                Hashtable<String, Object> reply = new Hashtable<>();
                reply.put("scanAction", ServerData.toJava(action));
                return reply;
            }
            case "validateIntegratedScanJobParams": {
                String[] invalid = data.invalidField(str(args, 3), (List<?>) args.get(4));
                Hashtable<String, Object> reply = new Hashtable<>();
                reply.put("success", String.valueOf(invalid == null));
                if (invalid != null) {
                    reply.put("fieldID", invalid[0]);
                    reply.put("customMessage", invalid[1]);
                }
                return reply;
            }
            case "integratedScanJobStarted":
                return data.startScanJob(str(args, 1), str(args, 2), str(args, 3), (List<?>) args.get(4), (Map<?, ?>) args.get(5));
            case "integratedScanJobUpdated":
                data.updateScanJob(str(args, 1), (Map<?, ?>) args.get(2));
                return Boolean.TRUE;
            case "integratedScanJobCompleted":
                data.completeScanJob(str(args, 1), str(args, 2), str(args, 3));
                return Boolean.TRUE;
            case "getScanActionTableOptionRows":
                return data.tableOptionRows(str(args, 1), str(args, 2), str(args, 3));
            case "getDSLFView":
                return data.dataSourceView(str(args, 3), str(args, 4), (Integer) args.get(7));
            case "getFaxPhonebook":
                return data.phonebook(str(args, 2), str(args, 3), (Integer) args.get(4), (Integer) args.get(5));
            default:
                throw new ServerData.Fault(400, "Unknown method: " + method);
        }
    }

    private static String str(Vector<Object> args, int index) {
        return (String) args.get(index);
    }
}
