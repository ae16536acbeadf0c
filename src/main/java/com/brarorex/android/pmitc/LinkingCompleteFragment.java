/*
 * Confirms a completed link by naming the device and the organisation. It then moves on to
 * ConnectingFragment when the user taps done or after ten seconds, whichever comes first. Both
 * paths go through onLinkAcknowledged, which clears the pending timeout so the switch happens only
 * once.
 */
package com.brarorex.android.pmitc;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarorex.android.R;
import com.brarorex.android.common.TopLevelFragment;
import com.brarorex.android.init.ConnectingFragment;
import com.brarorex.android.view.OnViewSingleClickListener;
import com.brarorex.device.pmitc.DeviceName;
import com.brarorex.device.pmitc.PmitcAuth;

import org.apache.commons.lang3.StringUtils;

public class LinkingCompleteFragment extends TopLevelFragment {

    private final PmitcAuth pmitcAuth = PmitcAuth.getInstance();

    private Handler autoDismissHandler;

    private static final int TIMEOUT_MS = 10 * 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_linking_complete, container, false);

        TextView linkingCompleteTitle = v.findViewById(R.id.linkingCompleteTitle);
        // A blank or null organisation name falls back to a generic title string.
        String orgName = StringUtils.isNotBlank(pmitcAuth.getOrgName()) ? pmitcAuth.getOrgName() : getString(R.string.linkingCompleteTitleNoOrganizationName);
        linkingCompleteTitle.setText(getString(R.string.linkingCompleteTitle, DeviceName.get(), orgName));

        View doneButton = v.findViewById(R.id.linkingCompleteButton);
        doneButton.setOnClickListener(new OnViewSingleClickListener() {
            @Override
            public void onViewSingleClick(View v) {
                onLinkAcknowledged();
            }
        });

        return v;
    }

    private void onLinkAcknowledged() {
        // Removing every pending message stops the timeout from opening a second
        // ConnectingFragment after a tap.
        autoDismissHandler.removeCallbacksAndMessages(null);
        showFragment(new ConnectingFragment());
    }

    @Override
    public void onViewCreated (View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        LinkingCompleteFragment linkingCompleteFragment = this;
        // Created here rather than in onCreateView; the done button can only be tapped once the
        // view exists, so the handler is set by then.
        autoDismissHandler = new Handler();
        autoDismissHandler.postDelayed(() -> linkingCompleteFragment.onLinkAcknowledged(), TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the timeout so it cannot switch fragments after this one is destroyed.
        autoDismissHandler.removeCallbacksAndMessages(null);
    }
}
