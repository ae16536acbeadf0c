/*
 * Holds the session state for whoever is logged in to the device: the user's details and password,
 * the login time, a guest flag, a count of auto-released jobs and four permission flags for
 * copying, scanning, faxing and printing. Everything lives in one lazily created singleton, and
 * every method that reads or writes session state is synchronized on it, so readers never see a
 * half-applied login or logout. loginUser fills in the user fields and logoutUser clears them all
 * together and also passes a null user token to PmitcAuth. The permission flags and job count are
 * set separately through their setters and are not touched by login or logout.
 */
package com.brarorex.device.controller;

import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.network.ClientException;
import com.brarorex.device.pmitc.PmitcAuth;
import com.brarorex.util.Redact;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientGlobal
{
    private static final Logger logger = LoggerFactory.getLogger(ClientGlobal.class);
    /**
     * Shared singleton; created on first getInstance call and never replaced.
     */
    private static ClientGlobal instance;
    /**
     * Null exactly when no user is logged in; isUserLoggedIn and all the name getters key off this
     * field.
     */
    private UserDetails loggedInUserDetails;
    /**
     * -1 means auto release is off; any other value, including the initial 0, makes
     * isAutoReleaseEnabled return true.
     */
    private int autoReleasedJobs;
    private boolean isCopyingPermitted;
    private boolean isScanningPermitted;
    private boolean isFaxingPermitted;
    private boolean isPrintingPermitted;
    /**
     * Epoch milliseconds of the last login, or -1 when nobody is logged in.
     */
    private long loggedInTime = -1;
    private String loggedInPassword;
    private boolean loggedInAsGuest;

    /**
     * Synchronized on the class, so two threads racing on first use still get the same instance.
     */
    public static synchronized ClientGlobal getInstance()
    {
        ClientGlobal result = instance;

        if (result == null)
        {
            result = instance = new ClientGlobal();
        }

        return result;
    }

    private ClientGlobal()
    {
    }

    /**
     * Returns an empty string rather than null when no user is logged in.
     */
    public final synchronized String getLoggedInUserName()
    {
        UserDetails userDetails = getLoggedInUserDetails();

        return userDetails == null ? "" : userDetails.username;
    }
    
    /**
     * A login with a null password, or no login at all, comes back as an empty string.
     */
    public final synchronized String getLoggedInPassword()
    {
        return StringUtils.defaultString(loggedInPassword, "");
    }
    
    /**
     * Replaces any previous session without clearing it first, so calling this twice simply
     * overwrites the user, password and time.
     */
    public final synchronized void loginUser(UserDetails userDetails, String password, String loginMethod)
    {
        if (userDetails == null)
        {
            // A null user is rejected before any field changes, leaving the current session
            // intact.
            throw new ClientException("User details is null");
        }

        loggedInUserDetails = userDetails;
        loggedInPassword = password;
        loggedInTime = System.currentTimeMillis();
        // Guest only when both conditions hold: loginMethod "AUTO_LOGIN" with guest access
        // disabled gives false, and any other method gives false regardless of the setting.
        loggedInAsGuest = "AUTO_LOGIN".equals(loginMethod) && SystemConfig.getInstance().isGuestAccessEnabled();
    }

    public final synchronized boolean isUserLoggedIn()
    {
        return loggedInUserDetails != null;
    }

    /**
     * Does nothing when no user is logged in, so repeated calls are harmless.
     */
    public synchronized void logoutUser()
    {
        UserDetails userDetails = getLoggedInUserDetails();

        if (userDetails == null)
        {
            return;
        }

        // Milliseconds since login; the log divides by 1000 with integer division, so 90500 ms
        // shows as 90 secs.
        long timeInMilliSecs = System.currentTimeMillis() - loggedInTime;
        
        logger.debug("User: {} logged out after {} secs.", 
                Redact.redactEmail(userDetails.username), timeInMilliSecs / 1000);

        // Password, user, time and guest flag are reset together so a later login starts from a
        // blank session.
        loggedInPassword = null;
        loggedInUserDetails = null;
        loggedInTime = -1;
        loggedInAsGuest = false;

        PmitcAuth.getInstance().setUserToken(null);
    }

    public final synchronized UserDetails getLoggedInUserDetails()
    {
        return (loggedInUserDetails);
    }

    /**
     * Prefers the full name, falling back to the username when the full name is null, empty or
     * whitespace only, and to an empty string with no user.
     */
    public synchronized String getDisplayableUserName()
    {
        if (loggedInUserDetails != null)
        {
            if (StringUtils.isNotBlank(loggedInUserDetails.fullName))
            {
                return loggedInUserDetails.fullName;
            }
            else
            {
                return loggedInUserDetails.username;
            }
        }

        return "";
    }

    @Override
    public String toString()
    {
        // Only the job count, permission flags, login time and user details are written out; the
        // password and guest flag are left out.
        return new ToStringBuilder(this)
                .append("autoReleasedJobs", autoReleasedJobs)
                .append("isCopyingPermitted", isCopyingPermitted)
                .append("isFaxingPermitted", isFaxingPermitted)
                .append("isPrintingPermitted", isPrintingPermitted)
                .append("isScanningPermitted", isScanningPermitted)
                .append("loggedInTime", loggedInTime)
                .append("loggedInUserDetails", loggedInUserDetails)
                .toString();
    }

    public synchronized int getAutoReleasedJobs()
    {
        return autoReleasedJobs;
    }

    public synchronized void setAutoReleasedJobs(int autoReleasedJobs)
    {
        this.autoReleasedJobs = autoReleasedJobs;
    }

    /**
     * Only the exact value -1 counts as disabled.
     */
    public synchronized boolean isAutoReleaseEnabled()
    {
        return autoReleasedJobs != -1;
    }

    public synchronized boolean isCopyingPermitted()
    {
        return isCopyingPermitted;
    }

    public synchronized void setCopyingPermitted(boolean isCopyingPermitted)
    {
        this.isCopyingPermitted = isCopyingPermitted;
    }

    public synchronized boolean isScanningPermitted()
    {
        return isScanningPermitted;
    }

    public synchronized void setScanningPermitted(boolean isScanningPermitted)
    {
        this.isScanningPermitted = isScanningPermitted;
    }

    public synchronized boolean isFaxingPermitted()
    {
        return isFaxingPermitted;
    }

    public synchronized void setFaxingPermitted(boolean isFaxingPermitted)
    {
        this.isFaxingPermitted = isFaxingPermitted;
    }

    public synchronized boolean isPrintingPermitted()
    {
        return isPrintingPermitted;
    }

    public synchronized void setPrintingPermitted(boolean isPrintingPermitted)
    {
        this.isPrintingPermitted = isPrintingPermitted;
    }

    public synchronized boolean isLoggedInAsGuest()
    {
        return loggedInAsGuest;
    }
}
