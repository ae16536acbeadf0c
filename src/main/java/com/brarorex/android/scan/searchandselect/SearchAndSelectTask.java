/*
 * Runs a fragment's fetchResultsInternal off the main thread and reports the outcome back to that
 * fragment on the main thread.
 */
package com.brarorex.android.scan.searchandselect;

import com.brarorex.android.common.BaseAsyncTask;
import com.brarorex.device.network.ConnectionException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAndSelectTask extends BaseAsyncTask<Void, Void, List<SearchAndSelectRow>> {

    private static final Logger logger = LoggerFactory.getLogger(SearchAndSelectTask.class);
    private final SearchAndSelectFragment invoker;

    public SearchAndSelectTask(SearchAndSelectFragment invoker) {
        super(invoker);
        this.invoker = invoker;
    }

    @Override
    protected List<SearchAndSelectRow> doInBackground(Void... params) {
        try {
            // Only ConnectionException is caught and turned into null; any other exception is not
            // handled here.
            return this.invoker.fetchResultsInternal();
        } catch (ConnectionException ex) {
            logger.error("Failed to successfully call fetchResultsAsync",ex);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<SearchAndSelectRow> searchResults) {
        super.onPostExecute(searchResults);
        // Null covers both a caught ConnectionException and a null returned by
        // fetchResultsInternal, and both take the failure path.
        if (searchResults == null){
            this.invoker.notifyFetchResultsFailed();
        } else {
            this.invoker.notifyFetchResultsCompleted(searchResults);
        }
    }
}
