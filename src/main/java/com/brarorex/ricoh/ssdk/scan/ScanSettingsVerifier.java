/*
 * Checks whether a ScanAction's settings are accepted before a job runs. verify converts the
 * action into request attributes with ScanAttributeConverter and rejects TIFF with auto color
 * itself; otherwise it asks a throwaway ScanJob to verify the attributes. A message naming the
 * selected color mode and file type is returned only for an attribute rejection that the overloads
 * below do not excuse. Every other path returns null, which means the settings pass.
 */
package com.brarorex.ricoh.ssdk.scan;

import android.content.Context;

import com.brarorex.device.controller.Controller;
import com.brarorex.device.scan.ScanAction;
import com.brarorex.ricoh.ssdk.R;
import com.brarorex.ricoh.ssdk.config.RicohDeviceSpecificConfig;

import java.util.Map;

import jp.co.velralio.ssdk.function.scan.ScanJob;
import jp.co.velralio.ssdk.function.scan.attribute.ScanAttributeException;
import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttributeSet;
import jp.co.velralio.ssdk.function.scan.attribute.ScanResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScanSettingsVerifier {

    private static final String UNSUPPORTED_JOB_SETTING = "error.unsupported_job_setting";
    private static final Logger logger = LoggerFactory.getLogger(ScanSettingsVerifier.class);

    private final ScanFirmwareCapabilities firmwareCapabilities;

    ScanSettingsVerifier(ScanFirmwareCapabilities firmwareCapabilities) {
        this.firmwareCapabilities = firmwareCapabilities;
    }

    String verify(Context context, ScanAction scanAction) {
        logger.debug("Checking scan job settings");

        // The converter is built on each call from the current device config.
        ScanAttributeConverter attributeConverter = new ScanAttributeConverter(getConfig(), firmwareCapabilities);
        ScanRequestAttributeSet attributes = attributeConverter.getAttributes(context, scanAction);

        try {
            if (scanAction.isTiff() && scanAction.isAutoColorModeSelected()) {
                logger.debug("Auto color TIFF is not supported");
                // This is thrown into the catch below so that the case gets the same color mode
                // and file type message as an SDK rejection.
                throw new ScanAttributeException("Auto color TIFF is not supported");
            }

            ScanJob scanJob = new ScanJob();
            scanJob.verify(attributes);
        } catch (ScanAttributeException e) {
            if (!isErrorFixedByRicohAutoCorrect(e)) {
                logger.debug("Check failed: {}", e.getMessage());
                return context.getString(R.string.scanSettingsCombinationUnavailable,
                        scanAction.getSelectedSettingLabel("scan-color-mode"),
                        scanAction.getSelectedSettingLabel("scan-file-type"));
            }
        } catch (ScanResponseException e) {
            // Either way this path returns null; the check only decides whether an error is
            // logged.
            if (!isErrorFixedByRicohAutoCorrect(e)) {
                logger.error("Invalid response: {} - {}", e.getStatusCode(), e.getErrors(), e);
            }
        } catch (Exception e) {
            // Any other failure is logged and the settings are treated as acceptable.
            logger.error("Unexpected exception: {}", e.getMessage(), e);
        }

        return null;
    }

    private RicohDeviceSpecificConfig getConfig() {
        return (RicohDeviceSpecificConfig) Controller.getInstance().getDeviceSpecificConfig();
    }

    private boolean isErrorFixedByRicohAutoCorrect(ScanResponseException e) {
        boolean errorFixed = false;

        if (e.hasErrors()) {
            int statusCode = e.getStatusCode();
            Map<String, String> errors = e.getErrors();
            // Excused only for status 400 whose unsupported job setting entry is pdfA while
            // high-compression PDF is enabled in the config.
            if (statusCode == 400 && "pdfA".equals(errors.get(UNSUPPORTED_JOB_SETTING))
                    && getConfig().isScanHighCompressionPdfEnabled()) {
                logger.debug("Ignoring PDF/A fixed and HC-PDF enabled failure");
                errorFixed = true;
            }
        }

        return errorFixed;
    }

    private boolean isErrorFixedByRicohAutoCorrect(ScanAttributeException e) {
        boolean errorFixed = false;

        // Excused only when the unsupported attributes exactly equal this value.
        if ("compressionLevel_highCompressionPdf".equals(e.getUnsupportedAttributes())) {
            logger.debug("Ignoring unsupported compression level with HC-PDF enabled failure");
            errorFixed = true;
        }

        return errorFixed;
    }
}
