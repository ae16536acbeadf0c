/*
 * Walks a logged-in user from the job list through account selection to a release charged to a
 * shared account. The server's data is edited so 1500 generated accounts come before the data's
 * own and personal charging is off. Each step waits on adapter counts or view state, because
 * pages, searches and code checks finish in the background and reach the screen only as the main
 * looper runs. The closing balance check confirms that the release reached the server.
 */
package com.brarorex.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.android.release.PrintJobDetailsFragment;
import com.brarorex.android.release.PrintReleaseFragment;
import com.brarorex.android.release.accountselection.PrintReleaseAccountConfirmationFragment;
import com.brarorex.device.account.AccountController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The device application deletes files left by earlier runs and starts the device service before
 * the app; the qualifiers give a landscape 1024 by 600 mdpi panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class, qualifiers = "w1024dp-h600dp-land-mdpi")
public class AccountSelectionTest extends PanelTest {

    @Test
    public void accountsArePagedSearchedAndChosenByCodeWithOptions() throws Exception {
        // 1500 lab accounts ahead of the data's own four, so the list comes in two pages.
        StringBuilder labs = new StringBuilder();
        for (int i = 0; i < 1500; i++) {
            // Account i gets the name "Lab " plus i padded to four digits and the code 5 plus that
            // number, so i = 7 gives "Lab 0007" and 50007. The trailing comma lets the data's
            // original first entry follow the inserted text.
            labs.append(String.format("{\"id\": \"lab-%1$d\", \"parentName\": \"Lab %1$04d\", \"subName\": \"\", \"parentCode\": \"5%1$04d\","
                    + " \"subCode\": \"\", \"enabled\": true, \"invoiceOption\": \"NI\", \"commentOption\": \"NC\", \"balance\": 1.0,"
                    + " \"restricted\": false},", i));
        }
        // Alice may not charge her personal account here.
        logIn("alice", "alice-pass", "\"sharedAccounts\": [", "\"sharedAccounts\": [" + labs,
                "\"canChargePersonal\": true, \"canChargeSharedFromList\": true", "\"canChargePersonal\": false, \"canChargeSharedFromList\": true");
        tap(waitFor(MainMenuFragment.class).getView().findViewById(R.id.viewJobsButton));
        RecyclerView jobs = waitFor(PrintReleaseFragment.class).getView().findViewById(R.id.jobList);
        // The jobs load in the background, so the third row exists only once the adapter reaches
        // three.
        waitUntil(() -> jobs.getAdapter().getItemCount() == 3);
        tap(jobs.getChildAt(2).findViewById(R.id.getInfoButton));
        tap(waitFor(PrintJobDetailsFragment.class).getView().findViewById(R.id.printButton));

        // The first page holds 1000 lab accounts; Marketing is found by the server.
        AccountSelectionFragment selection = waitFor(AccountSelectionFragment.class);
        RecyclerView accounts = selection.getView().findViewById(R.id.accountList);
        // 1000 rows means only the first page has arrived; the remaining 504 come later.
        waitUntil(() -> accounts.getAdapter().getItemCount() == 1000);
        EditText search = selection.getView().findViewById(R.id.searchText);
        search.setText("Marketing");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The server's search replaces the list with its one match, and each row view is itself a
        // TextView.
        waitUntil(() -> accounts.getAdapter().getItemCount() == 1 && ((TextView) accounts.getChildAt(0)).getText().toString().equals("Marketing"));

        // Scrolling on loads the second page; the whole list is then filtered locally.
        search.setText("");
        // Clearing the search brings back the first page only.
        waitUntil(() -> accounts.getAdapter().getItemCount() == 1000);
        accounts.scrollToPosition(999);
        // 1500 generated plus the data's 4 gives 1504 once scrolling to the last row has fetched
        // the second page.
        waitUntil(() -> accounts.getAdapter().getItemCount() == 1504);
        search.setText("lab 14");
        // "lab 14" matches Lab 1400 to Lab 1499 regardless of case, which is 100 names drawn from
        // both pages.
        waitUntil(() -> accounts.getAdapter().getItemCount() == 100);

        tap(selection.getView().findViewById(R.id.enterCodeButton));
        // The code field exists only after the button switches the screen to code entry.
        waitUntil(() -> selection.getView().findViewById(R.id.code) != null);
        EditText code = selection.getView().findViewById(R.id.code);
        TextView invalid = selection.getView().findViewById(R.id.codeInvalidMessage);
        code.setText("999");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A code that matches no account keeps the user on this screen and shows the message.
        waitUntil(() -> invalid.getVisibility() == View.VISIBLE && invalid.getText().toString().equals("Invalid code"));
        code.setText("900");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The same message view switches to the disabled-account text for code 900.
        waitUntil(() -> invalid.getText().toString().equals("This account is disabled."));
        // A parent and sub code joined by a dash, which leads on to the options screen.
        code.setText("100-01");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Back from the options screen, the selection comes again with code entry still pushed, and
        // still offers no personal account.
        waitFor(AccountOptionsFragment.class);
        activity.onBackPressed();
        waitUntil(() -> selection.getView() != null && selection.getView().findViewById(R.id.code) != null);
        // The personal account button stays hidden because the edit set canChargePersonal to
        // false.
        assertEquals(View.GONE, selection.getView().findViewById(R.id.personalAccountButton).getVisibility());
        code = selection.getView().findViewById(R.id.code);
        code.setText("100-01");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);

        View options = waitFor(AccountOptionsFragment.class).getView();
        CheckBox invoice = options.findViewById(R.id.invoiceCheckBox);
        // The checkbox starts checked, which is the starting state this account's options give.
        assertTrue(invoice.isShown() && invoice.isChecked());
        ((TextView) options.findViewById(R.id.commentText)).setText("Review");
        tap(options.findViewById(R.id.okButton));
        View confirm = waitFor(PrintReleaseAccountConfirmationFragment.class).getView();
        // The name shows parent and sub joined by one backslash; the Java literal escapes it.
        assertEquals("Engineering\\Project Falcon", ((TextView) confirm.findViewById(R.id.accountNameText)).getText().toString());
        assertEquals("$40.00", ((TextView) confirm.findViewById(R.id.balanceText)).getText().toString());
        tap(confirm.findViewById(R.id.accountConfirmationButton));

        // The details screen releases the job to the chosen account and closes.
        waitUntil(() -> activity.getActiveFragment() instanceof PrintReleaseFragment
                && ((RecyclerView) activity.getActiveFragment().getView().findViewById(R.id.jobList)).getAdapter().getItemCount() == 2);
        // The job list shrinking from 3 to 2 shows the release; acc-2 then drops from 40.00 to
        // 39.70, a charge of 0.30, with 0.001 tolerance for floating-point error.
        assertEquals(39.7, AccountController.getAccountBalance("acc-2", false).getBalance(), 0.001);
    }
}
