/*
 * Counts copy and print pages and pairs the two sides of duplex copies. Each event becomes a
 * one-page CopyDetails appended to the job. A side 1 event is also kept in side1Copies under its
 * paper size. A side 2 event takes the newest kept side 1 of the same paper size and replaces its
 * simplex record in the job with a duplex one. The map is shared across events, and both methods
 * that touch it are synchronized.
 */
package com.brarorex.ricoh.ssdk.tracking;

import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.tracking.CopyDetails;
import com.brarorex.device.tracking.JobDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CopyJobDetailsUpdater extends JobDetailsUpdater {
    // map key is paper size
    // the list holds the side 1 copies that have been processed and may still be matched by a side 2
    private Map<String, List<CopyDetails>> side1Copies = null;

    @Override
    protected boolean isFunctionEnabledOnDevice() {
        return SystemConfig.getInstance().isFunctionCopier();
    }

    @Override
    protected void updateJobDetailsWithEvent(final TrackingEvent event, final JobDetails jobDetails) {
        addToJobDetails(event.getPaperSize(), event.isGrayscale(), event.isSide2(), jobDetails);
    }

    @Override
    protected String getLoggableEvent(final TrackingEvent event) {
        // Print events are routed to this updater too, so the prefix tells them apart in the log.
        return (event.isCopyEvent() ? "Copy" : "Print") + " event - Paper: " + event.getPaperSize() +
                ", Grayscale: " + event.isGrayscale() + " (" + event.getColorMode() + ")" +
                ", Side 2: " + event.isSide2() + ", Count: " + event.getCount() +
                ", User ID: " + event.getUserId();
    }

    private void addToJobDetails(final String paperSize, final boolean grayscale,
                                 final boolean side2, final JobDetails jobDetails) {
        final CopyDetails copyDetail = new CopyDetails(paperSize, side2, grayscale, 1);

        // Example: A4 side 1, A4 side 1, then A4 side 2 pairs the side 2 with the second side 1,
        // leaving the first unmatched.
        if (side2) {
            final CopyDetails previousSide1Copy = removeLastSide1(paperSize);

            if (previousSide1Copy == null) {
                logger.error("No matching {} side 1 copy.", paperSize);
            } else {
                changeToDuplex(previousSide1Copy, paperSize, jobDetails);
            }
        } else {
            addSide1(copyDetail, paperSize);
        }

        logger.debug("Add copy {}", copyDetail);
        // Appended in every case, including a side 2 that found no matching side 1.
        jobDetails.appendCopyDetails(copyDetail);
    }

    private synchronized void addSide1(final CopyDetails copyDetail, final String paperSize) {
        if (side1Copies == null) {
            // Created lazily on the first side 1 event; a fresh updater starts with no pending
            // side 1 copies.
            side1Copies = new HashMap<>();
        }

        List<CopyDetails> copies = side1Copies.get(paperSize);
        if (copies == null) {
            copies = new ArrayList<>();
            side1Copies.put(paperSize, copies);
        }

        copies.add(copyDetail);
    }

    private void changeToDuplex(final CopyDetails previousSide1Copy, final String paperSize,
                                final JobDetails jobDetails) {
        logger.debug("Remove simplex side 1 copy {}", previousSide1Copy);
        // The earlier simplex record is subtracted before its duplex version is added, so that
        // side is counted once with the same grayscale and page count.
        jobDetails.subtractCopyDetails(previousSide1Copy);

        final CopyDetails copyDetail = new CopyDetails(paperSize, true, previousSide1Copy.isGrayscale(),
                previousSide1Copy.getPages());
        logger.debug("Add duplex side 1 copy {}", copyDetail);
        jobDetails.appendCopyDetails(copyDetail);
    }

    private synchronized CopyDetails removeLastSide1(final String paperSize) {
        CopyDetails lastElement = null;

        if (side1Copies != null) {
            final List<CopyDetails> copies = side1Copies.get(paperSize);
            if (copies != null && !copies.isEmpty()) {
                // Last in, first out per paper size; an emptied list is removed, so the map holds
                // only sizes with pending copies.
                lastElement = copies.remove(copies.size() - 1);

                if (copies.isEmpty()) {
                    side1Copies.remove(paperSize);
                }
            }
        }

        return lastElement;
    }
}
