/*
 * Once an account choice is confirmed, or when confirmation is off, turns it into a
 * PrintSettingsUpdate. It applies that update to a fixed list of job IDs through a non-headless
 * UpdatePrintJobsTask, so the invoker gets start, completion and cancel callbacks. The jobs are
 * updated but not released.
 */
package com.brarorex.android.release.accountselection;

import android.os.AsyncTask;

import com.brarorex.android.account.Account;
import com.brarorex.android.release.UpdatePrintJobsTask;
import com.brarorex.android.release.UpdatePrintJobsTaskInvoker;
import com.brarorex.device.release.PrintSettingsUpdate;

import java.util.List;

/**
 * Saves the selected account to the print jobs.
 */
public class SaveSelectedAccountOnPrintListener extends AccountSelectedOnPrintListener {

    private final UpdatePrintJobsTaskInvoker updatePrintJobsTaskInvoker;
    private final List<String> jobIds;

    public SaveSelectedAccountOnPrintListener(UpdatePrintJobsTaskInvoker updatePrintJobsTaskInvoker,
                                              List<String> jobIds) {
        this.updatePrintJobsTaskInvoker = updatePrintJobsTaskInvoker;
        this.jobIds = jobIds;
    }

    @Override
    public void onAccountSelected(Account account, String comment, Boolean invoiced) {
        PrintSettingsUpdate settingsUpdate = settingsUpdateForAccount(account, comment, invoiced);

        new UpdatePrintJobsTask(updatePrintJobsTaskInvoker, jobIds, settingsUpdate, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private PrintSettingsUpdate settingsUpdateForAccount(Account account, String comment, Boolean invoiced) {
        PrintSettingsUpdate settingsUpdate = new PrintSettingsUpdate();
        // A personal account sets no ID, comment or invoiced flag; a shared account passes all
        // three.
        if (account.isPersonalAccount()) {
            settingsUpdate.setPersonalAccount();
        } else {
            settingsUpdate.setSharedAccount(account.getId(), comment, invoiced);
        }
        return settingsUpdate;
    }
}
