/*
 * Builds the scan request attribute set for one ScanAction by reading its file type, color mode,
 * DPI, duplex, paper size and orientation settings and turning each string into a device SDK
 * attribute, next to a fixed set of job attributes. getSelectedColorMode runs first so that every
 * later step sees the same adjusted color mode. isHighCompressionPdf is checked twice: once to add
 * a PdfSetting and once to choose the color compression level and method. Config values that are
 * default or unknown fall back to fixed levels and methods. Unrecognised setting strings are
 * logged, and the matching attribute is null, or for file type a FileSetting with no format.
 */
package com.brarorex.ricoh.ssdk.scan;

import android.content.Context;

import com.brarorex.device.AppMode;
import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.device.scan.ScanActionSetting;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;
import com.brarorex.ricoh.ssdk.scan.attribute.WaitTimeForNextOriginal;

import jp.co.velralio.ssdk.function.attribute.MediaSizeName;
import jp.co.velralio.ssdk.function.scan.ScanService;
import jp.co.velralio.ssdk.function.scan.attribute.HashScanRequestAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.standard.AutoDensity;
import jp.co.velralio.ssdk.function.scan.attribute.standard.FileSetting;
import jp.co.velralio.ssdk.function.scan.attribute.standard.JobMode;
import jp.co.velralio.ssdk.function.scan.attribute.standard.JobStoppedTimeoutPeriod;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ManualDensity;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalOrientation;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSide;
import jp.co.velralio.ssdk.function.scan.attribute.standard.OriginalSize;
import jp.co.velralio.ssdk.function.scan.attribute.standard.PdfSetting;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanColor;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanDevice;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanMethod;
import jp.co.velralio.ssdk.function.scan.attribute.standard.ScanResolution;
import jp.co.velralio.ssdk.function.scan.attribute.standard.StoreTemporarySetting;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanAttributeConverter {

	private static final Logger logger = LoggerFactory.getLogger(ScanAttributeConverter.class);

	/**
	 * Time-out period for a job in a stopped state.
	 */
	private static final int JOB_STOPPED_TIMEOUT_SECS = 20 * 60;

	/**
	 * Supplies the compression levels, compression methods and high compression PDF flags; its
	 * isDefault result decides when the fixed fallbacks below are used.
	 */
	private final RicohDeviceSpecificConfig config;
	/**
	 * Decides whether scanned files are stored in a temporary HDD folder or fetched over HTTP
	 * later.
	 */
	private final ScanFirmwareCapabilities firmwareCapabilities;

	ScanAttributeConverter(final RicohDeviceSpecificConfig config,
			final ScanFirmwareCapabilities firmwareCapabilities) {
		this.config = config;
		this.firmwareCapabilities = firmwareCapabilities;
	}

	/**
	 * Adds the job-wide attributes first, then one attribute per setting. The file type and the
	 * adjusted color mode must not be null, because both are used in string switches that would
	 * throw NullPointerException. The debug dump is only built when debug logging is on.
	 */
	@SuppressWarnings("checkstyle:MagicNumber")
	ScanRequestAttributeSet getAttributes(final Context context,
			final ScanAction scanAction) {
		final String fileType = scanAction.getSelectedSettingValue("scan-file-type");
		final String colorModeString = getSelectedColorMode(scanAction.getSelectedSettingValue("scan-color-mode"), fileType);
		final String dpiString = scanAction.getSelectedSettingValue("scan-dpi");
		final String duplexModeString = scanAction.getSelectedSettingValue("scan-duplex");

		final ScanRequestAttributeSet scanAttributes = new HashScanRequestAttributeSet();
		scanAttributes.add(JobMode.SCAN_AND_STORE_TEMPORARY);
		scanAttributes.add(ScanDevice.AUTO);
		scanAttributes.add(AutoDensity.OFF);
		// Fixed manual density of -1
		scanAttributes.add(new ManualDensity(-1));
		// 20 * 60 = 1200 seconds, which gives a stopped job twenty minutes.
		scanAttributes.add(new JobStoppedTimeoutPeriod(JOB_STOPPED_TIMEOUT_SECS));
		scanAttributes.add(WaitTimeForNextOriginal.disabledTimeout());
		scanAttributes.add(ScanMethod.BATCH);
		scanAttributes.add(getFileFormatAttribute(fileType, colorModeString, scanAction));
		// The PdfSetting is only added for PDF output that is not black and white and has high
		// compression turned on, so TIFF and JPEG requests never carry one.
		if (isHighCompressionPdf(fileType, colorModeString, scanAction)) {
			addHighCompressionPdfSetting(scanAttributes);
		}
		scanAttributes.add(getScanColorAttribute(colorModeString));
		// May add an orientation and a size, only an orientation, or nothing, depending on the
		// paper size value.
		addPaperSizeAndOrientation(scanAction, scanAttributes);
		scanAttributes.add(getResolutionAttribute(dpiString));
		scanAttributes.add(getDuplexAttribute(duplexModeString));

		// If available, use temporary documents cache as means of file retrieval
		// else, earlier SDK files retrieval approach (over "http") will be used.
		if (this.firmwareCapabilities.isFileRetrievalFromHddSupported()) {
			final StoreTemporarySetting attr = new StoreTemporarySetting();
			// Pointing the device at this root directory makes the finished job report a file
			// path, which ScanFileGetter then uses to build HDD files instead of HTTP files.
			attr.setTemporaryFilePath(HddScanFile.getRootDirectory(context));
			scanAttributes.add(attr);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Converted scan action to scan request: {}", toString(scanAttributes));
		}

		return scanAttributes;

	}

	/**
	 * The config flag is the default. In PMITC mode, a "high-compression-pdf" setting on the
	 * action replaces it, and only a case-insensitive "true" turns it on; for example "TRUE"
	 * enables it and "yes" disables it. The result is true only for PDF output that is not black
	 * and white.
	 */
	private boolean isHighCompressionPdf(String fileType, String colorMode, ScanAction scanAction) {
		boolean scanHighCompressionPdfEnabled = this.config.isScanHighCompressionPdfEnabled();
		if (Controller.getInstance().getAppMode() == AppMode.PMITC && scanAction.settingExists("high-compression-pdf")) {
			String highCompressionPdfStr = scanAction.getSelectedSettingValue("high-compression-pdf");
			scanHighCompressionPdfEnabled = StringUtils.equalsIgnoreCase(highCompressionPdfStr,"true");
		}
		return scanHighCompressionPdfEnabled && isPdf(fileType) && !isBlackAndWhite(colorMode);
	}

	/**
	 * High compression is always switched on here; the quality priority mode comes from config.
	 */
	private void addHighCompressionPdfSetting(ScanRequestAttributeSet scanAttributes) {
		final PdfSetting pdfSettings = new PdfSetting();
		pdfSettings.setHighCompressionPdf(true);
		pdfSettings.setHighCompressionPdfHiqualityMode(this.config.isScanHighCompressionPdfImageQualityPriority());
		scanAttributes.add(pdfSettings);
	}

	private static boolean isBlackAndWhite(String colorMode) {
		return "BLACK_AND_WHITE".equals(colorMode);
	}

	private static boolean isPdf(String fileType) {
		return "PDF".equals(fileType);
	}

	/**
	 * PDF and TIFF choose MMR or color compression from the color mode, while JPEG always takes
	 * the color compression path, even for black and white. An unknown type returns a FileSetting
	 * with no format or compression set.
	 */
	private FileSetting getFileFormatAttribute(final String fileType,
			final String colorModeString,
			final ScanAction scanAction) {
		final FileSetting fileSetting = new FileSetting();
		switch (fileType) {
			case "PDF":
				fileSetting.setFileFormat(FileSetting.FileFormat.PDF);
				setCompression(fileType, colorModeString, fileSetting, scanAction);
				break;
			case "TIFF":
				// TIFF and JPEG use the same TIFF_JPEG format, and the multi-page flag tells them
				// apart. TIFF gets MMR for black and white and colour compression otherwise.
				fileSetting.setFileFormat(FileSetting.FileFormat.TIFF_JPEG);
				fileSetting.setMultiPageFormat(true);
				setCompression(fileType, colorModeString, fileSetting, scanAction);
				break;
			case "JPEG":
				fileSetting.setFileFormat(FileSetting.FileFormat.TIFF_JPEG);
				fileSetting.setMultiPageFormat(false);
				setColorCompression(fileType, colorModeString, fileSetting, scanAction);
				break;
			default:
				logger.error("Unexpected file type {}", fileType);
				break;
		}
		return fileSetting;
	}

	/**
	 * Black and white sets only the MMR method and leaves the compression level unset.
	 */
	private void setCompression(final String fileType,
			final String colorModeString,
			final FileSetting fileSetting,
			final ScanAction scanAction) {
		if (isBlackAndWhite(colorModeString)) {
			setBlackAndWhiteCompression(fileSetting);
		} else {
			setColorCompression(fileType, colorModeString, fileSetting, scanAction);
		}
	}

	@SuppressWarnings("checkstyle:DesignForExtension")
	private void setColorCompression(final String fileType,
			final String colorModeString,
			final FileSetting fileSetting,
			final ScanAction scanAction) {
		// Checked again here because this method is also reached for TIFF and JPEG; for those
		// types the result is always false, since the check requires PDF.
		boolean isHighCompressionPdf = isHighCompressionPdf(fileType, colorModeString, scanAction);
		fileSetting.setCompressionLevel(isHighCompressionPdf ? getHighCompressionPdfColorCompressionLevel() : getColorCompressionLevel());
		fileSetting.setCompressionMethod(isHighCompressionPdf ? getHighCompressionPdfColorCompressionMethod() : getColorCompressionMethod());
	}

	private void setBlackAndWhiteCompression(final FileSetting fileSetting) {
		fileSetting.setCompressionMethod(FileSetting.CompressionMethod.MMR);
	}

	/**
	 * Maps the configured strings "1" to "5" onto LEVEL1 to LEVEL5. A default value falls back to
	 * LEVEL3, and so does an unknown value after it is logged; for example "7" is logged and gives
	 * LEVEL3.
	 */
	private FileSetting.CompressionLevel getColorCompressionLevel() {
		final String compressionLevel = this.config.getScanColorCompressionLevel();
		if (!this.config.isDefault(compressionLevel)) {
			switch (compressionLevel) {
				case "1":
					return FileSetting.CompressionLevel.LEVEL1;
				case "2":
					return FileSetting.CompressionLevel.LEVEL2;
				case "3":
					return FileSetting.CompressionLevel.LEVEL3;
				case "4":
					return FileSetting.CompressionLevel.LEVEL4;
				case "5":
					return FileSetting.CompressionLevel.LEVEL5;
				default:
					logger.error("Unsupported color compression level configured - {}", compressionLevel);
			}
		}
		return FileSetting.CompressionLevel.LEVEL3;
	}

	/**
	 * High compression PDF accepts only "1" or "2"; a default value falls back to LEVEL1, and so
	 * does any other value after it is logged.
	 */
	private FileSetting.CompressionLevel getHighCompressionPdfColorCompressionLevel() {
		final String compressionLevel = this.config.getScanHighCompressionPdfColorCompressionLevel();
		if (!this.config.isDefault(compressionLevel)) {
			switch (compressionLevel) {
				case "1":
					return FileSetting.CompressionLevel.LEVEL1;
				case "2":
					return FileSetting.CompressionLevel.LEVEL2;
				default:
					logger.error("Unsupported high compression pdf compression level configured - {}", compressionLevel);
			}
		}
		return FileSetting.CompressionLevel.LEVEL1;
	}

	@SuppressWarnings("checkstyle:DesignForExtension")
	private FileSetting.CompressionMethod getColorCompressionMethod() {
		return FileSetting.CompressionMethod.JPEG;
	}

	@SuppressWarnings("checkstyle:DesignForExtension")
	private FileSetting.CompressionMethod getHighCompressionPdfColorCompressionMethod() {
		// Matches "JPEG" or "JPEG2000" ignoring case, so "jpeg2000" gives JPEG2000. A default
		// value or any other value falls back to JPEG.
		final String compressionMethod = this.config.getScanHighCompressionPdfColorCompressionMethod();
		if (!this.config.isDefault(compressionMethod)) {
			if ("JPEG".equalsIgnoreCase(compressionMethod)) {
				return FileSetting.CompressionMethod.JPEG;
			} else if ("JPEG2000".equalsIgnoreCase(compressionMethod)) {
				return FileSetting.CompressionMethod.JPEG2000;
			} else {
				logger.error("Unsupported high compression pdf color compression method configured - {}", compressionMethod);
			}
		}
		return FileSetting.CompressionMethod.JPEG;
	}

	@SuppressWarnings("checkstyle:DesignForExtension")
	private static ScanColor getScanColorAttribute(final String colorModeString) {
		ScanColor scanColor = null;
		switch (colorModeString) {
			case "GRAYSCALE":
				scanColor = ScanColor.GRAYSCALE;
				break;
			case "COLOR":
				scanColor = ScanColor.COLOR_TEXT_PHOTO;
				break;
			case "BLACK_AND_WHITE":
				scanColor = ScanColor.MONOCHROME_TEXT_PHOTO;
				break;
			case "AUTO":
				scanColor = ScanColor.AUTO_COLOR;
				break;
			default:
				logger.error("Unexpected color mode {}", colorModeString);
		}
		return scanColor;
	}

	@SuppressWarnings("checkstyle:HiddenField")
	private static String getSelectedColorMode(String colorModeString, final String fileType) {
		// Auto color with JPEG is forced to color JPEG
		if ("AUTO".equalsIgnoreCase(colorModeString)
				&& "JPEG".equals(fileType)) {
			logger.debug("JPEG and auto color selected, forcing color JPEG.");
			colorModeString = "COLOR";
		}
		return colorModeString;
	}

	/**
	 * Reads the two settings from the action and hands them to the string overload below.
	 */
	private static void addPaperSizeAndOrientation(final ScanAction scanAction, final ScanRequestAttributeSet attributeSet) {
		final String paperSizeString = scanAction.getSelectedSettingValue("scan-paper-size");
		final String orientationString = scanAction.getSelectedSettingValue("scan-orientation");
		addPaperSizeAndOrientation(paperSizeString, orientationString, attributeSet);
	}

	@SuppressWarnings("checkstyle:DesignForExtension")
	static void addPaperSizeAndOrientation(final String paperSizeString, final String orientationString, final ScanRequestAttributeSet attributeSet) {
		boolean portraitRequested = ScanAction.isPortrait(paperSizeString, orientationString);
		if (ScanActionSetting.isAutoPaperSize(paperSizeString)) {
			final OriginalSize originalSize;
			if (ScanActionSetting.isAutoSamePaperSize(paperSizeString)) {
				originalSize = OriginalSize.AUTO;
			} else if (ScanActionSetting.isAutoMixedPaperSize(paperSizeString)) {
				originalSize = OriginalSize.MIXED;
			} else {
				logger.error("Auto Paper Size {} is not supported.", paperSizeString);
				return;
			}
			attributeSet.add(originalSize);
			if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
				attributeSet.add(orientationString.equalsIgnoreCase("0")
					? OriginalOrientation.READABLE : OriginalOrientation.UNREADABLE);
			} else {
				attributeSet.add(portraitRequested ? OriginalOrientation.READABLE : OriginalOrientation.UNREADABLE);
			}
			return;
		}

		// Looked up against the scan service, so every isPaperSizeSupported call below reflects
		// the current device.
		final RicohPaperSize ricohPaperSize = new RicohPaperSize(ScanService.getService());
		MediaSizeName paperSize = ricohPaperSize.getPaperSizeAttribute(paperSizeString, portraitRequested);

		OriginalOrientation originalOrientation;
		if (Controller.getInstance().getAppMode() == AppMode.PMITC) {
			// Rotation is reversed when neither A4 nor Letter is supported by the device
			originalOrientation = orientationString.equalsIgnoreCase("0") ? OriginalOrientation.READABLE  : OriginalOrientation.UNREADABLE;
			// When the device supports neither A4 nor Letter, A4_L and LETTER_L swap the mapping,
			// so "0" gives UNREADABLE and any other value gives READABLE.
			if (Controller.getInstance().getAppMode() == AppMode.PMITC
					&& (paperSizeString.equals("A4_L")
					 || paperSizeString.equals("LETTER_L")
					 || ScanActionSetting.isAutoPaperSize(paperSizeString))
					&& !ricohPaperSize.isPaperSizeSupported(MediaSizeName.ISO_A4)
					&& !ricohPaperSize.isPaperSizeSupported(MediaSizeName.NA_LETTER)) {
				originalOrientation = orientationString.equalsIgnoreCase("0") ? OriginalOrientation.UNREADABLE : OriginalOrientation.READABLE;
				logger.debug("PMITC -- Paper size {} selected, reverse rotation to {}.", paperSizeString, originalOrientation);
			}
		} else {
			// Outside PMITC mode the orientation starts as READABLE, and only the MF fallback
			// below can change it.
			originalOrientation = OriginalOrientation.READABLE;
		}

		// For example, if the device does not support portrait A5, the landscape A5 attribute is
		// used instead. In MF mode the orientation then becomes UNREADABLE, while PMITC keeps the
		// orientation chosen above.
		if (portraitRequested // Paper size is not supported as portrait. Using landscape
				&& paperSize != null
				&& !ricohPaperSize.isPaperSizeSupported(paperSize)) {
			logger.debug("Device does not support paper size {} portrait. Using landscape instead", paperSize.getValue());
			paperSize = ricohPaperSize.getPaperSizeAttribute(paperSizeString, false);
			if (Controller.getInstance().getAppMode() == AppMode.MF) {
				originalOrientation = OriginalOrientation.UNREADABLE;
			}
		}

		// The orientation is always added on this path; the size is null when no media size maps
		// to the setting.
		attributeSet.add(originalOrientation);
		attributeSet.add(paperSize == null ? null : new OriginalSize(paperSize));
	}

	/**
	 * Only 100, 200, 300, 400 and 600 are accepted; for example "150" is logged and returns null.
	 */
	private static ScanRequestAttribute getResolutionAttribute(final String dpiString) {
		ScanResolution scanResolution = null;
		switch (dpiString) {
			case "100":
				scanResolution = ScanResolution.DPI_100;
				break;
			case "200":
				scanResolution = ScanResolution.DPI_200;
				break;
			case "300":
				scanResolution = ScanResolution.DPI_300;
				break;
			case "400":
				scanResolution = ScanResolution.DPI_400;
				break;
			case "600":
				scanResolution = ScanResolution.DPI_600;
				break;
			default:
				logger.error("Unexpected DPI {}", dpiString);
		}
		return scanResolution;
	}

	/**
	 * "ENABLED" maps to TOP_TO_TOP, "DISABLED" maps to ONE_SIDE, and any other value is logged and
	 * returns null.
	 */
	private static ScanRequestAttribute getDuplexAttribute(final String duplexModeString) {
		OriginalSide originalSide = null;
		switch (duplexModeString) {
			case "ENABLED":
				originalSide = OriginalSide.TOP_TO_TOP;
				break;
			case "DISABLED":
				originalSide = OriginalSide.ONE_SIDE;
				break;
			default:
				logger.error("Unexpected duplex mode {}", duplexModeString);
		}
		return originalSide;
	}

	/**
	 * Lists each attribute's name and value, and is used only for the debug log.
	 */
	private static String toString(ScanRequestAttributeSet attributeSet) {
		final ToStringBuilder sb = new ToStringBuilder(attributeSet);
		for (ScanRequestAttribute a : attributeSet.getCollection()) {
			sb.append(a.getName(), a.getValue());
		}
		return sb.toString();
	}
}
