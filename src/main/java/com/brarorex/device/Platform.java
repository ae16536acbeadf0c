package com.brarorex.device;

import com.brarorex.device.init.DeviceSpecificConfig;
import com.brarorex.device.network.NetworkConnectionState;
import com.brarorex.device.scan.Scanner;
import com.brarorex.device.tracking.JobDetails;
import com.brarorex.device.tracking.JobType;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Platform implementations are used to provide access to specific platform features.
 */
public interface Platform {

    /**
     * Initialises the platform.
     */
    void initialise();

    /**
     * Called after the connection to the server has been established.
     */
    void onServerConnected();

    /**
     * Called after the cached configuration is loaded.
     */
    void onCachedConfigLoaded();

    /**
     * @return the platform capabilities.
     */
    Map<String, Object> getCapabilities();

    /**
     * Returns the path to the device home directory.
     */
    String getHomeDirectory();

    /**
     * Returns the path to a custom logo.
     */
    String getCustomLogoPath();

    /**
     * Whether user is an admin with respect to the device.
     */
    boolean isUserAdmin();

    /**
     * Starts job monitoring on the device.
     */
    void beginDeviceMonitoring();

    /**
     * Ends job monitoring on the device.
     */
    JobDetails endDeviceMonitoring();

    /**
     * Complete the current job.
     */
    void completeJob();

    JobDetails getIncompleteJob();

    /**
     * Whether there is a job in progress.
     */
    boolean isJobInProgress();

    /**
     * The job type names which native job to act on.
     */
    void zeroStopNativeJob(JobType type);

    /**
     * Lists which functions, such as scan, copy or fax, the device offers.
     */
    PlatformFunctions getFunctions();

    NetworkConnectionState getNetworkConnectionState();

    /**
     * Gets a platform specific DeviceSpecificConfig instance.
     *
     * @return Device specific config details.
     */
    DeviceSpecificConfig createDeviceSpecificConfig();

    /**
     * Locks the device.
     */
    LockResult lockDevice();

    /**
     * Unlocks the device.
     */
    void unlockDevice();

    /**
     * @return True if the device is locked, otherwise false.
     */
    boolean isDeviceLocked();

    /**
     * Returns if the device is displaying a logout screen.
     */
    boolean isDeviceDisplayingLogout();

    /**
     * Returns whether it is safe to bring the client to the foreground.
     */
    boolean isSafeToBringToForeground();

    /**
     * Stores a string value against a given key.
     */
    void writeSensitiveData(String data, String key) throws IOException;

    /**
     * Retrieves the string value stored for the given key.
     */
    @Nullable
    String readSensitiveData(String key) throws IOException;

    /**
     * Identification strings reported by the device.
     */
    String getManufacturerName();

    String getModelName();

    String getSerialNumber();

    String getNamePrefix();

    String getDeviceType();

    String getVersion();

    String getSdkVersion();

    /**
     * @return the scanner.
     */
    @Nullable
    Scanner getScanner();

    /**
     * Result from attempting to lock the device.
     *
     * If locked is false callback can optionally be used to handle a retry of the failed device lock.
     *
     * @see com.brarorex.device.Platform#lockDevice()
     */
    class LockResult {
        /**
         * This is true only for results from createSuccessResult.
         */
        private final boolean locked;
        /**
         * Set only by createFailedResultWithCallback, so a successful lock never carries a retry.
         */
        private final Runnable retryCallback;

        public static LockResult createSuccessResult() {
            return new LockResult(true, null);
        }

        public static LockResult createFailedResult() {
            return new LockResult(false, null);
        }

        public static LockResult createFailedResultWithCallback(Runnable callback) {
            return new LockResult(false, callback);
        }

        /**
         * The constructor is private, so the three factories are the only ways to build a result.
         */
        private LockResult(boolean locked, Runnable retryCallback) {
            this.locked = locked;
            this.retryCallback = retryCallback;
        }

        public boolean isLocked() {
            return locked;
        }

        /**
         * Does nothing when no callback was given, so callers need not check isLocked first.
         */
        public void invokeCallback() {
            if (retryCallback != null) {
                retryCallback.run();
            }
        }
    }

    /**
     * A listener can register to get called back for device job events.
     *
     * @see com.brarorex.device.Platform#setJobListener
     */
    interface JobListener {
        /**
         * Called with an update to a job.
         *
         * @param updatingJobType    the job that is being affected.
         * @param updatingJobDetails the job details.
         */
        boolean update(JobType updatingJobType, JobDetails updatingJobDetails);
    }

    /**
     * The listener receives job updates through JobListener.update.
     */
    void setJobListener(JobListener jobListener);
}
