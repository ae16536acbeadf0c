/*
 * Runs the whole app under Robolectric against a local AppServer and walks one long scenario of
 * device-side user events, acting through SdkService, broadcasts or the app's controllers and then
 * waiting on ClientGlobal, the AAA provider or the device's authState. The server connection, the
 * lock state and the logged-in user carry over from step to step, so the steps' order matters.
 * Blocking calls go through inBackground so the main looper keeps running while they wait.
 */
package com.brarorex.ricoh.ssdk;

import static com.brarorex.ricoh.ssdk.DeviceEventsTest.idle;
import static com.brarorex.ricoh.ssdk.DeviceEventsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brarorex.android.common.MainActivity;
import com.brarorex.device.StandIns;
import com.brarorex.device.auth.AuthenticationController;
import com.brarorex.device.connection.ConnectionView;
import com.brarorex.device.connection.ServerConnector;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.ConnectionConfig;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.tracking.TrackingController;
import com.brarorex.ricoh.ssdk.panel.PanelSleep;
import com.ricoh.auth.provider.AAAProvider;
import com.ricoh.auth.provider.AAAServiceManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.framework.cis.CisAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.appserver.AppServer;

/** What the device tells the app about its users, with the app connected to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceSessionEventsTest.DeviceApplication.class)
public class DeviceSessionEventsTest {

    /**
     * These are the broadcast actions another app sends, with its package in PACKAGE_NAME, to hold
     * off logout on the device and then to release it.
     */
    private static final String LOCK_LOGOUT = "jp.co.velralio.isdk.sdkservice.auth.LOCK_LOGOUT";
    private static final String UNLOCK_LOGOUT = "jp.co.velralio.isdk.sdkservice.auth.UNLOCK_LOGOUT";

    public static class DeviceApplication extends RicohApplication {
        @Override
        public void onCreate() {
            // The DeviceEventsTest.delete call on the HDD home directory and the SDK service start
            // both come before super.onCreate, so the app starts on a device whose service is
            // already running.
            DeviceEventsTest.delete(new java.io.File(PlatformImpl.getHddHomeDir(this)));
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkService.Device device = SdkService.getDevice();
    private final ClientGlobal user = ClientGlobal.getInstance();

    @Test
    public void deviceUserEventsAndServerStatus() throws Exception {
        Path home = Files.createTempDirectory("server");
        // Port 0 lets the system pick a free port, which getPort reads back. The empty time gives
        // server data with no configuration times.
        AppServer server = startServer(home, 0, "");
        try {
            waitFor(() -> Controller.getInstance().isInitialized());
            ConnectionConfig config = ConnectionConfig.getInstance();
            config.setServerHostname("127.0.0.1");
            config.setServerPort(server.getPort());
            config.setDeviceName("Front desk");
            inBackground(() -> new ServerConnector().connect(proxy(ConnectionView.class)));
            waitFor(() -> Controller.getInstance().isServerConnectionEstablished());

            // A card read while the app is in the background brings it forward to log the card's user in.
            CisAccessor.attachCard(app, new byte[]{0x04, 0x12, 0x34, 0x56, 0x78}, "card-reader");
            List<Intent> started = new ArrayList<>();
            // getNextStartedActivity hands out each started intent once, so collectStarted keeps
            // all of them in started across polls.
            waitFor(() -> collectStarted(started) && started.stream().anyMatch(i -> "0412345678".equals(i.getStringExtra("cardNumber"))));
            Intent launch = started.stream().filter(i -> i.hasExtra("cardNumber")).findFirst().get();
            Robolectric.buildActivity(MainActivity.class, launch).setup();
            waitFor(user::isUserLoggedIn);
            assertEquals("alice", user.getLoggedInUserName());

            // Unlocking the device logs the user in on it: the AAA session opens with the user's details.
            inBackground(() -> TrackingController.getInstance().unlockDevice());
            AAAProvider provider = AAAServiceManager.getSelectedProvider();
            // Both conditions are needed: the session id appears once the AAA session opens, and
            // the lock state must reach UNLOCKED before the later steps rely on it.
            waitFor(() -> provider.getSessionId() != null && TrackingController.LockState.UNLOCKED.equals(TrackingController.getInstance().getLockState()));
            assertEquals("alice", provider.getUser().get("UserId"));

            // A logout on the device logs the app's user out and closes the AAA session.
            SdkService.logoutOnPanel(app);
            waitFor(() -> !user.isUserLoggedIn() && provider.getSessionId() == null);

            // A login on the device while the app is locked is undone, unless it is the machine administrator's.
            SdkService.loginOnPanel(app, "walkup", false);
            // This step uses waitFor rather than settle because the app undoes the login: the
            // device's authState has to move back to logout.
            waitFor(() -> "logout".equals(device.authState));
            SdkService.loginOnPanel(app, "admin", true);
            // settle gives the app at least half a second to react. An authState still at login
            // afterwards shows the admin's session was left alone.
            settle();
            assertEquals("login", device.authState);
            SdkService.logoutOnPanel(app);
            settle();

            // The panel's logout button logs the user out.
            logIn();
            SdkService.pressAuthButton(app, "logout");
            waitFor(() -> !user.isUserLoggedIn());

            // With card login on, the app keeps the panel awake; once it lets the panel sleep, sleep logs the user out.
            logIn();
            // The request for panel state 2 is refused while the app keeps the panel awake. It is
            // accepted once PanelSleep.allow has run and the main looper has been idled.
            assertFalse(SdkService.changePanelState(app, 2));
            inBackground(() -> PanelSleep.getInstance().allow(app, "card-reader"));
            idle();
            assertTrue(SdkService.changePanelState(app, 2));
            waitFor(() -> !user.isUserLoggedIn());
            SdkService.changePanelState(app, 0);

            // No system reset while the app holds it off; a reset logs the user out.
            logIn();
            SystemReset.getInstance().prevent(app, "test");
            // Idling after prevent and again after allow lets any main-looper work they post take
            // effect before resetSystem is asked.
            idle();
            assertFalse(SdkService.resetSystem(app));
            SystemReset.getInstance().allow(app, "test");
            idle();
            assertTrue(SdkService.resetSystem(app));
            waitFor(() -> !user.isUserLoggedIn());

            // Another app holding off logout: the lock waits, and is retried once that app lets go.
            logIn();
            inBackground(() -> TrackingController.getInstance().unlockDevice());
            waitFor(() -> "login".equals(device.authState) && TrackingController.LockState.UNLOCKED.equals(TrackingController.getInstance().getLockState()));
            // The ordered broadcast names another package as the one holding off logout. settle
            // then gives the app time to take it in before logout is pressed.
            app.sendOrderedBroadcast(new Intent(LOCK_LOGOUT).putExtra("PACKAGE_NAME", "com.example.scan"), null);
            settle();
            List<String> lockView = new ArrayList<>();
            TrackingController.getInstance().setDeviceLockingView(proxy(TrackingController.DeviceLockingView.class, lockView));
            SdkService.pressAuthButton(app, "logout");
            waitFor(() -> lockView.contains("onLockRetryWaitStarted"));
            assertTrue(user.isUserLoggedIn());
            // Releasing the hold with a plain broadcast from the same package lets the retried
            // lock finish, so the app's user and the device session both end.
            app.sendBroadcast(new Intent(UNLOCK_LOGOUT).putExtra("PACKAGE_NAME", "com.example.scan"));
            waitFor(() -> !user.isUserLoggedIn() && "logout".equals(device.authState));

            // A changed configuration time in the server's status answer restarts the app.
            int port = server.getPort();
            // The server restarts on the same port because the app is still configured with that
            // port. It now serves configuration times that end in the new one.
            server.stop();
            server = startServer(home, port, "2025-12-02T08:00:00");
            Controller.getInstance().issueAwaitingLoginStatusUpdate();
            waitFor(() -> !Controller.getInstance().isServerConnectionEstablished());
            assertEquals("2025-12-02T08:00:00", SystemConfig.getInstance().getConfigLastUpdated());
        } finally {
            // server holds whichever instance was started last, so this stops the restarted one;
            // the first was already stopped above.
            server.stop();
        }
    }

    private void logIn() throws InterruptedException {
        inBackground(() -> AuthenticationController.getInstance().authenticateUserWithPassword("alice", "alice-pass"));
        waitFor(user::isUserLoggedIn);
    }

    /**
     * Always returns true so it can sit first in a waitFor condition joined with &&. Its only work
     * is moving every intent started so far into started.
     */
    private boolean collectStarted(List<Intent> started) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        return true;
    }

    /**
     * Runs 25 rounds of idle plus 20 ms, so at least half a second. It serves steps that check
     * that something stays unchanged and so have no condition to wait on.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Runs work on a new thread and idles the main looper every 10 ms until that thread ends, so
     * work that blocks on main-looper callbacks can finish. An exception in work only ends that
     * thread and is not passed to the caller.
     */
    private static void inBackground(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        while (thread.isAlive()) {
            idle();
            Thread.sleep(10);
        }
    }

    private static AppServer startServer(Path home, int port, String configLastUpdated) throws Exception {
        // An empty time gives no configuration times; otherwise a fixed earlier time is given and
        // then the given one. The null key store and password make AppServer serve plain HTTP.
        return new AppServer(StandIns.serverData(home, configLastUpdated.isEmpty() ? new String[0]
                : new String[]{"2025-12-01T09:30:00", configLastUpdated}), port, null, null);
    }

    private static <T> T proxy(Class<T> type) {
        return proxy(type, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, List<String> calls) {
        // Each call is recorded by its method name. Methods that return boolean answer true, and
        // all others return null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            calls.add(method.getName());
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
    }
}
