/*
 * Models a selectable account that is either the user's personal account or one copied from a
 * SharedAccount. The two public constructors fix which kind it is, and every field stays final
 * after that. The package-private predicates read the invoice and comment option codes against the
 * constants below; AccountOptionsFragment uses them to decide which controls to show and whether a
 * comment is mandatory. Instances cross component boundaries as Parcelables, so writeToParcel and
 * the private Parcel constructor must keep the same field order.
 */
package com.brarorex.android.account;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brarorex.android.R;
import com.brarorex.device.account.SharedAccount;

/**
 * Represents an account.
 */
public class Account implements Parcelable {

    // Invoice options
    static final String INVOICE_NONE = "NI";
    static final String INVOICE_CHOICE_DEFAULT_ENABLED = "UCI";
    static final String INVOICE_CHOICE_DEFAULT_DISABLED = "UCNI";
    static final String INVOICE_ALWAYS = "AI";

    // Comment options
    static final String COMMENT_NONE = "NC";
    static final String COMMENT_OPTIONAL = "CO";
    static final String COMMENT_REQUIRED = "CR";

    private final String id;
    private final String name;
    private final String invoiceOption;
    private final String commentOption;
    private final boolean isPersonalAccount;
    private final boolean isEnabled;

    /**
     * Creates a personal Account
     *
     * @param context this is used to get a string from res\values\strings.xml
     */
    public Account(Context context) {
        // A personal account has no id and no invoice or comment option codes; these nulls drive
        // the predicates further down.
        id = null;
        name = context.getString(R.string.myPersonalAccount);
        invoiceOption = null;
        commentOption = null;
        isPersonalAccount = true;
        isEnabled = true;
    }

    /**
     * Creates a shared account
     *
     * @param sharedAccount the shared account that underlies this object
     */
    public Account(SharedAccount sharedAccount) {
        id = sharedAccount.sharedAccountId;
        this.name = sharedAccount.getFullAccountName();
        invoiceOption = sharedAccount.invoiceOption;
        commentOption = sharedAccount.commentOption;
        isPersonalAccount = false;
        isEnabled = sharedAccount.enabled;
    }

    public String getId() {
        // The stored id of a personal account is null, so callers get an empty string instead,
        // while a shared account returns its id unchanged.
        return isPersonalAccount ? "" : id;
    }

    public String getName() {
        return name;
    }

    public boolean isPersonalAccount() {
        return isPersonalAccount;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: four strings, then two
     * bytes. A nonzero byte is read as true.
     */
    private Account(Parcel in) {
        id = in.readString();
        name = in.readString();
        invoiceOption = in.readString();
        commentOption = in.readString();
        isPersonalAccount = in.readByte() != 0;
        isEnabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(invoiceOption);
        dest.writeString(commentOption);
        dest.writeByte((byte) (isPersonalAccount ? 1 : 0));
        dest.writeByte((byte) (isEnabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    /**
     * Only INVOICE_NONE and INVOICE_CHOICE_DEFAULT_DISABLED give false. A null option, as on a
     * personal account, gives true, and so does INVOICE_ALWAYS.
     */
    boolean isInvoiceSelected() {
        return !INVOICE_NONE.equals(invoiceOption)
                && !INVOICE_CHOICE_DEFAULT_DISABLED.equals(invoiceOption);
    }

    /**
     * Any code other than COMMENT_NONE allows a comment. A null code, as on a personal account,
     * also returns true.
     */
    boolean canEnterComment() {
        return !COMMENT_NONE.equals(commentOption);
    }

    /**
     * True only for the two user-choice codes. With INVOICE_ALWAYS, INVOICE_NONE or null the
     * checkbox is hidden, and its state comes from isInvoiceSelected alone.
     */
    boolean canChangeInvoiceOption() {
        return INVOICE_CHOICE_DEFAULT_ENABLED.equals(invoiceOption)
                || INVOICE_CHOICE_DEFAULT_DISABLED.equals(invoiceOption);
    }

    boolean isCommentRequired() {
        return COMMENT_REQUIRED.equals(commentOption);
    }

    /**
     * True when the comment is optional or required, or when invoicing is a user choice. For a
     * personal account both codes are null, so this returns false.
     */
    boolean shouldPromptForOptions() {
        return COMMENT_REQUIRED.equals(commentOption)
                || COMMENT_OPTIONAL.equals(commentOption)
                || INVOICE_CHOICE_DEFAULT_ENABLED.equals(invoiceOption)
                || INVOICE_CHOICE_DEFAULT_DISABLED.equals(invoiceOption);
    }
}
