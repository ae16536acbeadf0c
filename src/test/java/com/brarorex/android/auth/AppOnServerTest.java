package com.brarorex.android.auth;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.device.init.ConnectionConfig;

import java.nio.file.Path;
import java.util.HexFormat;

import jp.co.velralio.ssdk.framework.cis.CisAccessor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The real app started on the device stand-in and its connection to the application-server stand-in. */
@Config(application = PanelTest.DeviceApplication.class)
public abstract class AppOnServerTest extends PanelTest {

    /**
     * Starts the server with its data file edited by the pairs of (text, replacement), connects
     * the app to it and waits for the login screen.
     */
    protected LoginFragment connect(String... edits) throws Exception {
        framesFollowTheClock();
        startServer(edits);
        ConnectionConfig.getInstance().save();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.getActiveFragment() instanceof LoginFragment
                && ((LoginFragment) activity.getActiveFragment()).getActiveFragment() != null);
        return login();
    }

    protected LoginFragment login() {
        return (LoginFragment) activity.getActiveFragment();
    }

    /** The server's data file. */
    protected Path data() {
        return home.resolve("data.json");
    }

    /** The card reader reads a card whose ID is these hex digits. */
    protected void swipe(String card) {
        CisAccessor.attachCard(RuntimeEnvironment.getApplication(), HexFormat.of().parseHex(card), "card-reader");
    }

    /** Waits for the login error and returns it. */
    protected String loginError() {
        waitUntil(() -> screen().getView().findViewById(R.id.authenticationError).isShown());
        return text(R.id.authenticationError);
    }
}
