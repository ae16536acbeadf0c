// Stand-in of the printer SDK: an authentication provider of the device's AAA service.
package com.ricoh.auth.provider;

import com.ricoh.auth.Credential;
import com.ricoh.auth.User;

import java.util.UUID;

public abstract class AAAProvider {
    private volatile String sessionId;

    public abstract String getName();

    public abstract boolean start();

    public abstract void stop();

    public abstract User getUser();

    public abstract Credential getCredential();

    public abstract byte[] getCert();

    public abstract byte[] sign(byte[] data);

    /** Opens a device session for the provider's current user. */
    public boolean openSession() {
        User user = getUser();
        if (user == null || user.isEmpty()) {
            return false;
        }
        sessionId = UUID.randomUUID().toString();
        return true;
    }

    public void closeSession() {
        sessionId = null;
    }

    public String getSessionId() {
        return sessionId;
    }
}
