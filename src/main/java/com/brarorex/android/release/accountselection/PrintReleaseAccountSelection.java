/*
 * Opens the account selection screen for a print release. It attaches the caller's listener to the
 * screen and sets a custom title that depends on how many jobs are being released. The class has
 * only static members, and its private constructor prevents instances.
 */
package com.brarorex.android.release.accountselection;

import android.content.res.Resources;
import android.os.Bundle;

import com.brarorex.android.R;
import com.brarorex.android.account.AccountSelectedListener;
import com.brarorex.android.account.AccountSelectionFragment;
import com.brarorex.android.common.TopLevelFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintReleaseAccountSelection {

    private static final Logger logger = LoggerFactory.getLogger(PrintReleaseAccountSelection.class);

    private PrintReleaseAccountSelection() {
    }

    /**
     * totalNumJobs chooses between the single-job and multi-job title;
     * numJobsRequiringAccountSelection fills in the plural title.
     */
    public static void start(TopLevelFragment fragment, AccountSelectedListener accountSelectedListener,
                             int totalNumJobs, int numJobsRequiringAccountSelection) {
        logger.debug("Starting");

        AccountSelectionFragment selectAccount = new AccountSelectionFragment();
        selectAccount.setAccountSelectedListener(accountSelectedListener);

        setAccountSelectionTitle(selectAccount, fragment.getResources(), totalNumJobs, numJobsRequiringAccountSelection);

        fragment.showFragment(selectAccount);
    }

    private static void setAccountSelectionTitle(AccountSelectionFragment fragment, Resources resources,
                                                 int totalNumJobs, int numJobsRequiringAccountSelection) {
        String title;
        // For example, releasing 4 jobs where 2 lack accounts uses the plural form for 2, with 2
        // as the format argument. A total of 1 or fewer uses the single-job title.
        if (totalNumJobs > 1) {
            title = titleWhenReleasingMultipleJobs(resources, numJobsRequiringAccountSelection);
        } else {
            title = titleWhenReleasingSingleJob(resources);
        }

        Bundle args = new Bundle();
        // AccountSelectionFragment is expected to read the title under this key.
        args.putString("customTitle", title);

        // Called before showFragment in start, because a fragment's arguments must be set before
        // it is added.
        fragment.setArguments(args);
    }

    private static String titleWhenReleasingSingleJob(Resources resources) {
        return resources.getString(R.string.selectSharedAccount);
    }

    private static String titleWhenReleasingMultipleJobs(Resources resources, int numJobsRequiringAccountSelection) {
        return resources.getQuantityString(R.plurals.accountSelectionForMultiJobReleaseTitle,
                numJobsRequiringAccountSelection, numJobsRequiringAccountSelection);
    }
}
