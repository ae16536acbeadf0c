/*
 * Counts fax send events when the device has the fax function; each event appends one fax record
 * with an empty number.
 */
package com.brarorex.ricoh.ssdk.tracking;

import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.tracking.FaxJobDetails;
import com.brarorex.device.tracking.JobDetails;

class FaxJobDetailsUpdater extends JobDetailsUpdater {
    @Override
    protected boolean isFunctionEnabledOnDevice() {
        return SystemConfig.getInstance().isFunctionFax();
    }

    @Override
    protected void updateJobDetailsWithEvent(final TrackingEvent event, final JobDetails jobDetails) {
        // Example: a send count of 3 and a count of 2 give 6 pages.
        final int pages = event.getSendCount() * event.getCount();

        // the fax number is not stored; an empty string is always used
        jobDetails.appendFaxDetails(new FaxJobDetails("", pages));
    }

    @Override
    protected String getLoggableEvent(final TrackingEvent event) {
        return "Fax send event - Line type: " + event.getLineType() +
                ", Send count: " + event.getSendCount() +
                ", Send time: " + event.getSendTime() +
                ", Count: " + event.getCount() +
                ", User ID: " + event.getUserId();
    }
}
