/*
 * Covers the print job details screen and Release all for alice. Copy count edits are costed,
 * reset, and saved when Back is pressed. Release all first asks for an account and its options for
 * the job without one, then reports too little credit for the personal job while leaving every job
 * held. An unsaved duplex edit is saved on the server when the user logs out. The jobs helper
 * re-finds the list on every call, so it stays valid after navigation.
 */
package com.brarorex.android.release;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.account.AccountOptionsFragment;
import com.brarorex.android.account.AccountSelectionFragment;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.android.release.accountselection.PrintReleaseAccountConfirmationFragment;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.release.PrintSettingsUpdate;
import com.brarorex.device.release.ReleaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class, qualifiers = "w1024dp-h600dp-land-mdpi")
public class PrintReleaseDetailsTest extends PanelTest {

    @Test
    public void detailsEditsAreCostedAndSavedOnBackAndReleaseAllAsksForAnAccountAndReportsNoCredit() throws Exception {
        logIn("alice", "alice-pass");
        tap(waitFor(MainMenuFragment.class).getView().findViewById(R.id.viewJobsButton));
        waitUntil(() -> jobs().getAdapter().getItemCount() == 3);
        tap(jobs().getChildAt(0).findViewById(R.id.getInfoButton));
        View details = waitFor(PrintJobDetailsFragment.class).getView();
        TextView cost = details.findViewById(R.id.cost);
        waitUntil(() -> text(details, R.id.accountBalance).equals("$12.50"));
        // One copy of 12 pages costs 4.80, or 0.40 a page.
        assertEquals("$4.80", cost.getText().toString());

        // Three copies of 12 pages cost 14.40, more than the restricted balance; Back saves them.
        tap(details.findViewById(R.id.incrementButton));
        tap(details.findViewById(R.id.incrementButton));
        waitUntil(() -> cost.getText().toString().equals("$14.40"));
        assertEquals("36", text(details, R.id.numPages));
        // Reset returns the job to one copy: 12 pages, $4.80.
        tap(details.findViewById(R.id.resetPrintJobSettings));
        waitUntil(() -> cost.getText().toString().equals("$4.80") && text(details, R.id.numPages).equals("12"));
        // A cleared copies field counts as one copy when + is tapped while it still has focus.
        TextView copies = details.findViewById(R.id.numberPickerValue);
        // Focus stays on the emptied field. The empty value counts as 1, so two taps again reach 3
        // copies and $14.40.
        copies.requestFocus();
        copies.setText("");
        tap(details.findViewById(R.id.incrementButton));
        tap(details.findViewById(R.id.incrementButton));
        waitUntil(() -> cost.getText().toString().equals("$14.40"));
        // Back from the details saves the copy count, and held job 0 now has 3 copies.
        activity.onBackPressed();
        waitUntil(() -> jobs().getAdapter().getItemCount() == 3);
        assertEquals(3, ReleaseController.getHeldPrintJobs().get(0).getSettings().getCopies());
        // The second Back leaves the job list for the main menu.
        activity.onBackPressed();

        // Release all: the job without an account gets one (with its options) first; the
        // personal job is then more than alice can pay.
        tap(waitFor(MainMenuFragment.class).getView().findViewById(R.id.printAllButton));
        AccountSelectionFragment accounts = waitFor(AccountSelectionFragment.class);
        // Only one held job lacks an account, so the title names one job.
        assertEquals("1 job needs an account", accounts.getTitle());
        RecyclerView list = accounts.getView().findViewById(R.id.accountList);
        // The account list shows four entries before Marketing is chosen.
        waitUntil(() -> list.getChildCount() == 4);
        tap(withText(list, "Marketing"));
        View options = waitFor(AccountOptionsFragment.class).getView();
        // Marketing's options hide the invoice box, and the comment typed here is kept on the job.
        assertEquals(View.GONE, options.findViewById(R.id.invoiceCheckBox).getVisibility());
        ((TextView) options.findViewById(R.id.commentText)).setText("Launch");
        tap(options.findViewById(R.id.okButton));
        View confirm = waitFor(PrintReleaseAccountConfirmationFragment.class).getView();
        assertEquals("Marketing", text(confirm, R.id.accountNameText));
        assertEquals("Unrestricted", text(confirm, R.id.balanceText));
        tap(confirm.findViewById(R.id.accountConfirmationButton));
        // The personal job priced earlier is more than alice's balance, so release stops with the
        // no-credit alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && withText(ShadowAlertDialog.getLatestAlertDialog()
                .getWindow().getDecorView(), "You do not have enough credit to print.") != null);
        // The job at index 2 carries the chosen account and the comment. All three jobs are still
        // held, so nothing was released.
        PrintSettingsUpdate charged = PrintSettingsUpdate.from(ReleaseController.getHeldPrintJobs().get(2).getSettings());
        assertEquals("acc-3", charged.getAccountId());
        assertEquals("Launch", charged.getComment());
        assertEquals(3, ReleaseController.getHeldPrintJobsCount());

        // An unsaved edit is saved when the user logs out.
        tap(waitFor(MainMenuFragment.class).getView().findViewById(R.id.viewJobsButton));
        waitUntil(() -> jobs().getAdapter().getItemCount() == 3);
        tap(jobs().getChildAt(1).findViewById(R.id.getInfoButton));
        View sitePlan = waitFor(PrintJobDetailsFragment.class).getView();
        // Turning on duplex changes the cost to $2.56. The edit is left unsaved before logging
        // out.
        tap(sitePlan.findViewById(R.id.duplexEnabled));
        waitUntil(() -> text(sitePlan, R.id.cost).equals("$2.56"));
        Controller.getInstance().logoutUser();
        // Passing -1 twice lists alice's jobs from the server; the saved duplex setting must
        // appear there with copies 2 and A3.
        waitUntil(() -> Controller.getInstance().getConnection().getReleaseStationJobs("alice", -1, -1).toString()
                .contains("\"duplex\":true,\"copies\":2,\"paperSize\":\"A3\""));
    }

    /**
     * Throws if the id is missing or the view is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits for print release on each call, so a list from an earlier visit is never reused.
     */
    private RecyclerView jobs() {
        return waitFor(PrintReleaseFragment.class).getView().findViewById(R.id.jobList);
    }
}
