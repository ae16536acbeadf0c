/*
 * Keeps the latest device status and pushes it to the server on a short-lived daemon thread, with
 * an optional periodic timer that resends it so the server stays current. updateDeviceStatusSafe
 * stores the four status values under the object's lock and then triggers a send. The timer path
 * first checks lastStatusSent and backs off if a send went out recently. The statusSendInProgress
 * flag, guarded by the same lock, lets at most one sender thread run at a time; requests that
 * arrive meanwhile are dropped, not queued. Each send compares the config timestamp the server
 * returns with the one in SystemConfig and asks the Controller to reconfigure when they differ or
 * none came back.
 */
package com.brarorex.device.controller;

import com.brarorex.device.init.SystemConfig;
import com.brarorex.device.network.ConnectionException;
import com.brarorex.device.network.InvalidServerSessionException;
import com.brarorex.device.network.ServerConnection;
import com.brarorex.device.util.SimpleTimer;
import com.brarorex.util.Redact;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StatusUpdater {

    /**
     * Four-minute tick; since a tick is skipped when the last send was under two minutes ago, a
     * tick sends only if nothing went out in that window.
     */
    private static final long POLL_PERIOD_MILLIS = 240000l;
    private static final Logger logger = LoggerFactory.getLogger(StatusUpdater.class);

    /**
     * Wall-clock milliseconds of the last send attempt, stamped by both send paths; 0 means none
     * yet, so the first tick is never throttled.
     */
    private long lastStatusSent = 0;
    private boolean statusInUse = false;
    private boolean statusInError = false;
    /**
     * Null until the first update, then always trimmed to non-null; a blank value stops any send.
     */
    private String statusDesc = null;
    private boolean statusIsRemoteLogging = false;
    /**
     * True from the moment a sender thread is scheduled until that thread's finally block clears
     * it; only touched while holding this object's lock.
     */
    private boolean statusSendInProgress = false;

    /**
     * Null when polling is disabled, which makes start, stop and shutdown do nothing.
     */
    @Nullable
    private final SimpleTimer timer;

    StatusUpdater(boolean pollingEnabled) {
        if (pollingEnabled) {
            timer = new SimpleTimer(
                    () -> {
                        // Caught here so a failed tick is only logged and does not escape into the
                        // timer.
                        try {
                            resendLastStatusIfRequired();
                        } catch (Exception e) {
                            logger.error("Error occurred when updating status.", e);
                        }
                    },
                    POLL_PERIOD_MILLIS
            );
        } else {
            timer = null;
        }
    }

    public void start() {
        if (timer != null) {
            logger.debug("Starting polling");
            timer.start();
        }
    }

    void stop() {
        if (timer != null) {
            timer.stop();
            logger.debug("Stopped polling");
        }
    }

    public void shutdown() {
        if (timer != null) {
            logger.debug("Shutdown polling");
            timer.shutdown();
        }
    }

    /**
     * This method is used to send the device status to the server.  It caches the status, so that the periodic
     * resend can keep the server up to date.
     */
    void updateDeviceStatusSafe(boolean whoInUse, boolean inError, String statusDesc1, boolean isRemoteLogging) {
        // Written together under the lock so a concurrent send never copies a mix of old and new
        // values.
        synchronized (this) {
            this.statusInUse = whoInUse;
            this.statusInError = inError;
            statusDesc = StringUtils.trimToEmpty(statusDesc1);
            statusIsRemoteLogging = isRemoteLogging;
        }

        // The status may contain the user's e-mail address, so redact it before logging.
        logger.debug("Update device status: {}{}{}, Version: {}",
                Redact.redactEmail(statusDesc1),
                (whoInUse ? ", In use" : ""),
                (inError ? ", In error" : ""),
                Controller.getInstance().getVersion());

        // If a send is already running this returns without sending, so the new values go out on
        // the next tick or update.
        resendLastStatusAndCheckIfReconfigurationRequired();
    }

    /**
     * Called periodically from the timer defined above.
     */
    private void resendLastStatusIfRequired() {
        synchronized (this) {
            if (statusSendInProgress) {
                logger.debug("Status send is in progress, don't send (A).");
                return;
            }

            // Example: after a send at time T, ticks before T + 120000 return here; stamping
            // lastStatusSent before leaving the lock makes an overlapping tick back off too.
            if (System.currentTimeMillis() < lastStatusSent + 120000) {
                // If it's been updated recently don't spam the server.
                logger.debug("Status updated recently, don't do it again yet.");
                return;
            }

            lastStatusSent = System.currentTimeMillis();
        }

        // We haven't sent a status update for more than two minutes.
        resendLastStatusAndCheckIfReconfigurationRequired();
    }

    /**
     * Call the remote procedure to update the status on a background thread, and flag a reconfiguration if the
     * server's configuration has changed.
     */
    private void resendLastStatusAndCheckIfReconfigurationRequired() {
        final boolean whoInUse;
        final boolean inError;
        final String statusDesc;
        final boolean isRemoteLogging;

        // Copied into locals under the lock so the sender thread works on one consistent snapshot
        // even if the fields change meanwhile.
        synchronized (this) {
            if (statusSendInProgress) {
                logger.debug("Status send is in progress, don't send (B).");
                return;
            }

            whoInUse = this.statusInUse;
            inError = this.statusInError;
            statusDesc = this.statusDesc;
            isRemoteLogging = this.statusIsRemoteLogging;
            
            // Before the first update statusDesc is null, so timer ticks send nothing until a
            // status has been set.
            if (StringUtils.isBlank(statusDesc)) {
                logger.debug("Status is blank, don't send.");
                return;
            }

            lastStatusSent = System.currentTimeMillis();

            // Set last inside the lock so every return above leaves the flag false; the thread's
            // outer finally is what clears it.
            statusSendInProgress = true;
        }

        final Thread t = new Thread(() -> {
            try {
                // Early returns here still pass through the outer finally, so the in-progress flag
                // is cleared even when nothing is sent.
                ServerConnection currentConnection = Controller.getInstance().getConnection();
                if (currentConnection == null) {
                    logger.debug("Connection not initialised, do not send status update: {}", statusDesc);
                    return;
                }

                if (!currentConnection.isConnectionAvailable()) {
                    logger.debug("No network available, do not attempt status update");
                    return;
                }

                ServerConnection pc = null;
                String newConfigLastUpdated = null;
                String prevConfigLastUpdated = null;

                try {
                    final SystemConfig systemConfig = SystemConfig.getInstance();

                    // The duplicate, not the shared connection, is used by this thread and is
                    // closed in the finally below.
                    pc = currentConnection.duplicate();

                    try {
                        newConfigLastUpdated = pc.updateDeviceStatus(whoInUse, inError, statusDesc, isRemoteLogging);
                    } catch (InvalidServerSessionException e) {
                        logger.debug("Unable to update status as server session is invalid, creating new session and attempting update status again");
                        closeConnection(pc);
                        pc = createNewSessionAndDuplicateConnection();
                        newConfigLastUpdated = pc.updateDeviceStatus(whoInUse, inError, statusDesc, isRemoteLogging);
                    } catch (ConnectionException e) {
                        // Swallowed so newConfigLastUpdated stays null, which the check below
                        // treats as needing reconfiguration.
                        logger.warn("Unable to update status on server, assume restart required.", e);
                    }

                    // Check whether a reconfiguration is required.
                    prevConfigLastUpdated = systemConfig.getConfigLastUpdated();

                    logger.debug("Checking if config update required. Prev: {} New: {}", prevConfigLastUpdated, newConfigLastUpdated);

                    // A null result clears the stored timestamp and always flags reconfiguration;
                    // otherwise a flag is raised only when both values are non-blank and differ,
                    // e.g. stored "A" and returned "B" stores "B" and flags, while a blank stored
                    // value changes nothing.
                    if (newConfigLastUpdated == null) {

                        // Impossible to work out if reconfiguration is required, so reconfigure now.
                        systemConfig.setConfigLastUpdated(null);
                        Controller.getInstance().setReconfigurationRequired();
                    } else if (StringUtils.isNotBlank(prevConfigLastUpdated) && StringUtils.isNotBlank(newConfigLastUpdated) && !prevConfigLastUpdated.equals(newConfigLastUpdated)) {

                        // We've checked and reconfiguration is required
                        systemConfig.setConfigLastUpdated(newConfigLastUpdated);
                        Controller.getInstance().setReconfigurationRequired();
                    }
                } catch (Exception e) {
                    logger.debug("Unable to update status on server and check for reconfiguration.", e);
                } finally {
                    // Closes whichever connection pc holds, the first duplicate or the retry's
                    // replacement, and is a no-op if duplicate() itself failed.
                    closeConnection(pc);
                }
            } finally {
                // Inside the lambda this is the enclosing StatusUpdater, so this takes the same
                // lock as the methods above.
                synchronized (this) {
                    statusSendInProgress = false;
                }
            }

            logger.debug("Status update completed");
        }, "StatusUpdateSender-" + System.currentTimeMillis());

        // Daemon so a pending send does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    private ServerConnection createNewSessionAndDuplicateConnection() {
        Controller.getInstance().createNewServerSession();
        // The returned duplicate belongs to the caller, which must close it.
        return Controller.getInstance().getConnection().duplicate();
    }

    private void closeConnection(ServerConnection pc) {
        // Ensure the connection is closed
        if (pc != null) {
            try {
                // Close failures are logged and swallowed so they never hide the outcome of the
                // send.
                pc.close();
            } catch (Exception e) {
                logger.error("Unable to close connection", e);
            }
        }
    }
}
