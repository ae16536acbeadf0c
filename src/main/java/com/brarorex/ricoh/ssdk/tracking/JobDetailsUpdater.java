/*
 * Shared flow that turns one tracking event into job totals and listener updates. Each update
 * first checks that the subclass's function is enabled, then logs the event and lets the subclass
 * apply it. Outside a transaction the job totals are updated and saved. Inside one, only the
 * transaction totals change, and the listener sees the job and transaction combined. A false
 * answer from the listener stops the job through TrackingController.
 */
package com.brarorex.ricoh.ssdk.tracking;

import com.brarorex.device.Platform;
import com.brarorex.device.tracking.JobDetails;
import com.brarorex.device.tracking.JobType;
import com.brarorex.device.tracking.TrackingController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class JobDetailsUpdater {
    final Logger logger = LoggerFactory.getLogger(getClass());

    void update(final TrackingEvent event, final JobDetails jobDetails) {
        if (!processEvent(event, jobDetails)) {
            return;
        }

        // Saved after every event outside a transaction, so the file follows the running totals.
        JobPersister.write(jobDetails);
        logger.debug("Job so far: {}", jobDetails);

        updateCountsAndStopIfNecessary(event, jobDetails);
    }

    void update(final TrackingEvent event, final JobDetails jobDetails, final JobDetails transactionDetails) {
        if (!processEvent(event, transactionDetails)) {
            return;
        }

        logger.debug("Job so far: {}, transaction so far: {}", jobDetails, transactionDetails);
        // A combined copy, so the listener sees the full count and the job totals are left
        // unchanged.
        final JobDetails jobTotal = new JobDetails(jobDetails);
        jobTotal.appendDetails(transactionDetails);
        updateCountsAndStopIfNecessary(event, jobTotal);
    }

    private boolean processEvent(final TrackingEvent event, final JobDetails jobDetails) {
        if (!isFunctionEnabledOnDevice()) {
            // A disabled function drops the event entirely: nothing is logged, saved or reported.
            return false;
        }

        logEvent(event);
        updateJobDetailsWithEvent(event, jobDetails);
        return true;
    }

    private void logEvent(final TrackingEvent event) {
        logger.debug(getLoggableEvent(event));
    }

    private void updateCountsAndStopIfNecessary(final TrackingEvent event, final JobDetails jobDetails) {
        final Platform.JobListener jobListener = EventTracker.getInstance().getJobListener();

        if (jobListener == null) {
            logger.warn("No listener registered");
            return;
        }

        final JobType jobType = event.getJobType();

        if (!jobListener.update(jobType, jobDetails)) {
            // job has been canceled, stop job
            TrackingController.getInstance().zeroStopJob(jobType);
        }
    }

    protected abstract boolean isFunctionEnabledOnDevice();

    protected abstract void updateJobDetailsWithEvent(TrackingEvent event, JobDetails jobDetails);

    protected abstract String getLoggableEvent(TrackingEvent event);
}
