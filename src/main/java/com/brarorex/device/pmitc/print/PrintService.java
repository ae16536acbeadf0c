/*
 * Sends print-job release requests and user-dialog answers to organisation-scoped endpoints. Each
 * request carries the current application locale as a string, for example "en_US", and both calls
 * read the response as a ReleaseResponse. The org id comes from the PmitcAuth singleton at each
 * call, so it must already be set, as LinkingService.obtainTokenForRegistration does.
 */
package com.brarorex.device.pmitc.print;

import com.brarorex.device.init.ApplicationLocale;
import com.brarorex.device.pmitc.PmitcAuth;
import com.brarorex.device.pmitc.PmitcConnectionClient;
import com.brarorex.device.pmitc.PmitcRequestHelper;
import com.brarorex.device.pmitc.print.release.DialogAction;
import com.brarorex.device.pmitc.print.release.DialogActionRequest;
import com.brarorex.device.pmitc.print.release.ReleaseJob;
import com.brarorex.device.pmitc.print.release.ReleaseRequest;
import com.brarorex.device.pmitc.print.release.ReleaseResponse;

import java.util.ArrayList;
import java.util.List;

public class PrintService {

    private static final String RELEASE_PATH = "secure/print-job-release/org/%s/release-request/v1";
    private static final String SUBMIT_DIALOG_ACTION_PATH = "secure/print-job-release/org/%s/user-dialog-response/v1";

    private final PmitcConnectionClient connectionClient;
    private final PmitcAuth pmitcAuth;

    public PrintService(PmitcConnectionClient connectionClient) {
        this.connectionClient = connectionClient;
        this.pmitcAuth = PmitcAuth.getInstance();
    }

    /**
     * Each job id is wrapped in its own ReleaseJob in list order; an empty list sends an empty job
     * list.
     */
    public ReleaseResponse release(List<String> jobIds) {
        List<ReleaseJob> releaseJobs = new ArrayList<>();
        for (String jobId : jobIds) {
            releaseJobs.add(new ReleaseJob(jobId));
        }
        ReleaseRequest request = new ReleaseRequest(
                releaseJobs,
                ApplicationLocale.getInstance().getLocale().toString()
        );
        String path = formatPath(RELEASE_PATH);
        return PmitcRequestHelper.jsonPostRequest(path, request, ReleaseResponse.class, connectionClient);
    }

    public ReleaseResponse submitDialogAction(String userDialogId, List<DialogAction> dialogActions) {
        DialogActionRequest dialogActionRequest = new DialogActionRequest(
                userDialogId,
                dialogActions,
                ApplicationLocale.getInstance().getLocale().toString()
        );

        String path = formatPath(SUBMIT_DIALOG_ACTION_PATH);
        return PmitcRequestHelper.jsonPostRequest(path, dialogActionRequest, ReleaseResponse.class, connectionClient);
    }

    /**
     * Replaces %s with the org id, e.g. "42" gives
     * "secure/print-job-release/org/42/release-request/v1", which PmitcRequestHelper then prefixes
     * with "/printer-app/". A null org id is formatted as "null".
     */
    private String formatPath(String baseUrl) {
        return String.format(baseUrl, pmitcAuth.getOrgId());
    }
}
