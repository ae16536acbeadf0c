/*
 * Thrown by getRegisterToken on a 404 and caught by obtainTokenForRegistration, which turns it
 * into a false result.
 */
package com.brarorex.device.pmitc.linking;

import com.brarorex.device.pmitc.PmitcException;

class NotLinkedException extends PmitcException {
}
