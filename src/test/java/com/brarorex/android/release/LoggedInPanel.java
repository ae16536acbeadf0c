package com.brarorex.android.release;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.common.MainActivity;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.connection.ConnectionView;
import com.brarorex.device.connection.ServerConnector;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.ricoh.ssdk.RicohApplication;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.After;
import org.robolectric.Robolectric;

import standin.appserver.AppServer;

/**
 * The app on the device stand-in, connected to the application-server stand-in (a copy of its
 * data, on a free loopback port), with a user logged in and the main activity started.
 */
public abstract class LoggedInPanel {

    public static class DeviceApplication extends RicohApplication {
        @Override
        public void onCreate() {
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }
    }

    protected AppServer server;
    protected MainActivity activity;
    /** The server's folder: its data.json and its store. */
    protected Path home;

    protected void logIn(String username, String password) throws Exception {
        waitFor(() -> Controller.getInstance().isInitialized());
        home = Files.createTempDirectory("appserver");
        Path data = home.resolve("data.json");
        Files.write(data, data(new String(Files.readAllBytes(Paths.get("stubs/appserver/data.json")), StandardCharsets.UTF_8))
                .replace("\"storeDir\": \"store\"", "\"storeDir\": \"" + home.resolve("store") + "\"")
                .replace("\"artifactsDir\": \"artifacts\"", "\"artifactsDir\": \"" + Paths.get("stubs/appserver/artifacts").toAbsolutePath() + "\"")
                .getBytes(StandardCharsets.UTF_8));
        server = new AppServer(data, 0, null, null);
        ConnectionConfig config = ConnectionConfig.getInstance();
        config.setServerHostname("127.0.0.1");
        config.setServerPort(server.getPort());
        config.setDeviceName("Front desk");
        new ServerConnector().connect((ConnectionView) Proxy.newProxyInstance(ConnectionView.class.getClassLoader(),
                new Class<?>[]{ConnectionView.class}, (p, m, a) -> m.getName().equals("shouldAttemptConnection") ? Boolean.TRUE : null));
        assertTrue(AuthenticationController.getInstance().authenticateUserWithPassword(username, password).isSuccessful());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps within a second of the clock's start count as repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The server's data for this test. */
    protected String data(String json) {
        return json;
    }

    @After
    public void stopServer() {
        Controller.getInstance().closeConnectionAndCleanup();
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T> T screen(Class<T> type) {
        waitFor(() -> type.isInstance(activity.getActiveFragment()) && activity.getActiveFragment().getView() != null);
        return type.cast(activity.getActiveFragment());
    }

    protected void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root showing the text (or containing it). */
    protected static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
