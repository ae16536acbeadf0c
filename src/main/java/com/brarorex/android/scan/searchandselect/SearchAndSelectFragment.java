/*
 * Runs a searchable result table whose rows come from a subclass's fetchResultsInternal, which may
 * read the current query through getSearchText. Each fetch shows the spinner, cancels any fetch
 * still running and starts a SearchAndSelectTask on the thread pool. The task reports back through
 * notifyFetchResultsCompleted or notifyFetchResultsFailed. Completion hands the rows to the
 * adapter, toggles the no-results message and builds column headers from the first row. A fetch
 * starts when the view is created, when Enter or Search is pressed with valid text, and when the
 * search text becomes empty.
 */
package com.brarorex.android.scan.searchandselect;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.DividerItemDecoration;
import com.brarorex.android.common.ToastWrapper;
import com.brarorex.device.network.ConnectionException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class SearchAndSelectFragment extends BaseFragment {

    private EditText searchTextField;
    private SearchAndSelectViewAdapter adapter;
    private TextView noResultsMessage;
    /**
     * The most recently started fetch, kept so that the next fetch can cancel it.
     */
    private SearchAndSelectTask currentFetchTask;

    /**
     * Row count at which results are treated as cut off; notifyFetchResultsCompleted warns when
     * exactly this many rows arrive.
     */
    protected abstract int getResultLimit();
    /**
     * Runs on a background thread; a ConnectionException or a null return is shown to the user as
     * a failed fetch.
     */
    protected abstract List<SearchAndSelectRow> fetchResultsInternal()
            throws ConnectionException;
    /**
     * Called from the adapter's click handler with the tapped row.
     */
    protected abstract void onResultSelected(final SearchAndSelectRow pResult);

    private final TextWatcher searchTextChangedWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable source) {
            // Only a cleared field triggers work: it reloads results for an empty query and drops
            // focus. Typing any other text waits for Enter or Search.
            if (TextUtils.isEmpty(searchTextField.getText().toString())) {
                fetchResultsAsync();
                noResultsMessage.setVisibility(View.GONE);
                hideKeyboard();
                searchTextField.clearFocus();
            }
        }
    };

    private final View.OnKeyListener onEnterListener = (v, keyCode, event) -> {
        logger.debug("On Enter listener invoked");
        // Only ACTION_DOWN is checked, so one key press starts one fetch and not a second on key
        // up.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                || keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_NULL)) {

            // When the inherited validateMandatory check fails, the event is not consumed and no
            // fetch starts.
            if (validateMandatory(searchTextField, true)) {
                noResultsMessage.setVisibility(View.GONE);
                hideKeyboard();
                fetchResultsAsync();
                // Returning true consumes the key so that the field does not also handle it.
                return true;
            }
        }
        return false;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs once per fragment instance, so the adapter and its rows
        // survive recreation of the fragment's view in onCreateView.
        adapter = new SearchAndSelectViewAdapter(this, getSingleClickChecker());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_and_select, container, false);
        searchTextField = (EditText) view.findViewById(R.id.searchText);
        noResultsMessage = (TextView) view.findViewById(R.id.noResultsMessage);
        RecyclerView resultList = (RecyclerView) view.findViewById(R.id.resultList);
        resultList.setAdapter(adapter);
        if (getActivity() == null) {
            logger.warn("No activity to add item decoration");
        } else {
            resultList.addItemDecoration(
                    new DividerItemDecoration(getActivity(), 1));
        }
        // Listeners are attached only after the views are looked up, since both listeners read
        // searchTextField and noResultsMessage.
        searchTextField.addTextChangedListener(searchTextChangedWatcher);
        searchTextField.setOnKeyListener(onEnterListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The initial load waits until the view exists, because preFetchResultsStart and the
        // result callbacks touch noResultsMessage and the adapter.
        fetchResultsAsync();
    }

    private void fetchResultsAsync() {
        preFetchResultsStart();
        // The thread pool lets searches overlap rather than queue. A new search cancels the
        // previous one, so only the latest sets the shown results.
        if (currentFetchTask != null) {
            // cancel(false) does not interrupt a fetch already running; AsyncTask then skips
            // onPostExecute for that task and calls onCancelled instead.
            currentFetchTask.cancel(false);
        }
        currentFetchTask = new SearchAndSelectTask(this);
        currentFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void preFetchResultsStart() {
        // An empty query shows a loading footer row in the list; a non-empty query hides the
        // no-results message instead. showResults turns the footer off again.
        boolean userProvidedText = StringUtils.isNotEmpty(getSearchText());
        showProgressSpinnerScreen();
        if (userProvidedText) {
            noResultsMessage.setVisibility(View.GONE);
        } else {
            adapter.setLoadingFooterEnabled(true);
        }
    }

    public void notifyFetchResultsFailed() {
        // The current results stay in the list; only the spinner is cleared and a toast is shown.
        hideProgressSpinnerScreen();
        ToastWrapper.show(getContext(), getString(R.string.snsRetrieveException));
    }

    public void notifyFetchResultsCompleted(final List<SearchAndSelectRow> pResults) {
        adapter.setResults(pResults);
        hideProgressSpinnerScreen();
        logger.debug("Got {} keyword matches", pResults.size());
        showResults(pResults);
        // A full page suggests more matches exist: with a limit of 50, exactly 50 rows shows the
        // warning and 49 rows does not.
        if (pResults.size() == getResultLimit()) {
            String warning = getString(R.string.notAllSearchResultsShownWarning, getResultLimit());
            ToastWrapper.show(getContext(), warning);
        }
    }

    public String getSearchText() {
        // Returns an empty string before onCreateView has set up the field.
        return searchTextField != null ? searchTextField.getText().toString() : "";
    }

    private void showResults(final List<SearchAndSelectRow> results) {
        adapter.setResults(results);
        adapter.setLoadingFooterEnabled(false);
        boolean noResults = results.size() == 0;
        if (noResults) {
            noResultsMessage.setVisibility(View.VISIBLE);
        } else {
            noResultsMessage.setVisibility(View.GONE);
        }
        // Headers are rebuilt for every result set because the columns come from the results
        // themselves.
        setHeaders(results);
    }

    private void setHeaders(final List<SearchAndSelectRow> results) {
        // getView is null once the fragment's view has been destroyed, which can happen before a
        // fetch finishes.
        if (getView() == null) {
            logger.error("View is null, avoid setting headers");
            return;
        }

        final LinearLayout headerLayout = (LinearLayout) getView().findViewById(R.id.search_and_select_column_headers);
        final View headerDivider = getView().findViewById(R.id.search_and_select_column_headers_divider);
        if (headerLayout == null) {
            logger.error("Couldn't find search_and_select_column_headers");
            return;
        }

        if (results.size() == 0) { //if no values, clear out the headers
            logger.debug("No search results, skipping rendering headers.");
            headerLayout.setVisibility(View.GONE);
            if(headerDivider != null)
                headerDivider.setVisibility(View.GONE);
        } else {
            headerLayout.setVisibility(View.VISIBLE);
            if (headerDivider != null) {
                headerDivider.setVisibility(View.VISIBLE);
            }
            // Only the first row defines the headers, using each cell's title instead of its
            // value. Headers line up with the other rows only when those rows share its visible
            // cells and widths.
            final List<SearchAndSelectCell> cells = results.get(0).getCells();
            adapter.populateRow(
                    LayoutInflater.from(getContext()),
                    cells,
                    headerLayout,
                    SearchAndSelectCell::getItemTitle,
                    true);
        }
    }
}
