/*
 * Checks that a rejected typed code does not stop the linking screen from noticing a claim. The
 * claim is made through the LinkingService with StandIns.LINKING_CODE, and the linking complete
 * screen should follow.
 */
package com.brarorex.android.pmitc;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.device.StandIns;
import com.brarorex.device.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.PmitcApplication.class)
public class PmitcQrLinkingTest extends PanelTest {

    @Test
    public void aLinkMadeFromTheQrCodeIsNoticedAfterAWrongTypedCode() {
        startPmitcApp();
        openLinking();
        // The typed code is entered only once the QR code is drawn.
        waitUntil(() -> ((ImageView) view(R.id.qrCode)).getDrawable() != null);
        enter(R.id.linkingCode, "AAAA-0000");
        waitUntil(() -> ((TextView) view(R.id.linkingCode)).getError() != null);

        // A phone that scanned the QR code claims the screen's linking handle.
        assertTrue(Controller.getInstance().getLinkingService().claimLinkingCode(StandIns.LINKING_CODE));
        // Nothing more is typed, so reaching this screen shows the app noticed the claim by
        // itself.
        waitFor(LinkingCompleteFragment.class);
    }
}
