/*
 * Static helpers that swap a BaseFragment into a container and close one, using the fragment's
 * identifier as both its tag and back-stack entry name.
 */
package com.brarorex.android.common;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brarorex.android.R;

public class FragmentUtils {

    private FragmentUtils() {
        // do not instantiate
    }

    public static void performFragmentTransaction(
            int containerViewId,
            BaseFragment fragment,
            FragmentManager fragmentManager,
            boolean addToBackStack) {

        // A null fragment is ignored and the container is left unchanged.
        if (fragment == null) {
            return;
        }
        String tag = fragment.getIdentifier();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (addToBackStack) {
            if (fragment.isAnimationRequired()) {
                // Custom animations apply only to back-stack transactions; the third and fourth
                // play when the entry is popped.
                fragmentTransaction.setCustomAnimations(
                        R.anim.enter_from_end,
                        R.anim.exit_to_start,
                        R.anim.enter_from_start,
                        R.anim.exit_to_end);
            }
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.replace(containerViewId, fragment, tag);
        fragmentTransaction.commit();
    }

    public static boolean close(BaseFragment fragment) {
        FragmentManager fragmentManager = fragment.getFragmentManager();
        if (fragmentManager == null) {
            return false;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Pops the top back-stack entry, then removes the fragment in a separate transaction;
        // false is returned only when the fragment has no manager.
        fragmentManager.popBackStack();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        fragmentTransaction.commit();
        return true;
    }

}
