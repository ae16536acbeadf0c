/*
 * Exit actions passed between screens inside a Bundle under one fixed key.
 */
package com.brarorex.android.common;

import android.os.Bundle;

public enum ScreenExitAction
{
    EXIT_APPLICATION,
    LOGOUT;

    private static final String SCREEN_EXIT_ACTION_ARGUMENT = "ScreenExitAction";

    public static Bundle createLogoutScreenExitArgument()
    {
        Bundle result = new Bundle();
        // Only LOGOUT is ever written by this class; no helper here stores EXIT_APPLICATION.
        result.putSerializable(SCREEN_EXIT_ACTION_ARGUMENT, LOGOUT);
        return result;
    }

    public static ScreenExitAction getScreenExitAction(Bundle argumentsBundle)
    {
        // A null bundle or a missing key returns null, so callers must handle the case where no
        // exit action was given.
        if (argumentsBundle != null && argumentsBundle.containsKey(SCREEN_EXIT_ACTION_ARGUMENT))
        {
            return (ScreenExitAction) argumentsBundle.getSerializable(SCREEN_EXIT_ACTION_ARGUMENT);
        }

        return null;
    }
}
