/*
 * Plays a long PMITC session from linking to unlinking. A phone claims the linking handle over
 * HTTPS while the linking screen polls, and the linking complete screen gives way to the login
 * screen. Next come a rejected access code, an access request sent by email, and a card first
 * associated with an access code and then used to log in as alice. One of alice's three jobs is
 * released through its dialog. Last, the cloud removes every link, and the app returns to setup.
 * The swipe and claimWithPhone helpers play the card reader and the administrator's phone.
 */
package com.brarorex.android.pmitc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.auth.pmitc.PmitcLoginFragment;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.android.release.PrintReleaseFragment;
import com.brarorex.device.StandIns;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.PmitcAuth;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import jp.co.velralio.ssdk.framework.cis.CisAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Linked from elsewhere while the linking screen polls, then access codes, a new card, an access
 * request, a release answered through its dialog, and the link removed by the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.PmitcApplication.class, qualifiers = "w1024dp-h600dp-land-mdpi")
public class PmitcSessionTest extends PanelTest {

    @Test
    public void linkedByPollingLogsInAssociatesACardReleasesThroughTheDialogAndReturnsToSetupWhenUnlinked() throws Exception {
        startPmitcApp();
        openLinking();
        // The handle exists only after the linking screen has obtained it, and the claim cannot be
        // made without it.
        waitUntil(() -> Controller.getInstance().getLinkingService().getAppLinkingHandle() != null);
        claimWithPhone(Controller.getInstance().getLinkingService().getAppLinkingHandle());
        waitFor(LinkingCompleteFragment.class);
        // Dismissed by itself after ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(PmitcLoginFragment.class);

        // This access code is rejected and the error is shown. The test then turns to the access
        // request by email.
        enter(R.id.accessCode, "99999");
        waitUntil(() -> view(R.id.authenticationError).isShown());
        tap(R.id.noAccessCodeButtonClickable);
        enter(R.id.emailAddress, "nobody@example.org");
        waitUntil(() -> ((TextView) view(R.id.emailAddress)).getError() != null);
        // The previous address got a field error; this one sends the request and shows the
        // confirmation.
        enter(R.id.emailAddress, "bob@example.org");
        waitUntil(() -> view(R.id.accessRequestSent).isShown());
        tap(R.id.okButton);

        // The first swipe of this card does not log in but opens the association form. After the
        // card is tied to the typed code, the second swipe logs in, and the assertion shows the
        // user is alice.
        swipe("0455500099");
        waitUntil(() -> view(R.id.cardAssociationForm) != null && view(R.id.cardAssociationForm).isShown());
        ((TextView) view(R.id.cardAssociationForm).findViewById(R.id.accessCode)).setText("10001");
        tap(R.id.submitCardAssociationButton);
        waitUntil(() -> view(R.id.cardAssociated).isShown());
        tap(R.id.okButton);
        swipe("0455500099");
        waitFor(MainMenuFragment.class);
        assertEquals("alice", ClientGlobal.getInstance().getLoggedInUserName());

        tap(R.id.viewJobsButton);
        waitFor(PrintReleaseFragment.class);
        RecyclerView jobs = view(R.id.jobList);
        waitUntil(() -> jobs.getChildCount() == 3);
        // Selects the second of three jobs. Its confirmation dialog's web view must name Site
        // plan.pdf.
        tap(jobs.getChildAt(1));
        tap(R.id.printSelectedButton);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Site plan.pdf"));
        // The Release button is found by its text among the dialog's buttons.
        tap(withText(dialog.findViewById(R.id.buttons), "Release"));
        waitUntil(() -> !dialog.isShowing() && jobs.getChildCount() == 2);
        // The server's own count confirms that one job left alice's list.
        assertEquals(2, Controller.getInstance().getConnection().getReleaseStationJobsCount("alice"));

        // The app gets no direct notice of the unlinking; the next release attempt is what brings
        // it back to setup.
        cloud.unlinkAll();
        tap(jobs.getChildAt(0));
        tap(R.id.printSelectedButton);
        waitFor(PmitcSetupFragment.class);
        assertFalse(PmitcAuth.getInstance().isLinked());
    }

    /** The card reader reads a card that carries this number. */
    private static void swipe(String cardNumber) {
        // The number is passed as US-ASCII bytes from a reader named card-reader.
        CisAccessor.attachCard(RuntimeEnvironment.getApplication(), cardNumber.getBytes(StandardCharsets.US_ASCII), "card-reader");
    }

    /** The administrator's phone, having read the QR code, claims the device's handle with the code. */
    private static void claimWithPhone(String handle) throws Exception {
        // Posts the handle and StandIns.LINKING_CODE as JSON to the cloud's claim endpoint on its
        // own port. Any status other than 200 fails the test.
        HttpsURLConnection phone = (HttpsURLConnection) new URL("https://au.printerapp.example:" + cloud.getPort()
                + "/printer-app/public/linking/claim-linking-code/v1").openConnection();
        phone.setDoOutput(true);
        try (OutputStream out = phone.getOutputStream()) {
            out.write(("{\"linkingHandle\":\"" + handle + "\",\"linkingCode\":\"" + StandIns.LINKING_CODE + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, phone.getResponseCode());
    }
}
