/*
 * Drives PMITC linking from the region choice to the login screen. Three idle minutes on the
 * linking screen lead back to setup. There, ten taps on the logo reveal a fourth region, and index
 * 2 is picked. On the linking screen a wrong code sets an error, and StandIns.LINKING_CODE
 * completes the link, storing that region's gateway URL.
 */
package com.brarorex.android.pmitc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.auth.pmitc.PmitcLoginFragment;
import com.brarorex.device.StandIns;
import com.brarorex.device.pmitc.PmitcAuth;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.PmitcApplication.class)
public class PmitcLinkingTest extends PanelTest {

    @Test
    public void choosesARegionLinksWithTheTypedCodeAndReachesTheAccessCodeLogin() throws Exception {
        startPmitcApp();
        openLinking();
        // Three minutes without input lead back to the region choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitFor(PmitcSetupFragment.class);
        Spinner regions = view(R.id.pmitcSetupDataCenterDropdown);
        // Before the logo taps the dropdown lists three regions.
        waitUntil(() -> regions.isShown() && regions.getCount() == 3);
        // Ten taps add a fourth entry, Staging, at index 3.
        for (int i = 0; i < 10; i++) {
            tap(R.id.pmitcLogo);
        }
        waitUntil(() -> regions.isShown() && regions.getCount() == 4);
        assertEquals("Staging", regions.getItemAtPosition(3));
        // The gateway URL asserted after linking is the one for the region at index 2.
        regions.setSelection(2);
        // Idling lets the spinner's selection be handled before Start is tapped.
        idle();
        tap(R.id.pmitcSetupStartButton);

        waitFor(LinkingFragment.class);
        // Typing waits until the QR code image is drawn, which shows the linking screen is ready.
        waitUntil(() -> ((ImageView) view(R.id.qrCode)).getDrawable() != null);
        enter(R.id.linkingCode, "AAAA-0000");
        waitUntil(() -> ((TextView) view(R.id.linkingCode)).getError() != null);
        assertEquals(activity.getString(R.string.invalidLinkingCode), ((TextView) view(R.id.linkingCode)).getError().toString());
        enter(R.id.linkingCode, StandIns.LINKING_CODE);

        waitFor(LinkingCompleteFragment.class);
        assertTrue(((TextView) view(R.id.linkingCompleteTitle)).getText().toString().contains("Campus Print"));
        assertEquals("eu.printerapp.example", PmitcAuth.getInstance().getRegionPrinterAppGWURL());
        tap(R.id.linkingCompleteButton);
        waitFor(PmitcLoginFragment.class);
    }
}
