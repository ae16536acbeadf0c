/*
 * Runs Controller initialization with the given event handler, platform factory and mode on a
 * background thread. It returns null and overrides no completion callback, so success or failure
 * is visible only through the Controller's own state, which SplashActivity polls.
 */
package com.brarorex.android.init;

import android.os.AsyncTask;

import com.brarorex.device.AppMode;
import com.brarorex.device.PlatformFactory;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.controller.EventHandler;

public class InitializeAppTask extends AsyncTask<Void,Void,Void> {

    private final EventHandler eventHandler;
    private final PlatformFactory platformFactory;
    private final AppMode appMode;

    public InitializeAppTask(EventHandler eventHandler, PlatformFactory platformFactory, AppMode appMode) {
        this.eventHandler = eventHandler;
        this.platformFactory = platformFactory;
        this.appMode = appMode;
    }

    @Override
    protected Void doInBackground(Void ... voids) {
        Controller.getInstance().initialize(eventHandler, platformFactory, appMode);
        return null;
    }
}
