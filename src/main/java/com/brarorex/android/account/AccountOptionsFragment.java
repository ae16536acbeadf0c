/*
 * Shows the options of a single Account and reports what the user picks. The account reaches the
 * fragment through the arguments Bundle built by createBundle; onCreate reads it back and
 * onCreateView wires up the controls. On OK, a required comment is validated first, then the
 * listener receives the account, the comment text and the checkbox state. setListener must be
 * called before the OK button can be pressed.
 */
package com.brarorex.android.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.brarorex.android.R;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.view.ClearableEditText;

/**
 * Fragment that allows the user to select account options.
 */
public class AccountOptionsFragment extends TopLevelFragment {

    /**
     * Key shared by createBundle and onCreate; both must use it for the Account to be found.
     */
    private static final String ACCOUNT_KEY = "ACCOUNT";

    private Account account;
    private CheckBox showOnInvoiceCheckbox;
    private ClearableEditText commentText;
    private Button okButton;

    private OnAccountSelectedListener listener;

    /**
     * Creates a suitable Bundle given an Account object.
     *
     * @param account the account
     * @return A Bundle object containing the account
     */
    public static Bundle createBundle(Account account) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(ACCOUNT_KEY, account);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This relies on the arguments having been set with a Bundle from createBundle; without it
        // there is no account, and setupViews will fail.
        account = getArguments().getParcelable(ACCOUNT_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_options, container, false);

        showOnInvoiceCheckbox = (CheckBox) view.findViewById(R.id.invoiceCheckBox);
        commentText = (ClearableEditText) view.findViewById(R.id.commentText);
        okButton = (Button) view.findViewById(R.id.okButton);

        setupViews();
        return view;
    }

    private void setupViews() {
        okButton.setOnClickListener(okButtonListener);
        // The checkbox is checked even when it is hidden below, so a hidden checkbox still reports
        // the account's default through isChecked on OK.
        showOnInvoiceCheckbox.setChecked(account.isInvoiceSelected());
        showOnInvoiceCheckbox.setVisibility(account.canChangeInvoiceOption() ? View.VISIBLE : View.GONE);
        commentText.setVisibility(account.canEnterComment() ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener okButtonListener = (View v) -> {

        boolean success = true;

        if (account.isCommentRequired()) {
            // Only a required comment is checked. When validation fails, success stays false and
            // the listener is not called.
            success = validateMandatory(commentText, true);
        }
        if (success) {
            // The text is read even when the comment field is hidden, so the listener always
            // receives a String and never null.
            String comment = commentText.getText().toString();
            boolean invoice = showOnInvoiceCheckbox.isChecked();
            // listener has no null check, so it must have been set through setListener by this
            // point.
            listener.onAccountOptionsSet(account, comment, invoice);
        }
    };

    /**
     * @return title of this fragment.
     */
    @Override
    protected String getTitle() {
        return getString(R.string.accountOptionsTitle);
    }

    public void setListener(OnAccountSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldSkipBackStack() {
        // Returns false, so this fragment is not marked to skip the back stack.
        return false;
    }
}
