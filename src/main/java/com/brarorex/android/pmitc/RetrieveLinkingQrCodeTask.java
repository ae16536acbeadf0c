/*
 * Fetches the linking QR code off the UI thread, at a pixel size taken from the linkingQrCodeSize
 * dimension. It then reports to the LinkingFragment: onQrCodeRetrieved with the code, or
 * onRetrievingQrCodeError when the result is null, whether from a thrown exception or a null code.
 */
package com.brarorex.android.pmitc;

import android.content.Context;

import com.brarorex.android.R;
import com.brarorex.android.common.BaseAsyncTask;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.pmitc.linking.LinkingService;
import com.brarorex.device.pmitc.linking.QrCode;

/**
 * Background task used to retrieve the linking code image
 */
public class RetrieveLinkingQrCodeTask extends BaseAsyncTask<Void, Void, QrCode> {
    private final LinkingFragment linkingFragment;

    RetrieveLinkingQrCodeTask(LinkingFragment linkingFragment) {
        super(linkingFragment);

        this.linkingFragment = linkingFragment;
    }

    @Override
    protected QrCode doInBackground(Void... voids) {
        final LinkingService linkingService = Controller.getInstance().getLinkingService();

        try {
            final Context context = getApplicationContext();
            if (context == null) {
                logger.debug("Task does not have an application context. Aborting");
                // cancel(false) marks the task cancelled without interrupting it. Under AsyncTask
                // rules the null result then goes to onCancelled instead of onPostExecute, so
                // neither fragment callback runs.
                cancel(false);
                return null;
            }

            // The dimension is converted to whole pixels for the current screen density.
            return linkingService.getQrCode(context.getResources().getDimensionPixelSize(R.dimen.linkingQrCodeSize));
        } catch (Exception e) {
            logger.error("Unable to retrieve linking code", e);
        }

        // Reached only after an exception, and it leads to the error callback.
        return null;
    }

    @Override
    protected void onPostExecute(QrCode qrCode) {
        super.onPostExecute(qrCode);
        if (qrCode == null) {
            linkingFragment.onRetrievingQrCodeError();
        } else {
            linkingFragment.onQrCodeRetrieved(qrCode);
        }
    }
}
