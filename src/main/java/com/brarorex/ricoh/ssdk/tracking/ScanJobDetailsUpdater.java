/*
 * Turns tracking events into scan entries on the job details, and reports whether scanning is
 * enabled from the system configuration. Each event adds one ScanJobDetails built from its page
 * count and a scan id. The id is filled in only when a scan started by this app is running.
 */
package com.brarorex.ricoh.ssdk.tracking;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.scan.ScanController;
import com.brarorex.device.tracking.JobDetails;
import com.brarorex.device.tracking.ScanJobDetails;

class ScanJobDetailsUpdater extends JobDetailsUpdater
{
	@Override
	protected boolean isFunctionEnabledOnDevice()
	{
		return SystemConfig.getInstance().isFunctionScanner();
	}

	@Override
	protected void updateJobDetailsWithEvent(TrackingEvent trackingEvent, JobDetails jobDetails)
	{
		int pageCount = trackingEvent.getCount();
		// The id stays empty unless the app is in PMITC mode, a scan controller exists and it
		// reports a job in progress. The null check must come before isJobInProgress, or a missing
		// controller would throw.
		String scanId = "";
		ScanController scanController = Controller.getInstance().getScanController();

		if ((Controller.getInstance().getAppMode() == AppMode.PMITC)
				&&
			(scanController != null)
				&&
			(scanController.isJobInProgress()))
		{
			logger.debug("Integrated scan event");
			scanId = scanController.getJobId();
		}

		ScanJobDetails scanJob = new ScanJobDetails(scanId, pageCount);
		jobDetails.appendScanDetails(scanJob);
	}

	@Override
	protected String getLoggableEvent(TrackingEvent trackingEvent)
	{
		return "Scan event - Scan size: " + trackingEvent.getScanSize() +
				", Color mode: " + trackingEvent.getColorMode() +
				", Count: " + trackingEvent.getCount() +
				", User ID: " + trackingEvent.getUserId();
	}
}
