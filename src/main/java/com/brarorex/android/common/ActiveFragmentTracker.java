/*
 * Records the most recently started fragment from lifecycle callbacks and returns it through a
 * synchronized getter.
 */
package com.brarorex.android.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

class ActiveFragmentTracker extends FragmentManager.FragmentLifecycleCallbacks {
    private Fragment activeFragment;

    @Override
    public synchronized void onFragmentStarted(FragmentManager fm, Fragment f) {
        super.onFragmentStarted(fm, f);
        activeFragment = f;
    }

    @Override
    public synchronized void onFragmentStopped(FragmentManager fm, Fragment f) {
        super.onFragmentStopped(fm, f);
        // Clears the record when any fragment stops, even if a different fragment started after
        // the one now stopping.
        activeFragment = null;
    }

    public synchronized Fragment getFragment() {
        return activeFragment;
    }
}
