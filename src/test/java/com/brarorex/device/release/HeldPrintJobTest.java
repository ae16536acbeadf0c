/*
 * Parses a held job's JSON with Gson and checks what the job and a PrintSettingsUpdate made from
 * its settings report: an empty account id for a personal account, modifications because grayscale
 * differs between settings and originalSettings, and the copies and duplex values carried over.
 */
package com.brarorex.device.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class HeldPrintJobTest {

    /**
     * Single quotes and unquoted names, which Gson's fromJson(String) accepts.
     */
    private static final String JOB = "{jobId:'7', documentName:'report.pdf', numPages:3, cost:1.5,"
            + " settings:{account:{isPersonal:true}, grayscale:true, duplex:false, copies:2, paperSize:'A4'},"
            + " originalSettings:{account:{isPersonal:true}, grayscale:false, duplex:false, copies:2, paperSize:'A4'},"
            + " settingsEditable:{grayscale:true, duplex:true, copies:true, account:false}}";

    @Test
    public void jobFromServerReportsPersonalAccountAndModifiedSettings() {
        HeldPrintJob job = new Gson().fromJson(JOB, HeldPrintJob.class);

        assertEquals("", job.getAccountId());
        // Only grayscale differs: true in settings, false in originalSettings.
        assertTrue(job.hasModifications());
        assertTrue(job.isEditable());

        PrintSettingsUpdate update = PrintSettingsUpdate.from(job.getSettings());
        // A personal account still counts as an account update, with the empty id.
        assertTrue(update.isAccountUpdated());
        assertEquals("", update.getAccountId());
        assertEquals(Integer.valueOf(2), update.getCopies());
        assertFalse(update.getDuplex());
    }
}
