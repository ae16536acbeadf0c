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
import com.brarorex.android.account.AccountOptionsFragment;
import com.brarorex.android.account.AccountSelectionFragment;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.android.release.accountselection.PrintReleaseAccountConfirmationFragment;
import com.brarorex.device.account.AccountController;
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
public class PrintReleaseTest extends PanelTest {

    @Test
    public void heldJobsAreCostedReleasedWithAnAccountAndDeleted() throws Exception {
        logIn("alice", "alice-pass");
        MainMenuFragment menu = waitFor(MainMenuFragment.class);
        TextView header = menu.getView().findViewById(R.id.mainMenuHeaderText);
        waitUntil(() -> header.getText().toString().equals("You have 3 held print jobs."));
        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.printAllButton).getVisibility());

        tap(menu.getView().findViewById(R.id.viewJobsButton));
        View view = waitFor(PrintReleaseFragment.class).getView();
        waitUntil(() -> jobs().getAdapter().getItemCount() == 3);
        TextView summary = view.findViewById(R.id.selectAllNoneCheckbox);

        // Quarterly report: 12 colour A4 pages at 0.40, 1.20 in grayscale.
        tap(jobs().getChildAt(0));
        waitUntil(() -> summary.getText().toString().equals("1 job, 12 pages, $4.80"));
        tap(view.findViewById(R.id.printAsGrayscale));
        waitUntil(() -> summary.getText().toString().equals("1 job, 12 pages, $1.20"));
        assertNotNull(withText(view.findViewById(R.id.costSavings), "Saved $3.60"));
        tap(view.findViewById(R.id.printSelectedButton));
        waitUntil(() -> jobs().getAdapter().getItemCount() == 2);
        assertEquals(11.3, balance(""), 0.001);

        // Notes has no account: it is charged to the one chosen and confirmed first.
        tap(jobs().getChildAt(1));
        tap(view.findViewById(R.id.printSelectedButton));
        AccountSelectionFragment accounts = waitFor(AccountSelectionFragment.class);
        tap(accounts.getView().findViewById(R.id.personalAccountButton));
        PrintReleaseAccountConfirmationFragment confirm = waitFor(PrintReleaseAccountConfirmationFragment.class);
        assertEquals("My personal account", ((TextView) confirm.getView().findViewById(R.id.accountNameText)).getText().toString());
        assertEquals("$11.30", ((TextView) confirm.getView().findViewById(R.id.balanceText)).getText().toString());
        tap(confirm.getView().findViewById(R.id.accountConfirmationButton));
        waitUntil(() -> jobs().getAdapter().getItemCount() == 1);
        assertEquals(11.0, balance(""), 0.001);

        tap(jobs().getChildAt(0));
        tap(waitFor(PrintReleaseFragment.class).getView().findViewById(R.id.deleteSelectedButton));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog.findViewById(R.id.dialogPositiveButton));
        waitUntil(() -> waitFor(PrintReleaseFragment.class).getView().findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertTrue(ReleaseController.getHeldPrintJobs().isEmpty());
    }

    @Test
    public void detailsEditsAreCostedAndSavedOnBackAndReleaseAllAsksForAnAccountAndReportsNoCredit() throws Exception {
        logIn("alice", "alice-pass");
        tap(waitFor(MainMenuFragment.class).getView().findViewById(R.id.viewJobsButton));
        waitUntil(() -> jobs().getAdapter().getItemCount() == 3);
        tap(jobs().getChildAt(0).findViewById(R.id.getInfoButton));
        View details = waitFor(PrintJobDetailsFragment.class).getView();
        TextView cost = details.findViewById(R.id.cost);
        waitUntil(() -> text(details, R.id.accountBalance).equals("$12.50"));
        assertEquals("$4.80", cost.getText().toString());

        // Three copies of 12 pages cost 14.40, more than the restricted balance; Back saves them.
        tap(details.findViewById(R.id.incrementButton));
        tap(details.findViewById(R.id.incrementButton));
        waitUntil(() -> cost.getText().toString().equals("$14.40"));
        assertEquals("36", text(details, R.id.numPages));
        tap(details.findViewById(R.id.resetPrintJobSettings));
        waitUntil(() -> cost.getText().toString().equals("$4.80") && text(details, R.id.numPages).equals("12"));
        // A cleared copies field counts as one copy when + is tapped while it still has focus.
        TextView copies = details.findViewById(R.id.numberPickerValue);
        copies.requestFocus();
        copies.setText("");
        tap(details.findViewById(R.id.incrementButton));
        tap(details.findViewById(R.id.incrementButton));
        waitUntil(() -> cost.getText().toString().equals("$14.40"));
        activity.onBackPressed();
        waitUntil(() -> jobs().getAdapter().getItemCount() == 3);
        assertEquals(3, ReleaseController.getHeldPrintJobs().get(0).getSettings().getCopies());
        activity.onBackPressed();

        // Release all: the job without an account gets one (with its options) first; the
        // personal job is then more than alice can pay.
        tap(waitFor(MainMenuFragment.class).getView().findViewById(R.id.printAllButton));
        AccountSelectionFragment accounts = waitFor(AccountSelectionFragment.class);
        assertEquals("1 job needs an account", accounts.getTitle());
        RecyclerView list = accounts.getView().findViewById(R.id.accountList);
        waitUntil(() -> list.getChildCount() == 4);
        tap(withText(list, "Marketing"));
        View options = waitFor(AccountOptionsFragment.class).getView();
        assertEquals(View.GONE, options.findViewById(R.id.invoiceCheckBox).getVisibility());
        ((TextView) options.findViewById(R.id.commentText)).setText("Launch");
        tap(options.findViewById(R.id.okButton));
        View confirm = waitFor(PrintReleaseAccountConfirmationFragment.class).getView();
        assertEquals("Marketing", text(confirm, R.id.accountNameText));
        assertEquals("Unrestricted", text(confirm, R.id.balanceText));
        tap(confirm.findViewById(R.id.accountConfirmationButton));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && withText(ShadowAlertDialog.getLatestAlertDialog()
                .getWindow().getDecorView(), "You do not have enough credit to print.") != null);
        PrintSettingsUpdate charged = PrintSettingsUpdate.from(ReleaseController.getHeldPrintJobs().get(2).getSettings());
        assertEquals("acc-3", charged.getAccountId());
        assertEquals("Launch", charged.getComment());
        assertEquals(3, ReleaseController.getHeldPrintJobsCount());

        // An unsaved edit is saved when the user logs out.
        tap(waitFor(MainMenuFragment.class).getView().findViewById(R.id.viewJobsButton));
        waitUntil(() -> jobs().getAdapter().getItemCount() == 3);
        tap(jobs().getChildAt(1).findViewById(R.id.getInfoButton));
        View sitePlan = waitFor(PrintJobDetailsFragment.class).getView();
        tap(sitePlan.findViewById(R.id.duplexEnabled));
        waitUntil(() -> text(sitePlan, R.id.cost).equals("$2.56"));
        Controller.getInstance().logoutUser();
        waitUntil(() -> Controller.getInstance().getConnection().getReleaseStationJobs("alice", -1, -1).toString()
                .contains("\"duplex\":true,\"copies\":2,\"paperSize\":\"A3\""));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView jobs() {
        return waitFor(PrintReleaseFragment.class).getView().findViewById(R.id.jobList);
    }

    private static double balance(String account) {
        return AccountController.getAccountBalance(account, false).getBalance();
    }
}
