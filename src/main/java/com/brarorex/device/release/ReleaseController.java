/*
 * Static operations on the logged-in user's held print jobs: list, count, cost, update, release
 * and cancel. Each call reads the user from the ClientGlobal singleton, gets the ServerConnection
 * from the Controller singleton, and converts the JSON reply with Gson into HeldPrintJob,
 * CostChange, AccountDetails or a plain map. Release results go through processReleaseResponse,
 * which reports failures to a ReleaseErrorStatusView and returns false. Several methods send
 * nothing when nobody is logged in, while getPrintJobAccountDetails and calculateJobCost make no
 * login check.
 */
package com.brarorex.device.release;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.brarorex.device.account.AccountDetails;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.device.network.ServerConnection;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseController {
    private final static Logger logger = LoggerFactory.getLogger(ReleaseController.class);

    /**
     * Callback for release failures: insufficient credit has its own method, and every other
     * status that is not success arrives as a message.
     */
    public interface ReleaseErrorStatusView {
        void unableToReleaseDueToInsufficientCredit();
        void unableToReleasePrintJobs(String errorMessage);
    }

    /**
     * Returns an empty list without contacting the server when nobody is logged in; otherwise the
     * whole JSON reply is mapped to a list of HeldPrintJob.
     */
    public static List<HeldPrintJob> getHeldPrintJobs() {
        ClientGlobal client = ClientGlobal.getInstance();

        if (!client.isUserLoggedIn()) {
            logger.debug("No logged-in user, returning no held print jobs");
            return Collections.emptyList();
        }

        String username = client.getLoggedInUserName();
        ServerConnection connection = getConnection();
        JsonElement root = connection.getReleaseStationJobs(username, -1, -1);

        //noinspection Convert2Lambda
        JsonDeserializer<Date> deserializer = new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        };

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, deserializer)
                .create();

        // TypeToken keeps the List element type at run time so that Gson builds HeldPrintJob
        // objects rather than generic maps.
        Type type = new TypeToken<List<HeldPrintJob>>() {}.getType();
        return gson.fromJson(root, type);
    }

    /**
     * Checks login through the user-details object rather than isUserLoggedIn and returns 0 when
     * it is null; otherwise the count comes straight from the server.
     */
    public static int getHeldPrintJobsCount() {
        UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();

        if (userDetails == null) {
            logger.debug("No logged-in user, returning no held print jobs");
            return 0;
        }

        ServerConnection connection = getConnection();
        String username = userDetails.username;
        return connection.getReleaseStationJobsCount(username);
    }

    /**
     * Releases every held job of the user in one call and returns processReleaseResponse's
     * verdict. With nobody logged in it logs an error and returns true without sending anything.
     */
    public static boolean releaseAllHeldPrintJobs(ReleaseErrorStatusView view) {
        ClientGlobal client = ClientGlobal.getInstance();

        if (!client.isUserLoggedIn()) {
            logger.error("No logged-in user - no print jobs will be released");
            return true;
        }

        ServerConnection connection = getConnection();
        String username = client.getLoggedInUserName();
        Map<String, Object> resultMap = connection.releaseAllReleaseStationJobs(username);

        return processReleaseResponse(view, resultMap);
    }

    /**
     * With savePrintSettings set, the settings travel inside the release request. Otherwise any
     * pending changes are sent as a separate update first and the jobs are then released without
     * settings; an update with nothing set is not sent. Returns true, sending nothing, when nobody
     * is logged in.
     */
    public static boolean releasePrintJobs(List<String> jobIds, PrintSettingsUpdate settingsUpdate, boolean savePrintSettings,
                                           ReleaseErrorStatusView view) {
        ClientGlobal client = ClientGlobal.getInstance();

        if (!client.isUserLoggedIn()) {
            logger.error("No logged-in user - selected print jobs will not be released");
            return true;
        }

        ServerConnection connection = getConnection();
        String username = client.getLoggedInUserName();
        JsonElement root;

        if (savePrintSettings) {
            root = connection.releaseReleaseStationJobs(username, jobIds, settingsUpdate);
        } else {
            if (settingsUpdate.hasUpdates()) {
                connection.updateReleaseStationJobs(username, jobIds, settingsUpdate);
            }

            root = connection.releaseReleaseStationJobs(username, jobIds);
        }

        // The reply is read as a generic map so processReleaseResponse can pick out status and
        // statusMessage.
        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        Gson gson = new Gson();
        Map<String, Object> resultMap = gson.fromJson(root, type);

        return processReleaseResponse(view, resultMap);
    }

    /**
     * Passes the job id, chosen account and both option flags to the server and maps the reply to
     * AccountDetails; the username is used as ClientGlobal returns it, without a login check.
     */
    public static AccountDetails getPrintJobAccountDetails(HeldPrintJob printJob, String accountId, boolean quickPrint, boolean copyAllOptions) {
        String username = ClientGlobal.getInstance().getLoggedInUserName();
        String printJobId = printJob.getId();
        ServerConnection connection = getConnection();
        JsonElement root = connection.getPrintJobAccountDetails(username, printJobId, accountId, quickPrint, copyAllOptions);

        Gson gson = new Gson();
        return gson.fromJson(root, AccountDetails.class);
    }

    /**
     * Does nothing when nobody is logged in; no result is returned, so a caller sees neither
     * success nor failure.
     */
    public static void cancelPrintJobs(List<String> selectedIds) {
        ClientGlobal client = ClientGlobal.getInstance();

        if (client.isUserLoggedIn()) {
            String username = client.getLoggedInUserName();
            ServerConnection connection = getConnection();
            connection.cancelReleaseStationJobs(username, selectedIds);
        }
    }

    /**
     * Asks the server what the jobs would cost with the given update and reads cost and savings
     * from the reply; no login check is made first.
     */
    public static CostChange calculateJobCost(List<String> jobIds, PrintSettingsUpdate settingsUpdate) {
        ClientGlobal client = ClientGlobal.getInstance();
        String username = client.getLoggedInUserName();
        ServerConnection connection = getConnection();
        JsonElement root = connection.calculateReleaseStationJobsCost(username, jobIds, settingsUpdate);

        Gson gson = new Gson();
        return gson.fromJson(root, CostChange.class);
    }

    /**
     * Skips the request and logs an error when the username is null, empty or whitespace only, as
     * StringUtils.isNotBlank decides.
     */
    public static void updatePrintJobs(List<String> jobIds, PrintSettingsUpdate settingsUpdate) {
        String username = ClientGlobal.getInstance().getLoggedInUserName();

        if (StringUtils.isNotBlank(username)) {
            ServerConnection connection = getConnection();
            connection.updateReleaseStationJobs(username, jobIds, settingsUpdate);
        } else {
            logger.error("Print jobs cannot be updated without a logged-in user");
        }
    }

    /**
     * Only the status SUCCESS returns true. NO_CREDIT goes to the credit callback; any other
     * status, including a missing one, goes to unableToReleasePrintJobs. Example: status ERROR
     * with a blank statusMessage passes ERROR itself as the message.
     */
    private static boolean processReleaseResponse(ReleaseErrorStatusView view, Map<String, Object> resultMap) {
        String status = (String) resultMap.get("status");

        if (ReleaseStatus.NO_CREDIT.equals(status)) {
            view.unableToReleaseDueToInsufficientCredit();
            return false;
        } else if (!ReleaseStatus.SUCCESS.equals(status)) {
            String statusMessage = (String) resultMap.get("statusMessage");

            if (StringUtils.isBlank(statusMessage)) {
                statusMessage = status;
            }

            view.unableToReleasePrintJobs(statusMessage);
            return false;
        }

        return true;
    }

    /**
     * Looked up on every call, so each operation uses whatever connection the Controller holds at
     * that moment.
     */
    private static ServerConnection getConnection() {
        Controller controller = Controller.getInstance();
        return controller.getConnection();
    }

    /**
     * Status strings that the release reply is compared against in processReleaseResponse.
     */
    private static class ReleaseStatus {
        private static final String SUCCESS = "SUCCESS";
        private static final String NO_CREDIT = "NO_CREDIT";
    }

}
