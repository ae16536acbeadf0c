/*
 * Base for full screens shown in the main activity. On resume it pushes the title, toolbar, user
 * name and the visibility of the config, logout, version and language controls into the activity,
 * using overridable flags that default to hidden except for the toolbar. A back press is resolved
 * through getScreenExitAction: screens that skip the back stack exit the application, others take
 * the action from their arguments, and a null action falls back to the base class handling.
 * Navigation helpers pass work to the activity or fragment manager and log instead of failing when
 * either is absent.
 */
package com.brarorex.android.common;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brarorex.android.R;
import com.brarorex.device.AppMode;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.controller.Controller;

public class TopLevelFragment extends BaseFragment
{
    protected boolean shouldShowLogOut()
    {
        // In PMITC mode the logout button is shown whenever a user is logged in.
        // Otherwise it is hidden while the device itself is displaying a logout option.
        return Controller.getInstance().getAppMode() == AppMode.PMITC ?
                ClientGlobal.getInstance().isUserLoggedIn() :
                ClientGlobal.getInstance().isUserLoggedIn() && !Controller.getInstance().isDeviceDisplayingLogout();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final MainActivity activity = getMainActivity();
        // getMainActivity can return null, and then every toolbar and control update is skipped.
        if (activity == null)
        {
            logger.warn("No main activity to resume");
            return;
        }

        activity.setTitle(getTitle());
        activity.updateToolbar(isToolbarVisible());
        activity.setUsername(ClientGlobal.getInstance().getDisplayableUserName());
        activity.setConfigButtonVisibility(shouldShowConfigButton());
        activity.setLogoutVisibility(shouldShowLogOut());
        activity.setAppVersionVisibility(shouldShowAppVersion());
        activity.setLanguageSelectionVisibility(shouldShowLanguageSelection());
    }

    @Override
    protected boolean onBackPressed()
    {
        final ScreenExitAction exitAction = getScreenExitAction();
        if (exitAction != null)
        {
            switch (exitAction)
            {
                case LOGOUT:
                    logger.debug("Back pressed - logging out");
                    // The press is reported as handled, so the base class does not also navigate
                    // back.
                    logout();
                    return true;

                case EXIT_APPLICATION:
                    logger.debug("Back pressed - exiting application");
                    final Activity activity = getActivity();
                    if (activity == null)
                    {
                        final String message = "Cannot exit application - fragment is not associated to an activity";
                        logger.error(message);
                        // Returning false reports the press as not handled.
                        return false;
                    }
                    activity.finish();
                    return true;

                default:
                    final String message = String.format("Unsupported screen exit action: %s", exitAction);
                    logger.error(message);
                    // An unknown action restarts with an error title, and the press still counts
                    // as handled.
                    restartDueToError(getString(R.string.errorNavigatingBackTitle), message);
                    return true;
            }
        }

        // With no exit action, the base fragment's own back handling applies.
        return super.onBackPressed();
    }

    /**
     * Screens that skip the back stack always exit the application. Others read the action from
     * their arguments, and onBackPressed treats a null result as no special action.
     */
    protected ScreenExitAction getScreenExitAction()
    {
        // Universal navigation to this screen
        if (shouldSkipBackStack())
        {
            return ScreenExitAction.EXIT_APPLICATION;
        }

        // Explicit navigation to this screen from another
        return ScreenExitAction.getScreenExitAction(getArguments());
    }

    protected boolean shouldShowAppVersion()
    {
        return false;
    }

    protected boolean shouldShowLanguageSelection()
    {
        return false;
    }

    protected boolean shouldShowConfigButton()
    {
        return false;
    }

    protected void logout()
    {
        final MainActivity activity = getMainActivity();
        if (activity == null)
        {
            logger.warn("No main activity to perform logout");
            return;
        }

        activity.logout();
    }

    protected void popBackStackToThisFragment()
    {
        popBackStackToFragment(getIdentifier());
    }

    protected void popBackStack()
    {
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)
        {
            logger.error("Cannot pop back stack without a fragment manager");
            return;
        }

        fragmentManager.popBackStack();
    }

    private void popBackStackToFragment(final String identifier)
    {
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            // Without the inclusive flag, entries above the one named by identifier are popped and
            // that entry stays on top.
            fragmentManager.popBackStack(identifier, 0);
        }
        else
        {
            logger.error("Fragment manager does not exist for fragment {}. Cannot pop back stack.", identifier);
        }
    }

    public void showFragment(final TopLevelFragment fragment)
    {
        final MainActivity activity = getMainActivity();
        if (activity == null)
        {
            logger.warn("No main activity to show fragment {}", fragment);
            return;
        }

        activity.showFragment(fragment);
    }

    protected boolean isActiveFragment()
    {
        final MainActivity activity = getMainActivity();
        if (activity == null)
        {
            logger.debug("No active fragment - activity is null");
            return false;
        }

        final Fragment activeFragment = activity.getActiveFragment();
        if (activeFragment == null)
        {
            logger.debug("No active fragment");
            return false;
        }

        // isAssignableFrom is also true when the active fragment is a subclass of this class, so a
        // subclass instance on screen matches a base-class check.
        return getClass().isAssignableFrom(activeFragment.getClass());
    }

    protected boolean isToolbarVisible()
    {
        return true;
    }

    /**
     * Returning true sends back presses to EXIT_APPLICATION through getScreenExitAction;
     * subclasses return false to use the exit action from their arguments.
     */
    protected boolean shouldSkipBackStack()
    {
        return true;
    }
}
