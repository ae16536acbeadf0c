/*
 * Sends two kinds of POST request for the organisation id held by the PmitcAuth instance taken in
 * the constructor: one links a card to a user with an access code, the other asks for access for
 * an email address. Each method rebuilds its endpoint path from the org id at call time, then
 * passes its argument to PmitcRequestHelper to be sent as JSON. Both turn rejected requests into a
 * false return instead of an exception, though they differ in which rejections count.
 */
package com.brarorex.device.pmitc.userauth;

import com.brarorex.device.network.HttpResponseException;
import com.brarorex.device.pmitc.PmitcAuth;
import com.brarorex.device.pmitc.PmitcConnectionClient;
import com.brarorex.device.pmitc.PmitcRequestHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAuthService {
    private final static Logger logger = LoggerFactory.getLogger(UserAuthService.class);

    private final PmitcConnectionClient connectionClient;
    private final PmitcAuth pmitcAuth;

    public UserAuthService(PmitcConnectionClient connectionClient) {
        this.connectionClient = connectionClient;
        this.pmitcAuth = PmitcAuth.getInstance();
    }

    /**
     * Returns true once the POST completes without an HttpResponseException. A forbidden response
     * means the access code was refused and yields false; any other HTTP failure propagates to the
     * caller unchanged.
     */
    public boolean associateToUser(CardAssociation cardAssociation) {
        String orgId = pmitcAuth.getOrgId();
        String endpoint =
                "secure/login/org/" + orgId + "/associate-card-to-user/v1";

        try {
            PmitcRequestHelper.jsonPostRequest(endpoint, cardAssociation, connectionClient, true);
        } catch (HttpResponseException e) {
            if (e.isForbidden()) {
                logger.debug("Association failed as access code is invalid");
                return false;
            } else {
                throw e;
            }
        }

        logger.debug("Card associated");

        return true;
    }

    /**
     * Unlike associateToUser, every HttpResponseException is logged and turned into false whatever
     * its status, so a caller cannot tell a refusal from other HTTP failures.
     */
    public boolean requestAccess(UserIdentifier userIdentifier) {
        String orgId = pmitcAuth.getOrgId();
        String endpoint = "secure/login/org/" + orgId + "/request-user-access/v1";

        try {
            PmitcRequestHelper.jsonPostRequest(endpoint, userIdentifier, connectionClient, true);
        } catch (HttpResponseException e) {
            logger.debug("Access request rejected");
            return false;
        }

        return true;
    }

}
