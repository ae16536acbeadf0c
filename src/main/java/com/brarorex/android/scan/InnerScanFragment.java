/*
 * Base for the scan screens nested inside a ScanFragment. It takes the parent in onCreate, uses
 * the parent's title as the activity title whenever it resumes, and can ignore back presses while
 * a flag is set.
 */
package com.brarorex.android.scan;

import android.os.Bundle;

import com.brarorex.android.common.BaseFragment;
import com.brarorex.android.common.MainActivity;

/*
    Base fragment class for all individual scan fragments (e.g. ScanActionsFragment)
 */
public class InnerScanFragment extends BaseFragment {

    protected ScanFragment parent;
    protected boolean ignoreBackPressEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires that this fragment is a child of a ScanFragment; any other parent
        // raises ClassCastException here.
        parent = (ScanFragment) getParentFragment();
    }

    //add all scan fragments to backstack by default
    protected boolean shouldAddToBackStack() {
        return true;
    }

    @Override public void onResume() {
        super.onResume();

        // getTitle reads the parent set in onCreate, so it relies on onCreate having run first.
        String title = getTitle();
        MainActivity mainActivity = getMainActivity();
        if(mainActivity == null) {
            logger.warn("No main activity to set title {}", title);
        }
        else {
            mainActivity.setTitle(title);
        }
    }

    @Override
    protected String getTitle() {
        return parent.getTitle();
    }

    @Override
    protected boolean onBackPressed() {
        if(ignoreBackPressEvent) {
            logger.debug("Ignoring back press event");
        }
        // The flag itself is the return value, so a back press is reported as handled only while
        // the flag is set.
        return ignoreBackPressEvent;
    }

    /**
     * This is package-private, so only classes in the scan package can switch back press handling.
     */
    void setIgnoreBackPressEvent(boolean ignoreBackPressEvent) {
        logger.debug("Setting ignore back press event to {}", ignoreBackPressEvent);
        this.ignoreBackPressEvent = ignoreBackPressEvent;
    }
}
