/*
 * Pairs an Account with its balance, a restriction flag, an optional comment and an optional
 * invoiced flag, and passes them between components as a Parcelable. Balance is the only field
 * that can change after construction, through setBalance. The nullable Boolean is sent as a string
 * so that null survives the parcel round trip.
 */
package com.brarorex.android.account;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nullable;

public class AccountDetails implements Parcelable {

    private final Account account;

    private double balance;
    private final boolean isRestricted;
    @Nullable
    private final String comment;
    @Nullable
    private final Boolean invoiced;

    public AccountDetails(Account account, double balance, boolean isRestricted, @Nullable String comment, @Nullable Boolean invoiced) {
        this.account = account;
        this.balance = balance;
        this.isRestricted = isRestricted;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    private AccountDetails(Parcel in) {
        // The nested Account is read with Account's class loader and must come first, matching the
        // writeParcelable call in writeToParcel.
        account = in.readParcelable(Account.class.getClassLoader());
        balance = in.readDouble();
        isRestricted = in.readByte() != 0;
        comment = in.readString();
        String invoicedString = in.readString();
        // An empty string restores null. Otherwise Boolean.valueOf returns true only for "true",
        // ignoring case, so "false" becomes false.
        invoiced = "".equals(invoicedString) ? null : Boolean.valueOf(invoicedString);
    }

    public Account getAccount() {
        return account;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isRestricted() {
        return isRestricted;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public Boolean getInvoiced() {
        return invoiced;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(account, 0);
        dest.writeDouble(balance);
        dest.writeByte((byte) (isRestricted ? 1 : 0));
        dest.writeString(comment);
        // Parcel strings carry the three states of invoiced: null is written as "", and true or
        // false as their toString text. The constructor above reverses this.
        dest.writeString(invoiced == null ? "" : invoiced.toString());
    }

    public static final Parcelable.Creator<AccountDetails> CREATOR = new Parcelable.Creator<AccountDetails>() {
        public AccountDetails createFromParcel(Parcel in) {
            return new AccountDetails(in);
        }

        public AccountDetails[] newArray(int size) {
            return new AccountDetails[size];
        }
    };

    /**
     * Balance is mutable, so a parceled copy keeps the value as it was when written.
     */
    public void setBalance(double balance) {
        this.balance = balance;
    }
}
