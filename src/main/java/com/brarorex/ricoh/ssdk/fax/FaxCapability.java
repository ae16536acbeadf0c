/*
 * Probes whether the device supports fax by sending a fax status request through the SDK wrapper.
 * check returns false only when that request fails with an InvalidResponseException carrying HTTP
 * 404. A success, any other status code or any other exception is logged and yields true.
 */
package com.brarorex.ricoh.ssdk.fax;

import java.io.IOException;

import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.rws.service.fax.Fax;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaxCapability {
    private static final Logger logger = LoggerFactory.getLogger(FaxCapability.class);

    public boolean check() {
        try {
            logger.debug("Checking fax capability...");
            dispatchRequest();
            logger.debug("Fax-capable device");
        } catch (InvalidResponseException e) {
            if (404 == e.getStatusCode()) {
                logger.debug("Fax not available on this device");
                return false;
            } else {
                logger.error("Invalid response: {}", e.getStatusCode(), e);
            }
        } catch (Exception e) {
            logger.error("Failed to get fax status", e);
        }
        return true;
    }

    /**
     * The response is discarded; only whether the call throws, and with which status, matters to
     * check.
     */
    private void dispatchRequest() throws IOException, InvalidResponseException {
        Request request = new Request();
        Fax service = new Fax();
        service.getFaxStatus(request);
    }

}
