package com.brarorex.device.account;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ServerConnection;

import java.util.List;

/**
 * Serves as a Facade for the Server-Client communications with regards to accounts.
 */
public class AccountController {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private AccountController() {
    }

    /**
     * Queries the server for list of shared accounts matching the search text.
     *
     * @param userName   The user name to use to filter on accessible shared accounts.
     * @param searchText The filter text to match on the shared account.
     * @param numberOfResults The number of results to return from the query.
     * @return List of shared accounts that match the filter criteria.
     */
    public static List<SharedAccount> searchSharedAccounts(String userName, String searchText, int numberOfResults) {
        // Each inner list holds one account's fields in the order fromList reads them. An empty
        // inner list adds a null entry.
        return SharedAccount.fromListOfLists(getConnection().searchUserSharedAccounts(userName, searchText, numberOfResults));
    }

    /**
     * Queries the server for a page of shared account summaries.
     *
     * @param userName The user name to use to filter on accessible shared accounts.
     * @param offset The number of accounts to skip, i.e. the count already retrieved.
     * @param limit The maximum number of accounts to return.
     * @param defaultAccount The user's default shared account, if any.
     * @return List of shared account.
     */
    public static List<SharedAccount> getSharedAccounts(String userName, int offset, int limit, SharedAccount defaultAccount) {
        // Gson maps the JSON array onto SharedAccount by field name.
        return SharedAccount.fromJsonArray(getConnection().getUserSharedAccounts(userName, offset, limit, defaultAccount));
    }

    /**
     * Queries the server for the shared account that belongs to the specified user that matches the given full code.
     *
     * @param userName The user to use to filter accessible shared accounts by.
     * @param fullCode  The full code of the shared account to return.
     * @return Return a shared account summary.
     */
    public static SharedAccount getSharedAccountByFullCode(String userName, String fullCode) {
        // Returns null when the server sends no data or an empty list.
        return SharedAccount.fromList(getConnection().getSharedAccountByFullCode(userName, fullCode));
    }

    /**
     * Queries the server for the shared account that belongs to the specified user and has the matching id.
     *
     * @param userName        The user name to use to filter accessible shared accounts by.
     * @param sharedAccountId The id of the shared account to return.
     * @return Return a shared account summary.
     */
    public static SharedAccount getSharedAccountById(String userName, String sharedAccountId) {
        // Returns null when the server sends no data or an empty list.
        return SharedAccount.fromList(getConnection().getSharedAccountById(userName, sharedAccountId));
    }

    /**
     * Every query goes through the connection held by the Controller singleton.
     */
    private static ServerConnection getConnection() {
        return Controller.getInstance().getConnection();
    }

    /**
     * Retrieve the specified account balance for the logged in user.
     *
     * @param creditNameToRead    Name of credit account to retrieve the balance of.
     * @param includeSharedPrefix Whether to include the shared account prefix in the credit name.
     * @return account balance for credit name
     */
    public static AccountBalance getAccountBalance(String creditNameToRead, boolean includeSharedPrefix) {
        Gson gson = new Gson();
        // The balance is always read for the user currently logged in.
        String userName = ClientGlobal.getInstance().getLoggedInUserName();
        JsonElement balanceJson = getConnection().getAccountBalance(userName, creditNameToRead, includeSharedPrefix);
        // If the response element is null, Gson returns null instead of a balance.
        return gson.fromJson(balanceJson, AccountBalance.class);
    }
}
