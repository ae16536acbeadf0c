package com.brarorex.ricoh.ssdk.scan;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brarorex.device.Platform;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.Scanner;

/**
 * The alert for a scanner error is not shown while the app is in the background, so it is shown
 * again when an activity of the app resumes.
 */
class ScannerActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Platform platform = Controller.getInstance().getPlatform();
        Scanner scanner = platform != null ? platform.getScanner() : null;
        if (scanner instanceof ScannerImpl) {
            ((ScannerImpl) scanner).getErrorHandler().displayErrorIfRequired();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
