package com.brarorex.android.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.auth.ChooserFragment;
import com.brarorex.android.auth.LoginFragment;
import com.brarorex.android.auth.UsernameFragment;
import com.brarorex.android.common.MainActivity;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.ricoh.ssdk.PlatformImpl;
import com.brarorex.ricoh.ssdk.RicohApplication;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;
import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.appserver.AppServer;

/**
 * The real app on the device stand-in where nobody is logged in, connected to the
 * application-server stand-in started on a loopback port with a copy of its data file.
 */
@Config(application = DeviceAppTest.DeviceApplication.class)
public abstract class DeviceAppTest {

    /** The app on a device where nobody is logged in, without what earlier starts left behind. */
    public static class DeviceApplication extends RicohApplication {
        @Override
        public void onCreate() {
            for (String left : new String[]{"txn", "job-status"}) {
                new File(PlatformImpl.getHddHomeDir(this), left).delete();
            }
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }
    }

    protected AppServer server;
    protected MainActivity activity;
    protected boolean homeScreenShown;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server with its data file edited by the pairs (text, replacement) and connects. */
    protected void connect(String... edits) throws Exception {
        waitUntil(() -> Controller.getInstance().isInitialized());
        Path home = Files.createTempDirectory("appserver");
        String text = new String(Files.readAllBytes(Paths.get("stubs/appserver/data.json")), StandardCharsets.UTF_8)
                .replace("\"storeDir\": \"store\"", "\"storeDir\": \"" + home.resolve("store") + "\"")
                .replace("\"defaultLocale\": \"de_DE\"", "\"defaultLocale\": \"en_US\"");
        for (int i = 0; i < edits.length; i += 2) {
            text = text.replace(edits[i], edits[i + 1]);
        }
        Files.write(home.resolve("data.json"), text.getBytes(StandardCharsets.UTF_8));
        server = new AppServer(home.resolve("data.json"), 0, null, null);
        ConnectionConfig config = ConnectionConfig.getInstance();
        config.setServerHostname("127.0.0.1");
        config.setServerPort(server.getPort());
        config.setDeviceName("Front desk");
        config.save();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected void logIn(String username, String password) throws InterruptedException {
        waitFor(ChooserFragment.class);
        tap(R.id.userPasswordButton);
        waitFor(UsernameFragment.class);
        type(R.id.username, username);
        type(R.id.password, password);
        tap(R.id.loginButton);
    }

    protected Fragment screen() {
        Fragment top = activity.getActiveFragment();
        return top instanceof LoginFragment ? ((LoginFragment) top).getActiveFragment() : top;
    }

    protected void waitFor(Class<? extends Fragment> type) throws InterruptedException {
        waitUntil(() -> type.isInstance(screen()));
    }

    protected void type(int id, String text) {
        ((TextView) screen().getView().findViewById(id)).setText(text);
    }

    /** Taps within a second of the last one count as repeats, so the clock moves on first. */
    protected void tap(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper while background work goes on, until the condition holds. A main
     * activity the app starts again takes the old one's place; the device's home screen is noted.
     */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (started.hasCategory(Intent.CATEGORY_HOME)) {
                    homeScreenShown = true;
                } else if (activity != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                    activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
                }
            }
            if (condition.getAsBoolean() || System.currentTimeMillis() > deadline) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static boolean copyPermitted(SdkService.Device device) {
        Subject subject = device.userPermissions.isEmpty() ? null : device.userPermissions.get(0);
        return subject != null && subject.getCopyBlackSmall();
    }

    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected double balance(String username) {
        synchronized (server.data) {
            return user(username).get("balance").getAsDouble();
        }
    }

    protected JsonObject user(String username) {
        for (JsonElement user : server.data.root.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                return user.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(username);
    }
}
