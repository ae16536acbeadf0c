/*
 * Links the device with a code the user typed. It shows the fragment's spinner, claims the code
 * with the linking service, then runs the initial registration in the background. The fragment
 * gets onLinked only when both steps succeed; a refused code, a refused registration or any
 * exception all lead to onInvalidLinkingCode.
 */
package com.brarorex.android.pmitc;

import com.brarorex.android.common.BaseAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.linking.LinkingService;

public class LinkTask extends BaseAsyncTask<Void, Void, Boolean> {

    private final LinkingFragment linkingFragment;
    private final String linkingCode;

    LinkTask(LinkingFragment linkingFragment, String linkingCode) {
        super(linkingFragment);
        this.linkingFragment = linkingFragment;
        this.linkingCode = linkingCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        linkingFragment.showProgressSpinnerScreen();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        logger.debug("Task started");

        LinkingService linkingService = Controller.getInstance().getLinkingService();
        try {
            // Send the linking code to the server and get a success/failure response
            if (!linkingService.claimLinkingCode(linkingCode)) {
                return false;
            }

            return Controller.getInstance().getRegistrationService().initialRegistration();
        } catch (Exception e) {
            logger.error("Error linking app", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean isOkay) {
        super.onPostExecute(isOkay);

        linkingFragment.hideProgressSpinnerScreen();

        if (isOkay) {
            linkingFragment.onLinked();
        } else {
            linkingFragment.onInvalidLinkingCode();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask calls this instead of onPostExecute after a cancel, so the spinner must be
        // hidden here too.
        linkingFragment.hideProgressSpinnerScreen();
    }
}
