package com.brarorex.android.pmitc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brarorex.android.auth.LoginFragment;
import com.brarorex.android.common.MainActivity;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.PmitcCloud;
import com.brarorex.ricoh.ssdk.PlatformImpl;
import com.brarorex.ricoh.ssdk.RicohApplication;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import standin.cloud.CloudServer;

/**
 * The PMITC app on the device stand-in, with the cloud-service stand-in started on a free loopback
 * port before the app, its names and trust set for this JVM.
 */
public abstract class PmitcPanel {

    protected static CloudServer cloud;
    protected MainActivity activity;

    public static class PmitcApplication extends RicohApplication {
        @Override
        public void onCreate() {
            try {
                cloud = startCloud();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The device's disk keeps the link of an earlier run.
            new File(PlatformImpl.getHddHomeDir(this), "pmitc").delete();
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }

        protected CloudServer startCloud() throws Exception {
            return PmitcCloud.start();
        }

        @Override
        protected AppMode getAppMode() {
            return AppMode.PMITC;
        }
    }

    @After
    public void stopCloud() {
        Controller.getInstance().closeConnectionAndCleanup();
        cloud.stop();
    }

    /** Waits for the app to initialise, points its first gateway at the stand-in's port and starts the main activity. */
    protected void startApp() throws InterruptedException {
        // Frames come as the clock moves on, so a spinner that never stops cannot hold the looper.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
        waitUntil(() -> Controller.getInstance().isInitialized());
        Controller.getInstance().createPmitcServices("printerapp.example", cloud.getPort());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected Fragment screen() {
        Fragment top = activity.getActiveFragment();
        return top instanceof LoginFragment ? ((LoginFragment) top).getActiveFragment() : top;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitFor(Class<T> type) throws InterruptedException {
        waitUntil(() -> type.isInstance(screen()));
        return (T) screen();
    }

    /** The shown view with this id: on the screen, or else in the activity (side panels, header). */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        Fragment screen = screen();
        View found = screen == null || screen.getView() == null ? null : screen.getView().findViewById(id);
        return (T) (found != null && found.isShown() ? found : activity.getWindow().getDecorView().findViewById(id));
    }

    /** Types into the field and presses the keyboard's Done. */
    protected void enter(int id, String text) {
        TextView field = view(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Taps within a second of the last one count as repeats, so the clock moves on first. */
    protected void tap(int id) {
        tap(view(id));
    }

    protected void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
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
            if (started != null && activity != null && started.getComponent() != null
                    && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            }
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
