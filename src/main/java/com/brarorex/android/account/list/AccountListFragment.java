/*
 * Shows the user's shared accounts in a paged list and lets the user search them. Pages of
 * accounts are fetched by GetAccountsTask, first from onCreate and then whenever the adapter
 * reports a scroll near the end; each completed page is appended to the accounts list. While the
 * list is still incomplete, pressing search runs SearchAccountsTask on the server. Once a short
 * page shows the list is complete, typing filters the loaded accounts locally instead. The
 * isLoading and haveEntireList flags are shared by these paths and decide which one may run.
 */
package com.brarorex.android.account.list;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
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
import android.widget.TextView;

import com.devbrackets.android.recyclerext.widget.FastScroll;
import com.brarorex.android.R;
import com.brarorex.android.account.Account;
import com.brarorex.android.account.AccountSelectionFragment;
import com.brarorex.android.account.AccountViewAdapter;
import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.DividerItemDecoration;
import com.brarorex.android.common.ToastWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AccountListFragment extends BaseFragment implements OnScrolledNearEndListener {

    /**
     * The fast-scroll handle is shown only when the adapter holds more than this many items: with
     * 51 items it is visible, with 50 it is gone.
     */
    private static final int SHOW_FAST_SCROLL_MIN = 50;

    /**
     * True from a page fetch's start until its completion; onScrolledNearEnd checks it so a second
     * page request is not issued while one is pending.
     */
    private boolean isLoading;
    /**
     * Set once a page comes back with fewer than NUM_PER_PAGE accounts and never reset; it stops
     * further paging and switches search to local filtering.
     */
    private boolean haveEntireList;
    /**
     * Holds every fetched page in order, so its size is the offset of the next page to request.
     */
    private List<Account> accounts;
    private View noResultsMessage;
    private EditText searchText;
    private AccountViewAdapter adapter;
    private FastScroll fastScroll;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accounts = new ArrayList<>();

        // The cast requires this fragment to be nested inside an AccountSelectionFragment.
        AccountSelectionFragment parentFragment = (AccountSelectionFragment) getParentFragment();
        // The adapter must exist before the task below starts, because AsyncTask runs onPreExecute
        // synchronously on this thread and that calls setLoading, which uses the adapter.
        adapter = new AccountViewAdapter(parentFragment, this,
                parentFragment.getSingleClickChecker());
        // THREAD_POOL_EXECUTOR lets the fetch run in parallel instead of queuing behind other
        // tasks on AsyncTask's default serial executor.
        new GetAccountsTask(this, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View accountListView = inflater.inflate(R.layout.fragment_account_list, container, false);

        fastScroll = (FastScroll) accountListView.findViewById(R.id.fastScrollHandle);
        searchText = (EditText) accountListView.findViewById(R.id.searchText);
        noResultsMessage = accountListView.findViewById(R.id.noResultsMessage);
        RecyclerView accountList = (RecyclerView) accountListView.findViewById(R.id.accountList);
        accountList.setAdapter(this.adapter);
        if (getActivity() == null) {
            logger.warn("No activity to add item decoration");
        } else {
            accountList.addItemDecoration(
                    new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        }
        fastScroll.attach(accountList);

        searchText.addTextChangedListener(searchTextChangedWatcher);
        searchText.setOnEditorActionListener(searchActionListener);

        ((AccountSelectionFragment)getParentFragment()).setOptionsVisibility();
        return accountListView;
    }

    @Override
    public void onScrolledNearEnd() {
        if (!isLoading && !haveEntireList) {
            // No paging while search text is present, because the list is then showing search or
            // filter results rather than the accumulated pages.
            if (TextUtils.isEmpty(searchText.getText())) {
                // The offset is the number already loaded: after one full page of 1000, the next
                // request starts at 1000.
                new GetAccountsTask(this, accounts.size()).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void showAccounts(List<Account> accountsToList, boolean showSearch) {
        adapter.setAccounts(accountsToList);
        fastScroll.setVisibility(
                adapter.getItemCount() > SHOW_FAST_SCROLL_MIN ? View.VISIBLE : View.GONE);
        // The loading footer appears only on the full list while a page is pending, never under
        // search results.
        adapter.setLoadingFooterEnabled(!showSearch && isLoading);

        boolean isNoResultsShown = adapter.getItemCount() == 0;
        noResultsMessage.setVisibility(isNoResultsShown ? View.VISIBLE : View.GONE);
        // The search box is hidden only when the full list is empty. After a search with no hits
        // it stays visible, so the query can be edited.
        searchText.setVisibility(isNoResultsShown && !showSearch ? View.GONE : View.VISIBLE);
    }

    private void setLoading(boolean loading) {
        this.isLoading = loading;
        adapter.setLoadingFooterEnabled(loading);
    }

    void onGetAccountsTaskStarted() {
        setLoading(true);
    }

    void onGetAccountsTaskCompleted(List<Account> accountsToAdd) {
        // Loading is cleared before showAccounts so the redraw does not re-enable the loading
        // footer.
        setLoading(false);
        int numAccountsAdded = accountsToAdd.size();

        accounts.addAll(accountsToAdd);
        showAccounts(accounts, false);

        // A short page ends paging. For example, pages of 1000 and then 340 mark the list
        // complete. If the total is an exact multiple of 1000, a final empty page does it. From
        // then on, the IME action only hides the keyboard.
        if (numAccountsAdded < GetAccountsTask.NUM_PER_PAGE) {
            haveEntireList = true;
            searchText.setImeActionLabel(getString(R.string.done), EditorInfo.IME_NULL);
            searchText.setOnEditorActionListener(hideKeyboardActionListener);
        }
    }

    void onSearchAccountsTaskStarted() {
        showProgressSpinnerScreen();
        noResultsMessage.setVisibility(View.GONE);
    }

    void onSearchAccountsTaskCompleted(List<Account> searchResults) {
        hideProgressSpinnerScreen();
        showAccounts(searchResults, true);
        // A result count equal to the limit means the server may have had more matches than it
        // returned, so the user is warned.
        if (searchResults.size() == SearchAccountsTask.RESULT_LIMIT) {
            String message =
                    getString(R.string.notAllSearchResultsShownWarning, SearchAccountsTask.RESULT_LIMIT);
            ToastWrapper.show(getContext(), message);
        }
    }

    private final TextWatcher searchTextChangedWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = searchText.getText().toString();
            // Clearing the text restores the accumulated list and hides any no-results message
            // left from a search.
            if (TextUtils.isEmpty(text)) {
                showAccounts(accounts, false);
                noResultsMessage.setVisibility(View.GONE);
                hideKeyboard();
            }
            else if (haveEntireList) {
                showAccounts(filterAccountList(accounts, text), true);
            }
        }

        // Keeps accounts whose name contains the text, ignoring case; an empty text returns the
        // input list itself, and a null list yields an empty result.
        private List<Account> filterAccountList(List<Account> unfiltered, String text) {
            if (TextUtils.isEmpty(text)) {
                return unfiltered;
            }

            List<Account> results = new ArrayList<>();
            if (unfiltered != null) {
                for (Account account : unfiltered) {
                    if (StringUtils.containsIgnoreCase(account.getName(), text)) {
                        results.add(account);
                    }
                }
            }
            return results;
        }
    };

    private final TextView.OnEditorActionListener searchActionListener =
            (v, actionId, event) -> {
                // Returning false for other actions leaves them to the default editor handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_NULL) {
                    return false;
                }
                else if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                else if (!validateMandatory(searchText, true)) {
                    return false;
                }
                noResultsMessage.setVisibility(View.GONE);
                hideKeyboard();
                new SearchAccountsTask(this, searchText.getText().toString()).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            };

    /**
     * Installed in place of searchActionListener once the entire list is loaded, when search is
     * purely local.
     */
    private final TextView.OnEditorActionListener hideKeyboardActionListener =
            (v, actionId, event) -> {
                hideKeyboard();
                return true;
            };
}
