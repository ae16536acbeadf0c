/*
 * Saves, loads and deletes the job totals as a JSON file named job-status in the platform's home
 * directory. read returns an empty JobDetails when the file is missing or cannot be read, and it
 * deletes an unreadable file so later reads start clean. File errors are logged rather than
 * thrown.
 */
package com.brarorex.ricoh.ssdk.tracking;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.tracking.JobDetails;
import com.brarorex.device.util.IOUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobPersister {
    private static final String JOB_STATUS_FILE = "job-status";
    private static final Logger logger = LoggerFactory.getLogger(JobPersister.class);

    private JobPersister() {}

    static void write(final JobDetails jobDetails) {
        final File jobStatus = getJobStatusFile();

        try {
            IOUtils.writeToJsonFile(jobStatus, jobDetails, JobDetails.class);
        } catch (Exception e) {
            logger.error("Error writing job status file: {}. {}", jobStatus.getAbsolutePath(),
                    e.getMessage());
        }
    }

    public static void delete() {
        final File jobStatus = getJobStatusFile();
        try {
            if (jobStatus.exists() && jobStatus.isFile()) {
                // Calls the private overload, which logs instead of throwing when the file cannot
                // be deleted.
                delete(jobStatus);
            }
        } catch (Exception e) {
            logger.error("Error deleting job status file: {}. {}", jobStatus.getAbsolutePath(),
                    e.getMessage());
        }
    }

    public static JobDetails read() {
        final File jobStatus = getJobStatusFile();

        if (jobStatus.exists() && jobStatus.isFile()) {
            try {
                return IOUtils.readFromJsonFile(jobStatus, JobDetails.class);
            } catch (Exception e) {
                logger.error("Error reading job status file: {}. {}", jobStatus.getAbsolutePath(), e.getMessage());
                // The unreadable file is removed, and the empty totals below are returned instead.
                delete();
            }
        } else {
            logger.debug("Job status file does not exist.");
        }

        return new JobDetails();
    }

    private static void delete(final File file) {
        if (!file.delete()) {
            logger.error("Failed to delete job status file: {}", file.getAbsolutePath());
        }
    }

    private static File getJobStatusFile() {
        // The home directory is looked up on every call rather than cached.
        return new File(Controller.getInstance().getPlatform().getHomeDirectory(), JOB_STATUS_FILE);
    }
}
