/*
 * Process-wide singleton that collects tracking events into running job totals and reports them to
 * a registered listener. process routes each event by type to the copy, scan or fax updater, and
 * print events count as copies. beginDeviceMonitoring must run first, because it creates the
 * updaters; until then events are only logged as errors. While a transaction is open, events
 * accumulate separately; commitTransaction merges and saves them, and cancelTransaction drops
 * them.
 */
package com.brarorex.ricoh.ssdk.tracking;

import com.brarorex.device.Platform;
import com.brarorex.device.controller.ClientGlobal;
import com.brarorex.device.tracking.JobDetails;
import com.brarorex.device.tracking.JobType;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTracker {
    private static final Logger logger = LoggerFactory.getLogger(EventTracker.class);
    /**
     * How long after the last tracked event a job is still treated as in progress.
     */
    private static final long JOB_IN_PROGRESS_TIMEOUT_MS = 5000L;

    private final ServiceStatusChecker serviceStatusChecker = new ServiceStatusChecker();
    /**
     * Atomic because beginTransaction sets it without taking the lock.
     */
    private final AtomicBoolean transactionInProgress = new AtomicBoolean(false);
    private final JobDetails jobDetails = new JobDetails();
    private final JobDetails transactionDetails = new JobDetails();

    private Platform.JobListener jobListener;
    private CopyJobDetailsUpdater copyJobDetailsUpdater;
    private ScanJobDetailsUpdater scanJobDetailsUpdater;
    private FaxJobDetailsUpdater faxJobDetailsUpdater;

    private static EventTracker instance;
    private long lastUsageTime = 0;

    private EventTracker() {
    }

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }

        return instance;
    }

    void process(final TrackingEvent event) {
        try {
            if (event.isPrintEvent()) {
                // treat print events like copy events
                logger.debug("Treating print event like a copy event");
                updateJobDetails(copyJobDetailsUpdater, event);
            } else if (event.isCopyEvent()) {
                updateJobDetails(copyJobDetailsUpdater, event);
            } else if (event.isScanEvent()) {
                updateJobDetails(scanJobDetailsUpdater, event);
            } else if (event.isFaxEvent()) {
                updateJobDetails(faxJobDetailsUpdater, event);
            } else {
                logger.error("Unsupported event {}", event);
            }
        } catch (Exception e) {
            // Any exception from an updater or the listener is logged here and does not reach the
            // caller.
            logger.error("Error processing event", e);
        }
    }

    private synchronized void updateJobDetails(final JobDetailsUpdater updater, final TrackingEvent event) {
        if (updater != null) {
            if (transactionInProgress.get()) {
                updater.update(event, jobDetails, transactionDetails);
            } else {
                updater.update(event, jobDetails);
            }
        } else {
            logger.error("Unable to update job details as updater is null");
        }

        updateLastUsageTime();
    }

    private synchronized void updateLastUsageTime() {
        lastUsageTime = System.currentTimeMillis();
    }

    public synchronized void setJobListener(final Platform.JobListener listener) {
        jobListener = listener;
    }

    synchronized Platform.JobListener getJobListener() {
        return jobListener;
    }

    public synchronized void beginDeviceMonitoring() {
        logger.debug("Begin device monitoring");
        jobDetails.clear();
        transactionDetails.clear();
        transactionInProgress.set(false);

        // Fresh updaters drop any side 1 copies from the previous session that are still waiting
        // for a match.
        copyJobDetailsUpdater = new CopyJobDetailsUpdater();
        scanJobDetailsUpdater = new ScanJobDetailsUpdater();
        faxJobDetailsUpdater = new FaxJobDetailsUpdater();
    }

    public JobDetails endDeviceMonitoring() {
        final JobDetails jobDetailsCopy;

        synchronized (this) {
            logger.debug("End device monitoring: {}", jobDetails);
            // Copied under the lock so the caller keeps the totals after they are cleared below;
            // the transaction flag and the updaters are left as they are.
            jobDetailsCopy = new JobDetails(jobDetails);
            jobDetails.clear();
            transactionDetails.clear();
        }

        return jobDetailsCopy;
    }

    public boolean isJobInProgress() {
        long now;
        long usageTime;

        synchronized (this) {
            // work around if the clock changed, causing now to be less than lastUsageTime.
            now = System.currentTimeMillis();

            if (lastUsageTime > now) {
                // Example: with lastUsageTime 10000 and now 8000 it becomes 3000, and 3000 plus
                // 5000 is not greater than 8000, so timing alone reports no job.
                lastUsageTime = now - JOB_IN_PROGRESS_TIMEOUT_MS;
            }
            usageTime = lastUsageTime;
        }

        boolean isJobInProgress = usageTime + JOB_IN_PROGRESS_TIMEOUT_MS > now;

        if (!isJobInProgress) {
            ClientGlobal clientGlobal = ClientGlobal.getInstance();

            // The service checks run only when timing says there is no job, and each one only for
            // a function the client is permitted to use.
            if (clientGlobal.isCopyingPermitted() &&
                    (serviceStatusChecker.isCopierRunning() || serviceStatusChecker.isUsbPrinterRunning())) {
                isJobInProgress = true;
            }

            if (!isJobInProgress && clientGlobal.isScanningPermitted() &&
                    serviceStatusChecker.isScannerRunning()) {
                isJobInProgress = true;
            }

            if (!isJobInProgress && clientGlobal.isFaxingPermitted() &&
                    serviceStatusChecker.isFaxRunning()) {
                isJobInProgress = true;
            }
        }

        logger.debug("Job in progress: {} Last usage: {}", isJobInProgress, new Date(usageTime));
        return isJobInProgress;
    }

    public void beginTransaction() {
        logger.debug("Begin transaction");
        transactionInProgress.set(true);
    }

    public synchronized void commitTransaction() {
        logger.debug("Commit transaction: {}", transactionDetails);
        transactionInProgress.set(false);
        // Transaction events reach the saved totals only here; during the transaction the updater
        // does not persist them.
        jobDetails.appendDetails(transactionDetails);
        JobPersister.write(jobDetails);
        transactionDetails.clear();
    }

    public synchronized void cancelTransaction(final JobType jobType) {
        logger.debug("Cancel transaction: {}", transactionDetails);
        transactionInProgress.set(false);
        transactionDetails.clear();

        // notify the listener of the job details without the cancelled transaction
        if (jobListener != null) {
            // Nothing is persisted here, so the saved file still holds the totals from before the
            // transaction.
            jobListener.update(jobType, jobDetails);
        }
    }
}
