/*
 * Checks the app's first start under DeviceApplication. The application itself asks for
 * MainActivity, and the test captures that intent. It then waits for the Controller to finish
 * initializing and builds the activity from the captured intent. Finally it asserts that the first
 * fragment in the view container is either the configure screen or the connecting screen.
 */
package com.brarorex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brarorex.android.PanelTest;
import com.brarorex.android.R;
import com.brarorex.android.init.ConfigureFragment;
import com.brarorex.android.init.ConnectingFragment;
import com.brarorex.device.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PanelTest.DeviceApplication.class)
public class MainActivityStartTest extends PanelTest {

    @Test
    public void firstStartShowsTheServerConnectionScreen() {
        framesFollowTheClock();
        // Takes the activity start that the application requested, so MainActivity is built from
        // that same intent rather than a fresh one.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The Controller must be initialized before the activity is built from the intent.
        waitUntil(() -> Controller.getInstance().isInitialized());

        activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        idle();

        Fragment first = activity.getSupportFragmentManager().findFragmentById(R.id.viewContainer);
        // Either fragment passes. The assertion message is the fragment that was found, or "null"
        // when the container is empty.
        assertTrue(String.valueOf(first), first instanceof ConfigureFragment || first instanceof ConnectingFragment);
    }
}
