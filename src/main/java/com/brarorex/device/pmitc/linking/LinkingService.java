/*
 * Links this app to an organisation through a server-issued handle cached in linkHandle and shared
 * by all calls. The first call needing a handle requests one lazily; the handle is then shown as a
 * QR code or claimed with a user-entered code. Polling obtainTokenForRegistration exchanges it for
 * a register token whose token, org id and org name are stored in the PmitcAuth singleton.
 * Failures drop the cached handle so the next call starts over, except a 403 claim or a 404 poll,
 * which keep it.
 */
package com.brarorex.device.pmitc.linking;

import com.brarorex.device.network.HttpResponseException;
import com.brarorex.device.pmitc.DeviceName;
import com.brarorex.device.pmitc.PmitcAuth;
import com.brarorex.device.pmitc.PmitcConnectionClient;
import com.brarorex.device.pmitc.PmitcRequestHelper;
import com.brarorex.device.pmitc.datacenterregionalization.GetAvailableDataCentersResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkingService {

    private static final Logger logger = LoggerFactory.getLogger(LinkingService.class);

    private final PmitcConnectionClient connectionClient;
    private final PmitcAuth pmitcAuth;
    /**
     * Null means the next call requests a new handle from the server. It is cleared by
     * setInitialState, by any failed private jsonPostRequest, by non-403 claim errors and by
     * register-token polls that fail other than with 404.
     */
    private LinkHandle linkHandle;

    public LinkingService(PmitcConnectionClient connectionClient) {
        this.connectionClient = connectionClient;
        this.pmitcAuth = PmitcAuth.getInstance();
    }

    /**
     * Call this to abandon a linking attempt; the next getQrCode, claim or poll requests a new
     * handle.
     */
    public synchronized void setInitialState() {
        logger.debug("Setting initial state");
        linkHandle = null;
    }

    /**
     * Both the handle request and the QR request go through the private jsonPostRequest, so a
     * failure in either clears the handle.
     */
    public QrCode getQrCode(int widthPx){
        LinkHandle handle = getOrRetrieveAppLinkingHandle();
        return jsonPostRequest("public/linking/issue-qr-code/v1",
                new LinkingQrCodeRequest(handle, widthPx),
                QrCode.class);
    }

    /**
     * Returns false only on a 403; the handle is then kept so the user can retry with the same
     * handle. Exceptions other than HttpResponseException pass through without clearing it.
     */
    public boolean claimLinkingCode(String linkingCode) {
        LinkHandle handle = getOrRetrieveAppLinkingHandle();
        LinkingCodeClaim claim = new LinkingCodeClaim(handle.getId(), linkingCode);

        try {
            PmitcRequestHelper.jsonPostRequest("public/linking/claim-linking-code/v1",
                    claim, connectionClient, true);
        } catch (HttpResponseException e) {
            if (!e.isForbidden()) {
                // Drop the handle so a new one is requested next time
                linkHandle = null;
                throw e;
            }

            // 403 - invalid linking code
            logger.debug("Invalid linking code");
            return false;
        }
        return true;
    }

    /**
     * Returns true at once, with no server call, when PmitcAuth already holds a token. A 404 poll
     * returns false; other failures are logged and rethrown.
     */
    public boolean obtainTokenForRegistration() {
        if (!pmitcAuth.hasAuthToken()) {
            try {
                logger.debug("Obtaining registration token...");
                RegisterToken registerToken = getRegisterToken();
                pmitcAuth.setAuthToken(registerToken.getToken());
                pmitcAuth.setOrgId(registerToken.getOrgId());
                pmitcAuth.setOrgName(registerToken.getOrgName());

            } catch (NotLinkedException notLinkedException) {
                logger.debug("Unable to obtain registration token, app not yet linked");
                return false;
            } catch (Exception e) {
                logger.error("Error obtaining registration token", e);
                throw e;
            }
        }
        logger.debug("App linked");
        return true;
    }

    /**
     * The LinkHandle itself is the payload, so the body is {"linkingHandle": id}.
     */
    private RegisterToken getRegisterToken() throws NotLinkedException {
        LinkHandle handle = getOrRetrieveAppLinkingHandle();
        try {
            return PmitcRequestHelper.jsonPostRequest(
                    "public/linking/issue-register-token/v1",
                    handle, RegisterToken.class, connectionClient);

        } catch (HttpResponseException e) {
            // A 404 leaves linkHandle untouched, so the next poll reuses the same handle rather
            // than create a new one.
            if (isNotLinkedError(e)) {
                // not linked yet, keep the handle for the next request
                throw new NotLinkedException();
            }
            // other error
            dropHandle(handle);
            throw e;
        } catch (RuntimeException e) {
            // Failures that are not HTTP errors, such as connection errors, also discard the
            // handle.
            dropHandle(handle);
            throw e;
        }
    }

    /**
     * Compares by identity so a handle that another thread has already replaced is not cleared.
     */
    private synchronized void dropHandle(LinkHandle handle) {
        if (linkHandle == handle) {
            linkHandle = null;
        }
    }

    private boolean isNotLinkedError(HttpResponseException e) {
        // 404 - not linked yet
        return e.isResourceNotFound();
    }

    /**
     * The lock is held during the network call, so concurrent callers wait and share one new
     * handle instead of each requesting their own.
     */
    private LinkHandle getOrRetrieveAppLinkingHandle() {
        synchronized (this) {
            if (linkHandle == null) {
                linkHandle = jsonPostRequest("public/linking/new-handle/v1",
                        new LinkHandleRequest(DeviceName.get()), LinkHandle.class);
            }
            return linkHandle;
        }
    }

    /**
     * Never returns null: "" means no handle has been obtained yet.
     */
    public synchronized String getAppLinkingHandle() {
        if(linkHandle == null){
            return "";
        }
        return linkHandle.getId();
    }

    /**
     * Runs inside the lock when called from getOrRetrieveAppLinkingHandle, so a failed new-handle
     * request leaves linkHandle null.
     */
    private <T> T jsonPostRequest(String path, Object payload, Class<T> classOfT) {
        try {
            return PmitcRequestHelper.jsonPostRequest(path, payload, classOfT, connectionClient);
        } catch (Exception e) {
            // Every failure discards the cached handle.
            linkHandle = null;
            throw e;
        }
    }

    /**
     * The flag becomes the query value, e.g. true gives "...data-centers/v1?includeStaging=true";
     * this GET uses no linking handle.
     */
    public GetAvailableDataCentersResponse getDataCenters(boolean isPreviewRelease){
        return PmitcRequestHelper.jsonGetRequest("secure/data-center-regionalization/data-centers/v1?includeStaging="+isPreviewRelease,
                        GetAvailableDataCentersResponse.class, connectionClient);
    }
}
