/*
 * Queries device services to decide whether copy, scan, fax or USB print work is in progress. The
 * copier and fax checks fetch each service's status and status reasons and pass them to one shared
 * rule. The scanner check defers to ScannerStatus, and the USB print check collects the user names
 * of active jobs from the printer job list. Each check reports false when its query throws, except
 * for a short grace period when the job list returns HTTP 401. The checks are synchronized, which
 * also guards the 401 counter that calls to the USB printer check share.
 */
package com.brarorex.ricoh.ssdk.tracking;

import com.brarorex.ricoh.ssdk.auth.permissions.NetworkJobUserMatcher;
import com.brarorex.ricoh.ssdk.scan.ScannerStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;
import jp.co.velralio.ssdk.wrapper.rws.service.copy.Copy;
import jp.co.velralio.ssdk.wrapper.rws.service.copy.GetCopyStatusResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.fax.Fax;
import jp.co.velralio.ssdk.wrapper.rws.service.fax.GetFaxStatusResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.GetJobListResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.JobInfo;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.Printer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServiceStatusChecker {

    private static final Logger logger = LoggerFactory.getLogger(ServiceStatusChecker.class);

    /**
     * Counts consecutive 401 responses from the job list; it is reset to 0 on a 200 and on every
     * path that returns false.
     */
    private int numUnauthorizedAttempts = 0;

    @SuppressWarnings("SimplifiableIfStatement")
    synchronized boolean isCopierRunning() {
        Copy copier = new Copy();
        Request request = new Request();

        try {
            Response<GetCopyStatusResponseBody> copyStatusResponse =
                    copier.getCopyStatus(request);
            // A null body here, or any other failure, lands in the catch below and reads as not
            // running.
            GetCopyStatusResponseBody copyStatus = copyStatusResponse.getBody();
            String status = copyStatus.getCopyStatus();
            List<String> statusReasons = getCopierStatusReasons(copyStatus);

            logger.debug("Copier - status={}, statusReasons={}", status, statusReasons);

            return isRunning(status, statusReasons);

        } catch (Exception e) {
            logger.error("Failed to get copier status", e);
            return false;
        }
    }

    private List<String> getCopierStatusReasons(GetCopyStatusResponseBody copyStatus) {
        List<String> statusReasons = new ArrayList<>();
        // A missing reasons array yields an empty list, so isRunning never receives null.
        GetCopyStatusResponseBody.CopyStatusReasonsArray status = copyStatus.getCopyStatusReason();
        if (status != null) {
            for (GetCopyStatusResponseBody.CopyStatusReasons statusReason : status) {
                statusReasons.add(statusReason.getCopyStatusReason());
            }
        }
        return statusReasons;
    }

    synchronized boolean isScannerRunning() {
        try {
            boolean scannerRunning = ScannerStatus.isJobInProgress();
            logger.debug("Scanner running={}", scannerRunning);
            return scannerRunning;

        } catch (Exception e) {
            logger.error("Failed to get scanner status", e);
            return false;
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    synchronized boolean isFaxRunning() {
        Fax fax = new Fax();
        Request request = new Request();

        try {
            Response<GetFaxStatusResponseBody> faxStatusResponse =
                    fax.getFaxStatus(request);
            GetFaxStatusResponseBody faxStatus = faxStatusResponse.getBody();

            String status = faxStatus.getFaxStatus();
            List<String> statusReasons = getFaxStatusReasons(faxStatus);

            logger.debug("Fax - status={}, statusReasons={}", status, statusReasons);
            return isRunning(status, statusReasons);

        } catch (Exception e) {
            logger.error("Failed to get fax status", e);
            return false;
        }
    }

    private List<String> getFaxStatusReasons(GetFaxStatusResponseBody faxStatus) {
        List<String> statusReasons = new ArrayList<>();
        GetFaxStatusResponseBody.FaxStatusReasonsArray status = faxStatus.getFaxStatusReasons();
        if (status != null) {
            for (GetFaxStatusResponseBody.FaxStatusReasons statusReason : status) {
                statusReasons.add(statusReason.getFaxStatusReason());
            }
        }
        return statusReasons;
    }

    /**
     * "maintenance" counts as running only when "paused" is among the reasons; otherwise only
     * "processing" or "stopped" do, so "idle" with reason "paused" gives false.
     */
    private static boolean isRunning(String status, List<String> statusReasons) {
        //noinspection SimplifiableIfStatement
        if ("maintenance".equals(status) && statusReasons.contains("paused")) {
            return true;
        }
        return "processing".equals(status) || "stopped".equals(status);
    }

    synchronized boolean isUsbPrinterRunning() {
        Printer printer = new Printer();
        Request request = new Request();

        try {
            Response<GetJobListResponseBody> response =
                    printer.getJobList(request);

            // Only a 200 is treated as a usable job list; any other code is logged and falls
            // through to return false.
            if (response.getStatusCode() == 200) {
                numUnauthorizedAttempts = 0;
                Set<String> jobUsers = getJobUsers(response.getBody());
                boolean usbRunning = isUsbPrinterRunning(jobUsers);

                logger.debug("Printer - running={}, users={}", usbRunning, jobUsers);
                return usbRunning;
            }

            logger.error("Failed to get printer job list: code={}", response.getStatusCode());

        } catch (InvalidResponseException e) {
            if (e.getStatusCode() == 401) {
                // If we get 401 we can't be 100% sure that the job is still running,
                // but assume it is until the third consecutive attempt
                if (++numUnauthorizedAttempts < 3) {
                    logger.debug("401 Unauthorized - assuming USB printer is running for now");
                    return true;
                }
                // Reached on the third consecutive 401; the counter is reset below, so the next
                // 401 starts a new grace period of two.
                logger.error("Failed to get print job list: 401 Unauthorized");
            } else {
                logger.error("Invalid response when retrieving printer job list: {}", e);
            }

        } catch (Exception e) {
            logger.error("Failed to get printer job list", e);
        }
        // Every failure path resets the 401 streak, so a non-401 error between two 401s restarts
        // the count.
        numUnauthorizedAttempts = 0;
        return false;
    }

    private Set<String> getJobUsers(GetJobListResponseBody jobList) {
        Set<String> jobUsers = new HashSet<>();
        for (JobInfo job : jobList) {
            String status = job.getJobStatus();
            // Only pending, processing and processing_stopped jobs count, and a user with several
            // such jobs appears once because the set holds distinct names.
            if ("pending".equals(status) || "processing".equals(status) || "processing_stopped".equals(status)) {
                jobUsers.add(job.getUserName());
            }
        }
        return jobUsers;
    }

    /**
     * Two or more distinct active users always mean running. A single user means running only when
     * it is not the network print job user, and no users means idle. For example, {networkUser}
     * gives false and {localUser} gives true.
     */
    static boolean isUsbPrinterRunning(Set<String> jobUsers) {
        //noinspection SimplifiableIfStatement
        if (jobUsers.size() > 1) {
            return true;
        }
        return jobUsers.size() == 1 &&  !NetworkJobUserMatcher.isNetworkPrintJobUser(jobUsers.iterator().next());
    }
}
