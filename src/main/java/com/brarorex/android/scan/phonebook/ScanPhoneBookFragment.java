/*
 * Lets the user pick a fax contact for a scan action and copies its number, name and company into
 * the matching scan action fields. Browsing loads the phonebook in pages through GetPhoneBookTask,
 * starting at offset 0 when the view is created; each time the list scrolls near its end, the next
 * page is requested at offset contacts.size(), and pages build up in contacts. Until a short page
 * shows that the whole list is loaded, typed text is sent as a server search when the search
 * action is pressed. After that, the search action only hides the keyboard and typing filters the
 * loaded list locally.
 */
package com.brarorex.android.scan.phonebook;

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
import android.widget.TextView;

import com.devbrackets.android.recyclerext.widget.FastScroll;
import com.brarorex.android.R;
import com.brarorex.android.common.DividerItemDecoration;
import com.brarorex.android.common.ToastWrapper;
import com.brarorex.android.scan.InnerScanFragment;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.UserDetails;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanFaxContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A fragment that prompts the user to select a contact from the fax phone book.
 */
public class ScanPhoneBookFragment extends InnerScanFragment implements OnScrolledNearEndListener,
    OnContactSelectedListener {

    /**
     * Field id matched in onContactSelected; the selected contact's fax number is written to this
     * field.
     */
    public static final String FAX_NUM_FIELD = "type-field.fax-number";

    private static final String FAX_RECIPIENT_FIELD = "type-field.fax-recipient";
    private static final String FAX_COMPANY_FIELD = "type-field.fax-company";
    private static final String FIELD_ID_KEY = "id";

    /**
     * The fast-scroll handle is shown only when the adapter holds more than 50 items; exactly 50
     * keeps it hidden.
     */
    private static final int SHOW_FAST_SCROLL_MIN = 50;

    private EditText searchText;
    private TextView noResultsMessage;
    private ScanPhoneBookViewAdapter adapter;
    private FastScroll fastScroll;
    private ScanAction scanAction;

    /**
     * Every browse page is appended here in order, and search results are not stored here, so
     * clearing the search box restores the browsed list.
     */
    private List<ScanFaxContact> contacts;
    /**
     * Set once a page returns fewer than NUM_PER_PAGE contacts; from then on scrolling fetches
     * nothing more and search filters locally.
     */
    private boolean haveEntireList;
    /**
     * True from the start of a browse task until it completes; it blocks a second page request
     * while one is in flight.
     */
    private boolean isLoading;

    public ScanPhoneBookFragment() {
        // Used by the framework when the fragment is recreated.
    }

    public ScanPhoneBookFragment(final ScanAction scanAction) {
        this.scanAction = scanAction;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructor supplies scanAction; after the framework recreates the fragment through
        // the no-argument constructor, it is taken from the parent instead.
        if (scanAction == null) {
            scanAction = parent.getScanAction();
        }
        // The list and adapter are created here so they exist before onCreateView attaches the
        // adapter to the RecyclerView.
        contacts = new ArrayList<>();
        adapter = new ScanPhoneBookViewAdapter(this,
                                               this,
                                               parent.getSingleClickChecker());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_scan_phone_book,
                                           container,
                                           false);
        fastScroll = view.findViewById(R.id.fastScrollHandle);
        searchText = view.findViewById(R.id.searchText);
        noResultsMessage = view.findViewById(R.id.noResultsMessage);
        final RecyclerView recyclerView = view.findViewById(R.id.contactList);
        recyclerView.setAdapter(adapter);

        // The divider decoration needs an activity context, so it is skipped with a warning when
        // the fragment is detached.
        if (getActivity() == null) {
            logger.warn("No activity to add item decoration");
        } else {
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        }
        fastScroll.attach(recyclerView);

        // Text changes drive local filtering; the editor action starts a server search until the
        // whole list is loaded and the listener is swapped.
        searchText.addTextChangedListener(searchTextChangedWatcher);
        searchText.setOnEditorActionListener(searchActionListener);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first browse page: an empty search at offset 0, shown with the loading footer.
        new GetPhoneBookTask(this,
                             scanAction,
                             "",
                             0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onScrolledNearEnd() {
        // No request is made while a page is loading, once everything is loaded, or while search
        // text is shown instead of the browse list. Example: after two full pages, contacts.size()
        // is 2000, so the next page starts at offset 2000.
        if (isLoading || haveEntireList || !TextUtils.isEmpty(searchText.getText())) {
            return;
        }
        new GetPhoneBookTask(this, scanAction, "", contacts.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onContactSelected(final ScanFaxContact contact) {
        logger.debug("We have selected contact {}", contact);
        hideKeyboard();
        // Uses the parent's scan action, and only fields whose "id" is one of the three fax field
        // ids are changed.
        List<Map<String, Object>> fields = parent.getScanAction().fields;
        for (final Map<String, Object> field : fields) {
            if (field.containsKey(FIELD_ID_KEY)) {
                final String fieldId = (String) field.get(FIELD_ID_KEY);
                if (FAX_NUM_FIELD.equals(fieldId)) {
                    field.put("value", contact.getFaxNumber());
                } else if (FAX_RECIPIENT_FIELD.equals(fieldId)) {
                    field.put("value", contact.getName());
                } else if (FAX_COMPANY_FIELD.equals(fieldId)) {
                    field.put("value", contact.getCompany());
                }
            }
        }
        parent.goBackToStartingPoint(false);
    }

    private void showContacts(final List<ScanFaxContact> contacts, final boolean searching) {
        adapter.setContacts(contacts);
        // The adapter's count is used rather than the list passed in, so the threshold applies to
        // what is actually displayed.
        fastScroll.setVisibility(adapter.getItemCount() > SHOW_FAST_SCROLL_MIN ? View.VISIBLE : View.GONE);
        // The footer appears only in browse mode while a page is still loading.
        adapter.setLoadingFooterEnabled(!searching && isLoading);
        final boolean haveNoItems = adapter.getItemCount() == 0;
        // When the user has an email address, the empty message is filled in with it; otherwise
        // the message keeps the text it already has.
        if (haveNoItems) {
            final UserDetails loggedInUserDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
            if (loggedInUserDetails != null && StringUtils.isNotBlank(loggedInUserDetails.emailAddress)) {
                noResultsMessage.setText(getString(R.string.noPhoneBookSearchResults, loggedInUserDetails.emailAddress));
            }
            noResultsMessage.setVisibility(View.VISIBLE);
        } else {
            noResultsMessage.setVisibility(View.GONE);
        }
        // The search box is hidden only when the browse list is empty, since there is nothing to
        // search; it stays visible when a search finds nothing, so the query can be changed.
        searchText.setVisibility(haveNoItems && !searching ? View.GONE : View.VISIBLE);
    }

    private void setLoading(final boolean loading) {
        this.isLoading = loading;
        adapter.setLoadingFooterEnabled(loading);
    }

    /**
     * A server search covers the screen with a spinner, while a browse page only shows the footer
     * at the end of the list.
     */
    void onGetPhoneBookTaskStarted(final boolean searching) {
        if (searching) {
            showProgressSpinnerScreen();
            noResultsMessage.setVisibility(View.GONE);
        } else {
            setLoading(true);   // loading at the end of the list
        }
    }

    /**
     * The same message the task reports on error is shown, and the user is taken back to the scan
     * starting point.
     */
    void onGetPhoneBookTaskFailed() {
        ToastWrapper.show(getContext(), getString(R.string.contactsRetrieveException));
        parent.goBackToStartingPoint(false);
    }

    void onGetPhoneBookTaskCompleted(final boolean searching, final List<ScanFaxContact> loadedContacts) {
        if (searching) {
            logger.debug("Got {} contact matches", loadedContacts.size());
            hideProgressSpinnerScreen();
            showContacts(loadedContacts, true);
            // Exactly RESULT_LIMIT matches means more may exist on the server. Example: 1000
            // results show the warning and 999 do not.
            if (loadedContacts.size() == GetPhoneBookTask.RESULT_LIMIT) {
                final String message =
                        getString(R.string.notAllSearchResultsShownWarning, GetPhoneBookTask.RESULT_LIMIT);
                ToastWrapper.show(getContext(), message);
            }
        } else {
            // Browse results are appended to contacts and shown only when the search box is empty,
            // so an active filtered or searched view is not replaced.
            setLoading(false);
            final int numAdded = loadedContacts.size();
            this.contacts.addAll(loadedContacts);
            if (TextUtils.isEmpty(searchText.getText())) {
                showContacts(this.contacts, false);
            }
            logger.debug("Added another {} contacts", numAdded);

            // Example: a page of 1000 may have more after it, while a page of 340 ends the list; a
            // phonebook of exactly 2000 needs a third request that returns 0.
            if (numAdded < GetPhoneBookTask.NUM_PER_PAGE) {
                logger.debug("Got entire list - either small num or zero");
                haveEntireList = true;
                // With the whole list loaded, the keyboard action becomes Done and only hides the
                // keyboard, since filtering already follows each keystroke.
                searchText.setImeActionLabel(getString(R.string.done), KeyEvent.KEYCODE_UNKNOWN);
                searchText.setOnEditorActionListener(hideKeyboardActionListener);
            }
        }
    }

    private final TextWatcher searchTextChangedWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // intentionally empty
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // intentionally empty
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Empty text restores the full browse list. Non-empty text filters locally only once
            // the whole list is loaded; before that, nothing happens until the search action is
            // pressed.
            final String searchText = ScanPhoneBookFragment.this.searchText.getText().toString();
            if (TextUtils.isEmpty(searchText)) {
                showContacts(contacts, false);
                noResultsMessage.setVisibility(View.GONE);
                hideKeyboard();
            } else if (haveEntireList) {
                showContacts(filterContactList(contacts, searchText), true);
            }
        }

        // A contact matches when its name, company or fax number contains the text, ignoring case.
        // Example: "acme" matches company "ACME Ltd".
        private List<ScanFaxContact> filterContactList(final List<ScanFaxContact> contacts, final String filterText) {
            if (TextUtils.isEmpty(filterText)) {
                return contacts;
            }

            final List<ScanFaxContact> filteredContacts = new ArrayList<>();
            if (contacts != null) {
                for (final ScanFaxContact possibleMatchItem : contacts) {
                    final boolean matches = StringUtils.containsIgnoreCase(possibleMatchItem.getName(), filterText) ||
                            StringUtils.containsIgnoreCase(possibleMatchItem.getCompany(), filterText) ||
                            StringUtils.containsIgnoreCase(possibleMatchItem.getFaxNumber(), filterText);
                    if (matches) {
                        filteredContacts.add(possibleMatchItem);
                    }
                }
            }
            return filteredContacts;
        }
    };

    private final TextView.OnEditorActionListener searchActionListener = (final TextView v, final int actionId, final KeyEvent event) -> {
        logger.debug("Search action listener invoked");
        // Enter on a hardware keyboard reports both key down and key up; only key down acts.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            return true;  // handled
        }
        // IME_NULL is reported for Enter on a hardware keyboard. A server search runs from offset
        // 0 with the typed text only when validateMandatory accepts the box; returning false
        // leaves the action to default handling.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) &&
            validateMandatory(searchText, true)) {
            noResultsMessage.setVisibility(View.GONE);
            hideKeyboard();
            new GetPhoneBookTask(this,
                                 scanAction,
                                 searchText.getText().toString(),
                                 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;  // handled
        } else {
            return false;
        }
    };

    /**
     * Installed once the whole list is loaded, so the keyboard action no longer starts server
     * searches.
     */
    private final TextView.OnEditorActionListener hideKeyboardActionListener = (final TextView v, final int actionId, final KeyEvent event) -> {
        hideKeyboard();
        return true;  // handled
    };

    @Override
    public String getTitle() {
        return getString(R.string.phonebook);
    }
}
