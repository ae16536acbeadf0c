package com.brarorex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarorex.android.auth.LoginFragment;
import com.brarorex.android.auth.pmitc.PmitcLoginFragment;
import com.brarorex.android.common.MainActivity;
import com.brarorex.android.common.MainMenuFragment;
import com.brarorex.android.pmitc.LinkingCompleteFragment;
import com.brarorex.android.pmitc.LinkingFragment;
import com.brarorex.android.pmitc.PmitcSetupFragment;
import com.brarorex.device.AppMode;
import com.brarorex.device.StandIns;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.connection.ConnectionView;
import com.brarorex.device.connection.ServerConnector;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.ricoh.ssdk.PlatformImpl;
import com.brarorex.ricoh.ssdk.RicohApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import standin.appserver.AppServer;
import standin.cloud.CloudServer;

/**
 * The real app on the device stand-in, with the application-server stand-in on a loopback port (a
 * copy of its data file, edited by the test) or, for the PMITC app, the cloud-service stand-in,
 * and what a test does on the panel.
 */
public abstract class PanelTest {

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

    /**
     * The PMITC app, with the cloud-service stand-in started on a free loopback port before the
     * app, its names and trust set for this JVM.
     */
    public static class PmitcApplication extends RicohApplication {
        @Override
        public void onCreate() {
            try {
                cloudHome = Files.createTempDirectory("pmitc-home");
                cloud = StandIns.cloud(cloudHome, cloudEdits());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The device's disk keeps the link of an earlier run.
            new File(PlatformImpl.getHddHomeDir(this), "pmitc").delete();
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }

        /** Pairs of (text, replacement) in the cloud's data file. */
        protected String[] cloudEdits() {
            return new String[0];
        }

        @Override
        protected AppMode getAppMode() {
            return AppMode.PMITC;
        }
    }

    protected static CloudServer cloud;
    private static Path cloudHome;
    protected AppServer server;
    protected MainActivity activity;
    /** The server's folder: its data.json and its store. */
    protected Path home;
    protected boolean homeScreenShown;

    /** The controller outlives the test's application, so its user and connection end here. */
    @After
    public void stopServer() {
        // The logout waits for the device's answer, which comes on the main looper.
        Thread cleanup = new Thread(Controller.getInstance()::closeConnectionAndCleanup);
        cleanup.start();
        waitUntil(() -> !cleanup.isAlive());
        if (server != null) {
            server.stop();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    /** Waits for the PMITC app to initialise, points its first gateway at the cloud's port and starts the main activity. */
    protected void startPmitcApp() {
        framesFollowTheClock();
        waitUntil(() -> Controller.getInstance().isInitialized());
        home = cloudHome;
        Controller.getInstance().createPmitcServices("printerapp.example", cloud.getPort());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Chooses the first region on the PMITC setup screen and starts linking. */
    protected void openLinking() {
        waitFor(PmitcSetupFragment.class);
        Spinner regions = view(R.id.pmitcSetupDataCenterDropdown);
        waitUntil(() -> regions.isShown() && regions.getCount() == 3);
        regions.setSelection(1);
        idle();
        tap(R.id.pmitcSetupStartButton);
        waitFor(LinkingFragment.class);
    }

    /** Links the PMITC app in the first region with the typed code and logs in with the access code. */
    protected void linkAndLogIn(String accessCode) {
        openLinking();
        enter(R.id.linkingCode, StandIns.LINKING_CODE);
        waitFor(LinkingCompleteFragment.class);
        tap(R.id.linkingCompleteButton);
        waitFor(PmitcLoginFragment.class);
        enter(R.id.accessCode, accessCode);
        waitFor(MainMenuFragment.class);
    }

    /**
     * Starts the server with its data file edited by the pairs of (text, replacement) and sets
     * the app's connection to it, once the app has initialised.
     */
    protected void startServer(String... edits) throws Exception {
        waitUntil(() -> Controller.getInstance().isInitialized());
        home = Files.createTempDirectory("appserver");
        server = new AppServer(StandIns.serverData(home, edits), 0, null, null);
        ConnectionConfig config = ConnectionConfig.getInstance();
        config.setServerHostname("127.0.0.1");
        config.setServerPort(server.getPort());
        config.setDeviceName("Front desk");
    }

    /** Connects the app to a started server, logs the user in there and starts the main activity. */
    protected void logIn(String username, String password, String... edits) throws Exception {
        startServer(edits);
        new ServerConnector().connect(StandIns.proxy(ConnectionView.class,
                (name, args) -> name.equals("shouldAttemptConnection") ? Boolean.TRUE : null));
        assertTrue(AuthenticationController.getInstance().authenticateUserWithPassword(username, password).isSuccessful());
        // The activity built here takes the place of the one the login started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            idle();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The shown screen, or the login screen's shown child. */
    protected Fragment screen() {
        Fragment top = activity.getActiveFragment();
        return top instanceof LoginFragment ? ((LoginFragment) top).getActiveFragment() : top;
    }

    /** Waits for the shown screen, or the login screen's shown child, to be of this type. */
    protected <T extends Fragment> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    /** The shown view with this id: on the screen, or else in the activity (side panels, header). */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        Fragment screen = screen();
        View found = screen == null || screen.getView() == null ? null : screen.getView().findViewById(id);
        return (T) (found != null && found.isShown() ? found : activity.getWindow().getDecorView().findViewById(id));
    }

    /** Waits for a view with this id in the activity. */
    protected <T extends View> T find(int id) {
        waitUntil(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Types into the field and presses the keyboard's Done. */
    protected void enter(int id, String text) {
        TextView field = view(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tap(int id) {
        tap(view(id));
    }

    /** Taps within a second of the last one count as repeats, so the clock moves on first. */
    protected void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    /** Frames come as the clock moves on, so a spinner that never stops cannot hold the looper. */
    protected static void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper (and its clock) while background work goes on, until the condition
     * holds. A main activity the app starts again takes the old one's place; the device's home
     * screen is noted.
     */
    protected void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (started.hasCategory(Intent.CATEGORY_HOME)) {
                    homeScreenShown = true;
                } else if (activity != null && started.getComponent() != null
                        && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                    activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
                }
            }
            if (condition.getAsBoolean() || System.currentTimeMillis() > deadline) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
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
