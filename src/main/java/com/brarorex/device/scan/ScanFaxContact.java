/*
 * Immutable, serializable fax contact built from positional lists. fromListOfLists maps each inner
 * list through fromList, which reads name, company, fax number, then the shared and group flags at
 * indexes 0 to 4.
 */
package com.brarorex.device.scan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ScanFaxContact implements Serializable {
    private final String name;
    private final String faxNumber;
    private final String company;

    private final boolean isShared;
    private final boolean isGroup;

    /**
     * Parameter order is name, company, faxNumber, which differs from the field declaration order.
     */
    public ScanFaxContact(final String name, final String company, final String faxNumber, final boolean isShared, final boolean isGroup) {
        this.name = name;
        this.faxNumber = faxNumber;
        this.company = company;

        this.isShared = isShared;
        this.isGroup = isGroup;
    }

    /**
     * A null or empty list yields null instead of a contact.
     */
    private static ScanFaxContact fromList(final List<Object> list) {
        ScanFaxContact scanAction = null;

        if (list != null && !list.isEmpty()) {
            final String name = (String) list.get(0);
            final String company = (String) list.get(1);
            final String faxNumber = (String) list.get(2);

            // The flags must arrive as Boolean objects, since they are cast and then unboxed.
            final boolean isShared = ((Boolean) list.get(3)).booleanValue();
            final boolean isGroup = ((Boolean) list.get(4)).booleanValue();

            scanAction = new ScanFaxContact(name, company, faxNumber, isShared, isGroup);
        }

        return scanAction;
    }

    public static List<ScanFaxContact> fromListOfLists(final List<List<Object>> listOfLists) {
        final List<ScanFaxContact> scanActions = new ArrayList<>();

        // Null results from fromList are still added, so the output has one entry per input list
        // and may contain nulls.
        for (List<Object> list : listOfLists) {
            final ScanFaxContact scanAction = fromList(list);
            scanActions.add(scanAction);
        }

        return scanActions;
    }

    public String getName() {
        return name;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getCompany() {
        return company;
    }

    public boolean isShared() {
        return isShared;
    }

    @Override
    @Nonnull
    public String toString() {
        return new ToStringBuilder(this)
                .append("name", name)
                .append("faxNumber", faxNumber)
                .append("company", company)
                .append("isShared", isShared)
                .append("isGroup", isGroup)
                .toString();
    }
}
