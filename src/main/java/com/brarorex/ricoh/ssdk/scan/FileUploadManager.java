/*
 * Runs scan file uploads either on the caller's thread or, when server config enables it, on a
 * bounded thread pool that queues jobs beyond the limit. onServerConfigApplied creates, replaces
 * or removes the pool, and upload checks the pool under the same lock to choose a path. Every
 * upload goes through uploadInternal, which tracks the running count and deletes the scan files
 * afterwards whether or not the upload succeeded. The pool field is guarded by this object's
 * monitor, while the active count is an AtomicInteger read without locking.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanFile;
import com.brarorex.device.scan.ScanUploader;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileUploadManager {
    private static final Logger logger = LoggerFactory.getLogger(FileUploadManager.class);

    /**
     * Null means synchronous mode, where uploads run on the calling thread.
     */
    @Nullable
    private ThreadPoolExecutor threadPoolExecutor;
    private final AtomicInteger activeUploadCount = new AtomicInteger();

    /**
     * In pooled mode this returns once the task is queued and failures are only logged; in
     * synchronous mode uploader exceptions reach the caller.
     */
    void upload(List<ScanFile> scanFiles, ScanUploader scanUploader) throws Exception {
        synchronized (this) {
            if (threadPoolExecutor != null) {
                // Submission happens while the lock is held, so onServerConfigApplied cannot shut
                // this pool down between the null check and execute.
                executeOnThreadPoolExecutor(scanFiles, scanUploader, threadPoolExecutor);
                return;
            }
        }

        // Synchronous uploads run outside the lock, so they don't block each other or config
        // changes.
        uploadInternal(scanFiles, scanUploader);
    }

    private void executeOnThreadPoolExecutor(List<ScanFile> scanFiles,
                                             ScanUploader scanUploader,
                                             ThreadPoolExecutor threadPoolExecutor) {
        logger.debug("Running upload task for job '{}' asynchronously. Total worker threads: {}. " +
                        "In-use worker threads: {}. Queue size: {}. Most worker threads used at once: {}",
                scanUploader.getJobId(),
                threadPoolExecutor.getMaximumPoolSize(),
                threadPoolExecutor.getActiveCount(),
                threadPoolExecutor.getQueue().size(),
                threadPoolExecutor.getLargestPoolSize());

        threadPoolExecutor.execute(() -> {
            try {
                uploadInternal(scanFiles, scanUploader);
            } catch (Exception e) {
                logger.error("Scan upload for job '{}' failed", scanUploader.getJobId(), e);
            }
        });
    }

    private void uploadInternal(List<ScanFile> scanFiles, ScanUploader scanUploader) throws Exception {
        // Counts only uploads that are actually running; jobs waiting in the pool's queue are
        // reported by getQueuedUploadCount instead.
        int numberOfUploads = activeUploadCount.incrementAndGet();

        logger.debug("Starting upload for job '{}'. Total uploads running: {}", scanUploader.getJobId(), numberOfUploads);
        try {
            scanUploader.upload(scanFiles);
        } finally {
            // Files are deleted in finally, so a failed upload still removes its scan files.
            for (ScanFile scanFile : scanFiles) {
                scanFile.delete();
            }

            numberOfUploads = activeUploadCount.decrementAndGet();
            logger.debug("Completed upload for job '{}'. Total uploads running: {}", scanUploader.getJobId(), numberOfUploads);
        }
    }

    int getActiveUploadCount() {
        return activeUploadCount.get();
    }

    int getQueuedUploadCount() {
        synchronized (this) {
            // Always 0 in synchronous mode.
            return threadPoolExecutor == null ? 0 : threadPoolExecutor.getQueue().size();
        }
    }

    void onServerConfigApplied(boolean scanFileProcessingEnabled) {
        RicohDeviceSpecificConfig scanDeviceSpecificConfig = (RicohDeviceSpecificConfig)
                Controller.getInstance().getDeviceSpecificConfig();
        int scanUploadConcurrentLimit = scanDeviceSpecificConfig.getScanUploadConcurrentLimit();

        // For example, enabled with a limit of 3 gives a 3-thread pool where a fourth concurrent
        // job waits in the queue; disabled, or a limit of 0 or less, selects synchronous mode.
        if (scanFileProcessingEnabled && scanUploadConcurrentLimit > 0) {
            logger.debug("Queuing and limiting concurrent scan file uploads to {} enabled", scanUploadConcurrentLimit);
            synchronized (this) {
                // The pool is rebuilt only when absent or when the limit changed; an unchanged
                // limit keeps the existing pool and its queue.
                if (threadPoolExecutor == null || threadPoolExecutor.getMaximumPoolSize() != scanUploadConcurrentLimit) {
                    if (threadPoolExecutor != null) {
                        logger.debug("Shutting down existing thread pool executor");
                        // shutdown lets already queued and running tasks finish on the old pool,
                        // while new uploads go to the replacement.
                        threadPoolExecutor.shutdown();
                    }

                    // Core size equals max size, and with an unbounded queue no extra threads are
                    // ever started, so the limit is exactly the number of concurrent uploads.
                    threadPoolExecutor = new ThreadPoolExecutor(scanUploadConcurrentLimit, scanUploadConcurrentLimit,
                            5L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>());
                    // Idle threads, core ones included, exit after 5 seconds, so an idle pool
                    // holds no threads.
                    threadPoolExecutor.allowCoreThreadTimeOut(true);
                    logger.debug("Created new thread pool executor");
                }
            }
        } else {
            logger.debug("Queuing and limiting concurrent scan file uploads disabled");
            synchronized (this) {
                if (threadPoolExecutor != null) {
                    logger.debug("Shutting down existing thread pool executor");
                    // Tasks already queued on the old pool still run; later uploads go
                    // synchronous.
                    threadPoolExecutor.shutdown();
                    threadPoolExecutor = null;
                }
            }
        }
    }
}
