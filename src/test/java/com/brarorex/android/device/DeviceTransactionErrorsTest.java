package com.brarorex.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarorex.android.R;
import com.brarorex.android.auth.ChooserFragment;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.CopyDetails;
import com.brarorex.device.tracking.JobDetails;
import com.brarorex.device.util.IOUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Transactions that cannot go as planned: one left over by a lost connection and no longer known
 * to the server, too little credit, and a disabled account (both with the logout offered when
 * there is no menu to go back to).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTransactionErrorsTest extends DeviceAppTest {

    @Test
    public void leftoverTransactionIsChargedOnConnectAndDeniedUsersAreOfferedTheLogout() throws Exception {
        // Three grey A4 pages at 0.10 on a transaction the server has since forgotten.
        waitUntil(() -> Controller.getInstance().isInitialized());
        String home = Controller.getInstance().getPlatform().getHomeDirectory();
        IOUtils.writeToFile("{\"status\":\"SUCCESS\",\"transactionId\":\"txn-lost\",\"balance\":12.5,"
                + "\"availableCredit\":12.5,\"username\":\"alice\",\"sharedAccountId\":\"\"}", new File(home, "txn"));
        JobDetails job = new JobDetails();
        job.appendCopyDetails(new CopyDetails("A4", false, true, 3));
        IOUtils.writeToJsonFile(new File(home, "job-status"), job, JobDetails.class);

        // Only the device's own functions, so the login goes straight to them.
        connect("\"balance\": 0.3", "\"balance\": 0.0",
                "COPIER,SCANNER,FAX,RELEASE_STATION", "COPIER,SCANNER,FAX",
                "\"system.integrated-scanning.enabled\": \"Y\"", "\"system.integrated-scanning.enabled\": \"N\"");
        logInOnPanel("bob", "bob-pass");
        waitUntil(() -> Math.abs(balance("alice") - 12.2) < 0.0001);
        assertFalse(new File(home, "txn").exists());
        assertFalse(new File(home, "job-status").exists());

        waitUntil(() -> dialogText(R.id.dialogTitle).equals(activity.getString(R.string.insufficientCreditTitle)));
        assertEquals(activity.getString(R.string.logout), dialogText(R.id.dialogNegativeButton));
        logOutFromDialog();

        // The account charged automatically is disabled.
        synchronized (server.data) {
            user("bob").addProperty("autoChargeToSharedWithId", "acc-4");
            user("bob").addProperty("canChargeSharedFromList", true);
        }
        logInOnPanel("bob", "bob-pass");
        waitUntil(() -> dialogText(R.id.dialogMessage).equals(activity.getString(R.string.accountDisabled)));
        assertEquals(activity.getString(R.string.logout), dialogText(R.id.dialogNegativeButton));
        logOutFromDialog();

        // The server does not give out the account charged automatically.
        synchronized (server.data) {
            user("bob").addProperty("canChargeSharedFromList", false);
        }
        logInOnPanel("bob", "bob-pass");
        waitUntil(() -> dialogText(R.id.dialogMessage).equals(activity.getString(R.string.noAccountSelectionOptions)));
    }

    private void logOutFromDialog() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNegativeButton).performClick();
        waitFor(ChooserFragment.class);
        assertFalse(ClientGlobal.getInstance().isUserLoggedIn());
    }
}
