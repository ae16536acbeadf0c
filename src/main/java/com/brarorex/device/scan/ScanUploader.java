/*
 * Uploads the files of one scan job and then reports the job's outcome to the server. The
 * constructor keeps a copy of the scan action and a duplicated connection pinned to the current
 * user, and every later call uses that connection. upload sends the files in list order and may
 * push updated rotation settings taken from the first file. It then reports SUCCESS, or reports
 * ERROR with the exception message and rethrows.
 */
package com.brarorex.device.scan;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.scan.capability.ClockwiseRotation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all network traffic related to upload results of a scanner
 */
public class ScanUploader {

    private static final Logger logger = LoggerFactory.getLogger(ScanUploader.class);
    private final ServerConnection connection;
    private final String jobId;
    private final ScanAction scanAction;
    private final String uploadUrl;

    ScanUploader(String jobId, ScanAction scanAction, String uploadUrl) {
        this.jobId = jobId;
        // The rotation update during upload is applied to this copy, and its settings are what get
        // sent to the server.
        this.scanAction = scanAction.newCopy();
        this.uploadUrl = uploadUrl;

        final ServerConnection connection = Controller.getInstance().getConnection();
        // Construction fails outright when there is no connection, so every method can use the
        // connection field without a null check.
        if (connection == null) {
            throw new IllegalStateException("No server connection available");
        }

        this.connection = connection.duplicate();
        this.connection.pinToCurrentUser();
    }

    public void upload(List<ScanFile> scannedFiles) throws IOException, ConnectionException {
        logger.debug("Uploading {} files for scan job id: {}", scannedFiles.size(), jobId);

        try {
            for (ScanFile scanFile : scannedFiles) {
                upload(scanFile);
            }

            // Only the first file's rotation is checked. An empty list gives 0, which skips the
            // settings update.
            int currentRotation = scannedFiles.size() > 0 ? scannedFiles.get(0).getRotationDegrees() : 0;
            // For example, if the first file reports 90 and DEGREES_90 is not selected, the
            // action's rotation becomes "90" and the job settings are resent. Unsupported angles
            // map to NONE through fromInt.
            if (currentRotation != 0 && !scanAction.isRotationSelected(ClockwiseRotation.fromInt(currentRotation))) {
                logger.debug("Updating rotation required in scan action settings to {}", currentRotation);
                scanAction.setClockwiseRotation(ClockwiseRotation.fromInt(currentRotation).getValue());
                connection.integratedScanJobUpdated(jobId, scanAction.settings);
            }

        } catch (Exception e) {
            // A failure on any file stops the remaining files, reports ERROR with the exception
            // message, and rethrows the same exception.
            ScanController.notifyServerJobCompleted(connection, jobId, "ERROR", e.getMessage());
            throw e;
        }

        logger.debug("Notifying the server of a successful job completion");
        // Reached only when every file and the optional rotation update succeeded.
        ScanController.notifyServerJobCompleted(connection, jobId, "SUCCESS", "");
    }

    /**
     * Reports the job as failed with the given message without uploading anything.
     */
    public void notifyServerFileProductionFailed(String errorMessage) {
        ScanController.notifyServerJobCompleted(connection, jobId, "ERROR", errorMessage);
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * In PMITC mode the stream goes to uploadUrl with its length. Otherwise it is streamed by job
     * id alone. An error status in the reply becomes a RuntimeException that the outer upload
     * turns into an ERROR report. The file is closed on every path.
     */
    private void upload(ScanFile file) throws IOException {
        try {
            final InputStream inStream = file.getInputStream();
            final long length = file.getLength();
            logger.debug("Uploading {} bytes for scan job {}", length, jobId);
            final IntegratedScanResponse response;
            if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
                response = IntegratedScanResponse.fromJson(connection.streamIntegratedScanDataPMITC(uploadUrl, inStream, length), jobId);
            } else {
                response = IntegratedScanResponse.fromJson(connection.streamIntegratedScanData(jobId, inStream), jobId);
            }

            if (response.isErrorStatus()) {
                logger.error("Scan upload failed. {} - {}", response.getStatus(), response.getMessage());
                throw new RuntimeException("Failed to send scan - " + response.getMessage());
            }

        } finally {
            file.close();
        }
    }
}
