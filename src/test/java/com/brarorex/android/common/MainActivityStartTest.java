package com.brarorex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brarorex.android.R;
import com.brarorex.android.init.ConfigureFragment;
import com.brarorex.android.init.ConnectingFragment;
import com.brarorex.device.controller.Controller;
import com.brarorex.ricoh.ssdk.RicohApplication;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainActivityStartTest.DeviceApplication.class)
public class MainActivityStartTest {

    public static class DeviceApplication extends RicohApplication {
        @Override
        public void onCreate() {
            SdkService.start(this, new SdkService.Device());
            super.onCreate();
        }
    }

    @Test
    public void firstStartShowsTheServerConnectionScreen() throws InterruptedException {
        // A spinner's frames then wait for the clock instead of running forever at one instant.
        ShadowChoreographer.setPaused(true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        long deadline = System.currentTimeMillis() + 60_000;
        while (!Controller.getInstance().isInitialized() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.viewContainer);
        assertTrue(String.valueOf(first), first instanceof ConfigureFragment || first instanceof ConnectingFragment);
    }
}
