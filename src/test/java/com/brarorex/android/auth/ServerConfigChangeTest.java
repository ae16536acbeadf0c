package com.brarorex.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brarorex.android.R;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.SystemConfig;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's config changes while the app waits for a login: the next status update sees the
 * new config-last-updated and the app starts again with the new login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigChangeTest extends AppOnServerTest {

    @Test
    public void aChangedServerConfigShowsTheNewLoginScreenAfterTheNextStatusUpdate() throws Exception {
        connect();
        waitFor(ChooserFragment.class);
        // The login screen's own status update has been answered.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("StatusUpdateSender-")));

        Files.writeString(data(), Files.readString(data())
                .replace("\"USERNAME_PASSWORD,ID,CARD,AUTO_LOGIN\"", "\"USERNAME_PASSWORD\"")
                .replace("\"2025-12-01T09:30:00\"", "\"2025-12-02T08:00:00\"")
                .replace("Log in to copy, scan, fax or release your print jobs.", "Log in with your username."));
        Controller.getInstance().issueAwaitingLoginStatusUpdate();

        waitFor(UsernameFragment.class);
        assertFalse(SystemConfig.getInstance().isUserIdAuthEnabled());
        assertEquals("2025-12-02T08:00:00", SystemConfig.getInstance().getConfigLastUpdated());
        assertEquals("Log in with your username.", text(R.id.loginInstructions));
    }
}
