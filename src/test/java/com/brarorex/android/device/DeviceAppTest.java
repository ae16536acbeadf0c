/*
 * Base for tests that run the real MainActivity against the application server. connect must come
 * first: it starts the server with edits to its data file, saves the connection config, then
 * builds the activity. logInOnPanel drives the username and password login from the chooser. The
 * remaining helpers read the device's copy permission, the text in the latest dialog, and users
 * and balances from the server's JSON data.
 */
package com.brarorex.android.device;

import android.app.Dialog;
import android.widget.TextView;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.auth.ChooserFragment;
import com.brarorex.android.auth.UsernameFragment;
import com.brarorex.android.common.MainActivity;
import com.brarorex.device.init.ConnectionConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;
import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.apache.commons.lang3.ArrayUtils;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The real app on the device stand-in where nobody is logged in, connected to the application-server stand-in. */
@Config(application = PanelTest.DeviceApplication.class)
public abstract class DeviceAppTest extends PanelTest {

    /** Starts the server with its data file edited by the pairs (text, replacement) and connects. */
    protected void connect(String... edits) throws Exception {
        // The caller's pairs are appended after a fixed pair that switches the server's default
        // locale from de_DE to en_US. That keeps the strings the tests compare in English.
        startServer(ArrayUtils.addAll(new String[]{"\"defaultLocale\": \"de_DE\"", "\"defaultLocale\": \"en_US\""}, edits));
        ConnectionConfig.getInstance().save();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected void logInOnPanel(String username, String password) {
        waitFor(ChooserFragment.class);
        tap(R.id.userPasswordButton);
        waitFor(UsernameFragment.class);
        type(R.id.username, username);
        type(R.id.password, password);
        tap(R.id.loginButton);
    }

    protected static boolean copyPermitted(SdkService.Device device) {
        // Only the first entry of userPermissions is consulted, and an empty list counts as no
        // permission.
        Subject subject = device.userPermissions.isEmpty() ? null : device.userPermissions.get(0);
        return subject != null && subject.getCopyBlackSmall();
    }

    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string, never null, when there is no dialog or the latest one is
        // hidden, so callers can compare with equals inside waitUntil.
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected double balance(String username) {
        // Holds the same monitor that tests take while editing users, so the read cannot
        // interleave with such an edit.
        synchronized (server.data) {
            return user(username).get("balance").getAsDouble();
        }
    }

    /**
     * Searches the users array linearly and returns the first match. An unknown name throws
     * IllegalArgumentException carrying the name. The method takes no lock itself, so callers hold
     * server.data's monitor.
     */
    protected JsonObject user(String username) {
        for (JsonElement user : server.data.root.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                return user.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(username);
    }
}
