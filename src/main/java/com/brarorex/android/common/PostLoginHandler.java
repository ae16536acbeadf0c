/*
 * Chooses the screen shown after login. When print release or integrated scanning is enabled, it
 * shows the main menu; otherwise it goes straight to the native device functions. Both paths carry
 * the logout exit-action argument.
 */
package com.brarorex.android.common;

import android.os.Bundle;

import com.brarorex.android.device.NativeFunctionsHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostLoginHandler
{
// ------------------------------ FIELDS ------------------------------

    private static final Logger logger = LoggerFactory.getLogger(PostLoginHandler.class);

    private PostLoginHandler()
    {
    }

// -------------------------- STATIC METHODS --------------------------

    public static void handle(AsyncTaskInvoker asyncTaskInvoker)
    {
        // Built before the branch so both the main menu and the native handler receive the LOGOUT
        // exit action, which ScreenExitAction.getScreenExitAction reads back.
        Bundle argumentsBundle = ScreenExitAction.createLogoutScreenExitArgument();
        MainActivity mainActivity = asyncTaskInvoker.getMainActivity();
        // Without a MainActivity no screen can be shown, so the call only logs and returns.
        if (mainActivity == null)
        {
            logger.warn("No main activity to handle");
            return;
        }

        if (isMainMenuRequired())
        {
            MainMenuFragment mainMenuFragment = new MainMenuFragment();
            mainMenuFragment.setArguments(argumentsBundle);
            mainActivity.showFragment(mainMenuFragment);
        }
        else
        {
            new NativeFunctionsHandler(mainActivity).handle(asyncTaskInvoker, argumentsBundle);
        }
    }

    /**
     * The main menu is only needed when print release or integrated scanning is enabled.
     *
     * @return true = display the main menu
     */
    public static boolean isMainMenuRequired()
    {
        return EnabledFunctions.hasPrintRelease() || EnabledFunctions.hasIntegratedScanning();
    }
}
