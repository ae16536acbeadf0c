package com.brarorex.android.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Top-level screen that shows child screens in its own container. Back first returns to the
 * previous child, and only at the first child acts as a top-level screen.
 */
public class TopLevelContainerFragment extends TopLevelFragment
{
    /**
     * Returns the first visible child, or null.
     */
    public Fragment getActiveFragment()
    {
        for (Fragment fragment : getChildFragmentManager().getFragments())
        {
            if (fragment != null && fragment.isVisible())
            {
                return fragment;
            }
        }
        return null;
    }

    @Override
    protected boolean onBackPressed()
    {
        final FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0)
        {
            childFragmentManager.popBackStack();
            return true;
        }
        return super.onBackPressed();
    }
}
