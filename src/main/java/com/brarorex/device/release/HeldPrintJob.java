/*
 * Describes one print job held for release, as Gson builds it from the server's job list: its
 * identity, page count, owner and time, its current settings and cost, the settings and cost
 * before any change, and which settings may be edited. All fields are final and have getters only.
 * Answers such as the account id, whether the job was modified and whether it can be edited are
 * worked out by delegating to the nested settings objects.
 */
package com.brarorex.device.release;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

public class HeldPrintJob implements Serializable {

    private final String jobId;
    private final String documentName;
    private final String description;
    private final int numPages;
    private final String printedByUser;

    private final double cost;

    @Nullable
    private final Double originalCost;

    private final Date time;

    private final PrintJobSettings settings;

    @Nullable
    private final PrintJobSettings originalSettings;

    private final PrintJobSettingsEditable settingsEditable;

    /**
     * Gson runs this constructor and then overwrites the fields from the JSON, so these nulls and
     * zeros remain only for keys absent from the reply. hasAccount, getAccountId and isEditable
     * need settings and settingsEditable to be present.
     */
    public HeldPrintJob() {
        this(null, null, null, 0, null, 0, null, null, null, null, null);
    }

    private HeldPrintJob(
            String jobId,
            String documentName,
            String description,
            int numPages,
            String printedByUser,
            double cost,
            @Nullable Double originalCost,
            Date time,
            PrintJobSettings settings,
            @Nullable PrintJobSettings originalSettings,
            PrintJobSettingsEditable settingsEditable) {

        this.jobId = jobId;
        this.documentName = documentName;
        this.description = description;
        this.numPages = numPages;
        this.printedByUser = printedByUser;
        this.cost = cost;
        this.originalCost = originalCost;
        this.time = time;
        this.settings = settings;
        this.originalSettings = originalSettings;
        this.settingsEditable = settingsEditable;
    }

    /**
     * Shallow copy: the new job shares the same Date and settings objects as other, so a change
     * made to one of those objects is seen through both jobs.
     */
    public HeldPrintJob(HeldPrintJob other) {
        this.jobId = other.jobId;
        this.documentName = other.documentName;
        this.description = other.description;
        this.numPages = other.numPages;
        this.printedByUser = other.printedByUser;
        this.cost = other.cost;
        this.originalCost = other.originalCost;
        this.time = other.time;
        this.settings = other.settings;
        this.originalSettings = other.originalSettings;
        this.settingsEditable = other.settingsEditable;
    }

    public boolean hasAccount() {
        return settings.hasAccount();
    }

    /**
     * Three outcomes: null when the job has no account, the same personal marker that
     * PrintSettingsUpdate uses for a personal account, or otherwise the shared account's id.
     */
    @Nullable
    public String getAccountId() {
        if (hasAccount()) {
            PrintJobAccount account = settings.getAccount();
            return account.isPersonal() ? "" : account.getSharedAccountId();
        }

        return null;
    }

    public String getId() {
        return jobId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getDescription() {
        return description;
    }

    public int getNumPages() {
        return numPages;
    }

    public String getPrintedByUser() {
        return printedByUser;
    }

    public double getCost() {
        return cost;
    }

    @Nullable
    public Double getOriginalCost() {
        return originalCost;
    }

    public Date getTime() {
        return time;
    }

    public PrintJobSettings getSettings() {
        return settings;
    }

    public PrintJobSettings getOriginalSettings() {
        return originalSettings;
    }

    public PrintJobSettingsEditable getSettingsEditable() {
        return settingsEditable;
    }

    /**
     * True only when original settings were supplied and differ by value from the current ones in
     * copies, paper size, duplex, grayscale or account, per PrintJobSettings.equals. A null
     * originalSettings counts as unmodified.
     */
    public boolean hasModifications() {
        return originalSettings != null && !originalSettings.equals(settings);
    }

    /**
     * True if at least one of the four editable flags is set.
     */
    public boolean isEditable() {
        return settingsEditable.isEditable();
    }
}
