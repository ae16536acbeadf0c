package com.brarorex.android.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.MainActivity;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.ricoh.ssdk.RicohApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.framework.cis.CisAccessor;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import standin.appserver.AppServer;

/**
 * The real app on the device stand-in, connected to the application-server stand-in started on a
 * loopback port with a copy of its data file, edited by the test.
 */
@Config(application = AppOnServerTest.DeviceApplication.class)
public abstract class AppOnServerTest {

    public static class DeviceApplication extends RicohApplication {
        @Override
        public void onCreate() {
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }
    }

    protected Path data;
    protected AppServer server;
    protected MainActivity activity;

    /** The controller outlives the test's application, so its user and connection end here. */
    @After
    public void stopServer() {
        Controller.getInstance().closeConnectionAndCleanup();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts the server with its data file edited by the pairs of (text, replacement), connects
     * the app to it and waits for the login screen.
     */
    protected LoginFragment connect(String... edits) throws Exception {
        // Frames come as the clock moves on, so a spinner that never stops cannot hold the looper.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
        waitUntil(() -> Controller.getInstance().isInitialized());
        Path home = Files.createTempDirectory("appserver");
        String text = new String(Files.readAllBytes(Paths.get("stubs/appserver/data.json")), StandardCharsets.UTF_8)
                .replace("\"storeDir\": \"store\"", "\"storeDir\": \"" + home.resolve("store") + "\"");
        for (int i = 0; i < edits.length; i += 2) {
            assertTrue(edits[i], text.contains(edits[i]));
            text = text.replace(edits[i], edits[i + 1]);
        }
        data = home.resolve("data.json");
        Files.write(data, text.getBytes(StandardCharsets.UTF_8));
        server = new AppServer(data, 0, null, null);
        ConnectionConfig config = ConnectionConfig.getInstance();
        config.setServerHostname("127.0.0.1");
        config.setServerPort(server.getPort());
        config.setDeviceName("Front desk");
        config.save();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.getActiveFragment() instanceof LoginFragment
                && ((LoginFragment) activity.getActiveFragment()).getActiveFragment() != null);
        return login();
    }

    protected LoginFragment login() {
        return (LoginFragment) activity.getActiveFragment();
    }

    protected Fragment screen() {
        Fragment top = activity.getActiveFragment();
        return top instanceof LoginFragment ? ((LoginFragment) top).getActiveFragment() : top;
    }

    /** Waits for the shown screen, or the login screen's shown child, to be of this type. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitFor(Class<T> type) throws InterruptedException {
        waitUntil(() -> type.isInstance(screen()));
        return (T) screen();
    }

    protected void type(int id, String text) {
        ((TextView) screen().getView().findViewById(id)).setText(text);
    }

    /** Taps within a second of the last one count as repeats, so the clock moves on first. */
    protected void tap(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = screen().getView().findViewById(id) != null ? screen().getView() : activity.getWindow().getDecorView();
        root.findViewById(id).performClick();
        idle();
    }

    /** The card reader reads a card whose ID is these hex digits. */
    protected void swipe(String card) {
        CisAccessor.attachCard(RuntimeEnvironment.getApplication(), HexFormat.of().parseHex(card), "card-reader");
    }

    /** Waits for the login error and returns it. */
    protected String loginError() throws InterruptedException {
        waitUntil(() -> screen().getView().findViewById(R.id.authenticationError).isShown());
        return text(R.id.authenticationError);
    }

    protected String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while background work goes on, until the condition holds. A main
     * activity the app starts again takes the old one's place.
     */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && activity != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            }
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
