/*
 * Collects the changes wanted for held jobs before release. Each setting is a nullable field where
 * null means leave unchanged; the account is tracked by the separate accountUpdated flag, set
 * whenever a personal or shared account is chosen. An update starts empty, is copied from another,
 * or is built from a job's current settings; hasUpdates and willUpdate then tell callers whether
 * sending it would change anything. ReleaseController passes it to the server for cost, update and
 * release calls.
 */
package com.brarorex.device.release;

import java.io.Serializable;

import javax.annotation.Nullable;

public class PrintSettingsUpdate implements Serializable {

    /**
     * Account id that marks the personal account; HeldPrintJob.getAccountId returns the same value
     * for personal accounts, so sameAccountId can compare them directly.
     */
    private final static String PERSONAL_ACCOUNT_ID = "";

    @Nullable
    private String accountId;

    @Nullable
    private String comment;

    @Nullable
    private Boolean invoiced;

    @Nullable
    private Boolean grayscale;

    @Nullable
    private Boolean duplex;

    @Nullable
    private Integer copies;

    /**
     * Set to true by both account setters and by from and never set back to false; it is how
     * hasUpdates and willUpdate notice that an account was chosen.
     */
    private boolean accountUpdated;

    public PrintSettingsUpdate() {
        // Do nothing.
    }

    /**
     * A null source leaves every field unset, giving the same empty update as the no-argument
     * constructor.
     */
    public PrintSettingsUpdate(PrintSettingsUpdate other) {
        if (other != null) {
            this.accountId = other.getAccountId();
            this.comment = other.getComment();
            this.invoiced = other.getInvoiced();
            this.grayscale = other.getGrayscale();
            this.duplex = other.getDuplex();
            this.copies = other.getCopies();
            this.accountUpdated = other.isAccountUpdated();
        }
    }

    /**
     * Restates every setting of the given job: grayscale, duplex and copies are always set, and
     * the account is marked updated even when the job has none, so hasUpdates is always true for
     * the result.
     */
    public static PrintSettingsUpdate from(PrintJobSettings settings) {
        PrintSettingsUpdate update = new PrintSettingsUpdate();
        update.setGrayscale(settings.isGrayscale());
        update.setDuplex(settings.isDuplex());
        update.setCopies(settings.getCopies());
        update.setAccountUpdated(true);

        if (settings.hasAccount()) {
            PrintJobAccount jobAccount = settings.getAccount();
            PrintJobSharedAccount sharedAccount = jobAccount.sharedAccount;

            // A shared account carries its id, comment and invoiced flag across; an account
            // without shared details is recorded as personal.
            if (sharedAccount != null) {
                String accountId = sharedAccount.getAccountId();
                String comment = sharedAccount.getComment();
                Boolean invoiced = sharedAccount.isInvoiced();
                update.setSharedAccount(accountId, comment, invoiced);
            } else {
                update.setPersonalAccount();
            }
        }

        return update;
    }

    public void setGrayscale(@Nullable Boolean grayscale) {
        this.grayscale = grayscale;
    }

    @Nullable
    public Boolean getGrayscale() {
        return grayscale;
    }

    public void setDuplex(@Nullable Boolean duplex) {
        this.duplex = duplex;
    }

    @Nullable
    public Boolean getDuplex() {
        return duplex;
    }

    public void setCopies(@Nullable Integer copies) {
        this.copies = copies;
    }

    @Nullable
    public Integer getCopies() {
        return copies;
    }

    public void setSharedAccount(String accountId, String comment, Boolean invoiced) {
        this.accountId = accountId;
        this.comment = comment;
        this.invoiced = invoiced;
        setAccountUpdated(true);
    }

    /**
     * Comment and invoiced are cleared so willUpdate does not compare them against a shared
     * account.
     */
    public void setPersonalAccount() {
        this.accountId = PERSONAL_ACCOUNT_ID;
        this.comment = null;
        this.invoiced = null;
        setAccountUpdated(true);
    }

    private void setAccountUpdated(boolean accountUpdated) {
        this.accountUpdated = accountUpdated;
    }

    public boolean isAccountUpdated() {
        return accountUpdated;
    }

    @Nullable
    public String getAccountId() {
        return accountId;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public Boolean getInvoiced() {
        return invoiced;
    }

    /**
     * Example: a fresh update gives false; setting only copies to 2 gives true even if the job
     * already prints 2 copies, a case willUpdate checks instead.
     */
    public boolean hasUpdates() {
        return accountUpdated || duplex != null || copies != null || grayscale != null;
    }

    public boolean hasAccount() {
        return accountId != null;
    }

    /**
     * Compares each value that is set with the job's current settings and returns true if any
     * differs; an update with nothing set returns false straight away.
     */
    public boolean willUpdate(HeldPrintJob job) {
        if (!hasUpdates()) {
            return false;
        }

        PrintJobSettings settings = job.getSettings();

        // Example: copies 2 against a job printing 1 copy gives true; copies 1 with nothing else
        // set gives false. Account id and comment are compared only when accountUpdated is set, a
        // non-null invoiced flag is compared on its own, and a job with no account makes each
        // account comparison count as a change.
        return copies != null && settings.getCopies() != copies
                || duplex != null && settings.isDuplex() != duplex
                || grayscale != null && settings.isGrayscale() != grayscale
                || accountUpdated && (
                !sameAccountId(settings.getAccount(), accountId)
                        || comment != null && !sameComment(settings.getAccount(), comment))
                || invoiced != null && !sameInvoiced(settings.getAccount(), invoiced);
    }

    /**
     * Personal accounts match only the personal marker; shared accounts match by id using equals,
     * so a null id in the update never matches a shared account.
     */
    private static boolean sameAccountId(@Nullable PrintJobAccount account, String accountId) {
        if (account == null) {
            return false;
        }

        if (account.isPersonal()) {
            return PERSONAL_ACCOUNT_ID.equals(accountId);
        }

        return account.getSharedAccountId().equals(accountId);
    }

    /**
     * Called only with a non-null comment, which willUpdate checks first; the comment is compared
     * with the shared account's comment.
     */
    private static boolean sameComment(@Nullable PrintJobAccount account, String comment) {
        if (account == null) {
            return false;
        }

        PrintJobSharedAccount sharedAccount = account.sharedAccount;
        return comment.equals(sharedAccount.getComment());
    }

    /**
     * Called only with a non-null flag; Boolean.equals makes a null invoiced value on the shared
     * account count as different.
     */
    private static boolean sameInvoiced(@Nullable PrintJobAccount account, Boolean other) {
        if (account == null) {
            return false;
        }

        PrintJobSharedAccount sharedAccount = account.sharedAccount;
        return other.equals(sharedAccount.isInvoiced());
    }
}
