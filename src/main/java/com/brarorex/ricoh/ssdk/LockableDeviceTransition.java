/*
 * Reference counts a device-side prevention by lock id, so several callers share one prevent
 * broadcast. The allow broadcast goes out only after the last id is released. Subclasses supply
 * the broadcasts and logger. prevent records an id only if a lock is already held or the new
 * prevent broadcast succeeds.
 */
package com.brarorex.ricoh.ssdk;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public abstract class LockableDeviceTransition {
    private final Set<String> lockIds = new HashSet<>();

    /**
     * Because the method itself is synchronized, the monitor is held across sendPreventBroadcast,
     * so concurrent callers wait and only the first sends the broadcast. Example: ids "a" then "b"
     * give one broadcast and a set of two.
     */
    public synchronized boolean prevent(Context context, String lockId) {
        synchronized (this) {
            if (!lockIds.isEmpty()) {
                getLogger().debug("Not sending prevent broadcast for lockId '{}', as existing prevent broadcast already sent by this app, existing lockIds: '{}'", lockId, lockIds);
                lockIds.add(lockId);
                return true;
            }
        }

        getLogger().debug("Sending prevent broadcast. lockId: '{}'", lockId);
        boolean result = sendPreventBroadcast(context);
        getLogger().debug("Result of prevent broadcast = {}. lockId: '{}'", result, lockId);
        if (result) {
            synchronized (this) {
                lockIds.add(lockId);
            }
        }
        return result;
    }



    /**
     * An unknown id sends nothing, and so does releasing "a" while "b" remains; the allow
     * broadcast goes out only when the set becomes empty. The same id added twice is stored once,
     * so one allow releases it.
     */
    public synchronized void allow(Context context, String lockId) {
        synchronized (this) {
            if (!lockIds.contains(lockId)) {
                getLogger().debug("Ignoring allow request for lockId '{}' never issued the prevent broadcast", lockId);
                return;
            }

            lockIds.remove(lockId);

            if (!lockIds.isEmpty()) {
                getLogger().debug("Ignoring allow request for lockId '{}' as  lockIds still remain ('{}')", lockId, lockIds);
                return;
            }
        }

        getLogger().debug("Sending allow broadcast. lockId: '{}'", lockId);
        sendAllowBroadcast(context);
    }

    protected abstract boolean sendPreventBroadcast(Context context);

    protected abstract void sendAllowBroadcast(Context context);

    protected abstract Logger getLogger();

    /**
     * True while at least one lock id is held.
     */
    protected synchronized boolean isPrevented() {
        return !lockIds.isEmpty();
    }
}
