/*
 * Turns the filing info of a finished scan job into the list of ScanFile objects to fetch. An HDD
 * file path takes priority and yields one HddScanFile per reported file name, each with its own
 * rotation. If there is no path, a file URI yields HTTP files numbered from 1. With neither, the
 * list is empty and a warning is logged.
 */
package com.brarorex.ricoh.ssdk.scan;

import com.brarorex.device.scan.ScanFile;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.ssdk.function.scan.attribute.ScanJobAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanJobFilingInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanFileGetter {

	private static final Logger logger = LoggerFactory.getLogger(ScanFileGetter.class);

	List<ScanFile> get(final ScanJobAttributeSet scanJobAttributeSet, final boolean supportsMultiFormat) {
		final List<ScanFile> scanFiles = new ArrayList<>();
		final ScanJobFilingInfo scanJobFilingInfo = (ScanJobFilingInfo) scanJobAttributeSet.get(ScanJobFilingInfo.class);
		if (hasHddFilePath(scanJobFilingInfo)) {
			// One scan file per file name reported for the job
			for (int currentIndex = 0; currentIndex < scanJobFilingInfo.getFileName().size(); currentIndex++) {
				String fileName = (String) scanJobFilingInfo.getFileName().get(currentIndex);
				int rotationRequired = getRotationRequiredForFileWhenRetrievingFromHDD(scanJobFilingInfo, currentIndex);
				logger.debug("Creating HDDScanFile: {}/{} with rotationRequired: {}", scanJobFilingInfo.getFilePath(), fileName, rotationRequired);
				scanFiles.add(new HddScanFile(scanJobFilingInfo.getFilePath(), fileName, rotationRequired));
			}
			
		} else if (hasFile(scanJobFilingInfo)) {

			// With multi-format support there is one file per filed page; for example, 3 pages
			// give file numbers 1, 2 and 3. Without it there is always exactly one.
			final int len = supportsMultiFormat ? scanJobFilingInfo.getFiledPageCount() : 1;
			for (int fileNumber = 1; fileNumber <= len; ++fileNumber) {
				logger.debug("Creating HttpScanFile: {} fileNumber: {}", scanJobFilingInfo.getFileUri(), fileNumber);
				scanFiles.add(new HttpScanFile(scanJobFilingInfo.getFileUri(), fileNumber));
			}
		}
		if (scanFiles.isEmpty()) {
			logger.warn("No scan files found");
		}
		return scanFiles;
	}

	/**
	 * For example, rotations ["90"] give 90 at index 0 and 0 at index 1. A non-numeric entry makes
	 * parseInt throw NumberFormatException.
	 */
	private int getRotationRequiredForFileWhenRetrievingFromHDD(ScanJobFilingInfo scanJobFilingInfo, int currentIndex) {
		// Rotation from the rotate attribute for the file at this index; 0 when none is given
		List<String> rotations = scanJobFilingInfo.getRotate();
		if(rotations != null && (rotations.size()-1 >= currentIndex)) {
			return Integer.parseInt(rotations.get(currentIndex));
		}
		return 0;
	}

	/**
	 * A blank path counts as missing, so the HTTP branch is tried next.
	 */
	private boolean hasHddFilePath(final ScanJobFilingInfo scanJobFilingInfo) {
		return scanJobFilingInfo != null && StringUtils.isNotBlank(scanJobFilingInfo.getFilePath());
	}

	private boolean hasFile(final ScanJobFilingInfo scanJobFilingInfo) {
		return scanJobFilingInfo != null && StringUtils.isNotBlank(scanJobFilingInfo.getFileUri());
	}
}
