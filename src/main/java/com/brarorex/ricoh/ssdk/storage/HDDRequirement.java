/*
 * Enforces that the device has usable external storage: enforce powers on the hard disk, then asks
 * for its availability, and throws PrinterNotSupportedException with the hddUndetected message
 * when the answer is negative.
 */
package com.brarorex.ricoh.ssdk.storage;

import android.content.Context;

import com.brarorex.device.InitialisationException;
import com.brarorex.device.PrinterNotSupportedException;
import com.brarorex.ricoh.ssdk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDDRequirement {
    private static final Logger logger = LoggerFactory.getLogger(HDDRequirement.class);

    private final String homeDirectory;

    public HDDRequirement(final String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    /**
     * Synchronized so calls on one instance run one at a time; an InitialisationException from the
     * availability check, raised for no reply or an error, passes straight through.
     */
    public synchronized void enforce(final Context context) throws InitialisationException {
        final HDDBoot boot = new HDDBoot(context);
        boot.boot();

        final ExternalStorageBroadcast externalStorageBroadcast =
                new ExternalStorageBroadcast(context, homeDirectory);

        if (!externalStorageBroadcast.isExternalStorageAvailable()) {
            logger.debug("Device does not have a HDD, prompt error message.");
            throw new PrinterNotSupportedException(context.getString(R.string.hddUndetected));
        }
    }
}
