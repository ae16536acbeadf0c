/*
 * Walks one user through the held-print-job screens from login to an empty list. Three held jobs
 * are listed, and the selection summary shows the job count, pages and cost. The first job is
 * released in grayscale, the second is charged to an account the user picks and confirms, and the
 * last is deleted. After each release the test checks the shortened list and the account balance.
 * The jobs() helper looks up the release fragment again on every call, so it keeps working while
 * the screens change.
 */
package com.brarorex.android.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.account.AccountSelectionFragment;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.android.release.accountselection.PrintReleaseAccountConfirmationFragment;
import com.brarorex.device.account.AccountController;
import com.brarorex.device.release.ReleaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class, qualifiers = "w1024dp-h600dp-land-mdpi")
public class PrintReleaseTest extends PanelTest {

    @Test
    public void heldJobsAreCostedReleasedWithAnAccountAndDeleted() throws Exception {
        logIn("alice", "alice-pass");
        MainMenuFragment menu = waitFor(MainMenuFragment.class);
        TextView header = menu.getView().findViewById(R.id.mainMenuHeaderText);
        // The main menu header counts the user's held jobs. The test only goes on once all three
        // have loaded.
        waitUntil(() -> header.getText().toString().equals("You have 3 held print jobs."));
        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.printAllButton).getVisibility());

        tap(menu.getView().findViewById(R.id.viewJobsButton));
        View view = waitFor(PrintReleaseFragment.class).getView();
        // The rows are read by position further down, so the adapter must hold all three jobs
        // before anything is tapped.
        waitUntil(() -> jobs().getAdapter().getItemCount() == 3);
        // The job count, pages and cost of the current selection are read from this checkbox's
        // text.
        TextView summary = view.findViewById(R.id.selectAllNoneCheckbox);

        // Quarterly report: 12 colour A4 pages at 0.40, 1.20 in grayscale.
        tap(jobs().getChildAt(0));
        // Colour cost is 12 × 0.40 = 4.80.
        waitUntil(() -> summary.getText().toString().equals("1 job, 12 pages, $4.80"));
        tap(view.findViewById(R.id.printAsGrayscale));
        // Grayscale costs 0.10 a page, so 12 × 0.10 = 1.20.
        waitUntil(() -> summary.getText().toString().equals("1 job, 12 pages, $1.20"));
        // The saving is the colour cost less the grayscale cost: 4.80 − 1.20 = 3.60.
        assertNotNull(withText(view.findViewById(R.id.costSavings), "Saved $3.60"));
        tap(view.findViewById(R.id.printSelectedButton));
        // A released job leaves the list, so three rows become two.
        waitUntil(() -> jobs().getAdapter().getItemCount() == 2);
        assertEquals(11.3, balance(""), 0.001);

        // Notes has no account: it is charged to the one chosen and confirmed first.
        tap(jobs().getChildAt(1));
        // This job has no account of its own, so releasing it opens account selection instead of
        // printing at once.
        tap(view.findViewById(R.id.printSelectedButton));
        AccountSelectionFragment accounts = waitFor(AccountSelectionFragment.class);
        tap(accounts.getView().findViewById(R.id.personalAccountButton));
        PrintReleaseAccountConfirmationFragment confirm = waitFor(PrintReleaseAccountConfirmationFragment.class);
        assertEquals("My personal account", ((TextView) confirm.getView().findViewById(R.id.accountNameText)).getText().toString());
        // The confirmation shows the balance before the charge, $11.30, which is the value
        // balance("") returned above.
        assertEquals("$11.30", ((TextView) confirm.getView().findViewById(R.id.balanceText)).getText().toString());
        tap(confirm.getView().findViewById(R.id.accountConfirmationButton));
        waitUntil(() -> jobs().getAdapter().getItemCount() == 1);
        // Notes costs 11.30 − 11.00 = 0.30.
        assertEquals(11.0, balance(""), 0.001);

        // Only one job is left, at position 0. It is deleted rather than printed.
        tap(jobs().getChildAt(0));
        tap(waitFor(PrintReleaseFragment.class).getView().findViewById(R.id.deleteSelectedButton));
        // The delete button opens a confirmation dialog, and nothing is removed until its positive
        // button is tapped.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog.findViewById(R.id.dialogPositiveButton));
        // The empty state appears once the list has no jobs.
        waitUntil(() -> waitFor(PrintReleaseFragment.class).getView().findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        // Checks that the controller itself holds no jobs, not just that the list on screen is
        // empty.
        assertTrue(ReleaseController.getHeldPrintJobs().isEmpty());
    }

    /**
     * Finds the fragment afresh on each call, because the account selection and confirmation
     * screens replace it for a time.
     */
    private RecyclerView jobs() {
        return waitFor(PrintReleaseFragment.class).getView().findViewById(R.id.jobList);
    }

    private static double balance(String account) {
        return AccountController.getAccountBalance(account, false).getBalance();
    }
}
