/*
 * Fetches one page of fax phonebook contacts in the background for a scan action and reports the
 * start, the result or a failure to the ScanPhoneBookFragment that launched it. Non-blank search
 * text marks the task as a search. The fragment uses that flag to choose a full-screen spinner or
 * a loading footer, and to replace its list or append a page. A connection error whose message
 * mentions failing to get the contact list becomes an empty result plus a flag, and on completion
 * that flag selects the failure callback instead of the completion callback.
 */
package com.brarorex.android.scan.phonebook;

import com.brarorex.android.R;
import com.brarorex.android.common.ExceptionHandlingAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanFaxContact;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class GetPhoneBookTask extends ExceptionHandlingAsyncTask<Void, Void, List<ScanFaxContact>> {

    /**
     * Page size for browsing and result cap for searching; the fragment treats a browse page
     * shorter than NUM_PER_PAGE as the last page and a search that returns exactly RESULT_LIMIT
     * rows as possibly incomplete.
     */
    static final int NUM_PER_PAGE = 1000;
    static final int RESULT_LIMIT = 1000;

    private final ScanPhoneBookFragment invoker;
    private final ScanAction scanAction;
    private final String contactNameSearch;
    private final int offset;

    /**
     * Set in executeInBackground and read in onPostExecute, which the task framework runs after
     * the background work ends.
     */
    private boolean phonebookFailure = false;

    GetPhoneBookTask(final ScanPhoneBookFragment invoker,
                     final ScanAction scanAction,
                     final String contactNameSearch,
                     final int offset) {
        super(invoker, true);
        this.invoker = invoker;
        this.scanAction = scanAction;
        this.offset = offset;
        this.contactNameSearch = contactNameSearch;
    }

    public boolean isSearching() {
        // Whitespace-only text counts as not searching, so that task loads like a browse page.
        return StringUtils.isNotBlank(contactNameSearch);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        invoker.onGetPhoneBookTaskStarted(isSearching());
    }

    @Override
    protected String getMessageInCaseOfError() {
        // Uses the same string that the fragment shows in its toast when the phonebook cannot be
        // read.
        return getString(R.string.contactsRetrieveException);
    }

    private List<ScanFaxContact> getFaxPhonebook(final String username,
                                                 final String scanActionId,
                                                 final String contactNameSearch,
                                                 final int offset,
                                                 final int numPerPage) {
        final List<List<Object>> results =
            Controller.getInstance().getConnection().getFaxPhonebook(username,
                                                                     scanActionId,
                                                                     contactNameSearch,
                                                                     offset,
                                                                     numPerPage);
        return ScanFaxContact.fromListOfLists(results);
    }

    @Override
    protected List<ScanFaxContact> executeInBackground(final Void... aVoid) {
        try {
            final String username = userDetails.username;
            final String scanActionId = scanAction.id;
            final String contactNameSearchForConn = contactNameSearch;
            final int offsetForConn = offset;
            // Both limits are currently 1000; the branch keeps the browse page size and the search
            // cap separate.
            final int numPerPageForConn = isSearching() ? RESULT_LIMIT : NUM_PER_PAGE;
            return getFaxPhonebook(username,
                                   scanActionId,
                                   contactNameSearchForConn,
                                   offsetForConn,
                                   numPerPageForConn);

        } catch (final ConnectionException e) {
            // Only this message is turned into the failure callback; any other ConnectionException
            // is rethrown to the base class.
            if (e.getMessage().contains("unable to get contact list")) {
                phonebookFailure = true;
                return Collections.emptyList();
            }
            throw e;
        }
    }

    @Override
    protected void onPostExecute(final List<ScanFaxContact> contacts) {
        // isSearching is computed from the unchanged search text, so it matches the value reported
        // in onPreExecute.
        super.onPostExecute(contacts);
        if (phonebookFailure) {
            invoker.onGetPhoneBookTaskFailed();
        } else {
            invoker.onGetPhoneBookTaskCompleted(isSearching(), contacts);
        }
    }
}
