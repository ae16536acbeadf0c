/*
 * Checks TrackingController's cost of a job mixing copies, scans and faxes against the server's
 * price rows and cost models, and when CreditRemaining allows more copying, scanning or faxing.
 */
package com.brarorex.device.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * How device use is priced from the server's cost answers, and when credit runs out.
 */
public class TrackingRulesTest {

    @Test
    public void copiesArePricedByPriceLineAndScansAndFaxesByVolume() {
        // Each row is a paper size, two flags and a page price; CopyDetails lines pick their row
        // by the same size and flags.
        List<List<Object>> rows = Arrays.asList(
                Arrays.<Object>asList("A4", false, false, 0.5),
                Arrays.<Object>asList("A4", false, true, 0.1),
                Arrays.<Object>asList("A4", true, true, 0.08));
        Map<PriceLine, Double> costs = PriceLine.fromListOfLists(rows);
        JobDetails job = new JobDetails();
        job.appendCopyDetails(new CopyDetails("A4", false, false, 2));
        job.appendCopyDetails(new CopyDetails("A4", true, true, 4));
        // A line the server was not asked about costs the cheapest known page.
        job.appendCopyDetails(new CopyDetails("A3", false, true, 1));
        job.appendScanDetails(new ScanJobDetails("", 60));
        job.appendFaxDetails(new FaxJobDetails("", 3));

        // Scans: 50 pages at 0.02, then 10 at the volume price 0.01; faxes have no volume limit.
        double cost = TrackingController.calculateJobCost(costs, new ScanCostModel(0.02, 50, 0.01),
                new FaxCostModel(0.15, -1, 0.0), job);

        // 2*0.5 + 4*0.08 + 0.08 + 1.1 + 0.45 = 2.95, where 1.1 is 50*0.02 + 10*0.01 for the 60
        // scanned pages and 0.45 is 3 faxes at 0.15.
        assertEquals(2 * 0.5 + 4 * 0.08 + 0.08 + 1.1 + 0.45, cost, 1e-9);
    }

    @Test
    public void creditRunsOutBelowTheCheapestPageOrOnOverrunButNeverWhenUnrestricted() {
        // With 0.05 left, copying at 0.08 and faxing at 0.15 are refused while scanning at 0.02 is
        // allowed.
        CreditRemaining low = new CreditRemaining(true, 0.05, 0.05, 0.08, 0.02, 0.15, false);
        assertFalse(low.hasCreditForMoreCopying());
        assertTrue(low.hasCreditForMoreScanning());
        assertFalse(low.hasCreditForMoreFaxing());

        // Credit 5 covers a page, yet the true last flag still refuses copying.
        CreditRemaining overrun = new CreditRemaining(true, 5, 5, 0.08, 0.02, 0.15, true);
        assertFalse(overrun.hasCreditForMoreCopying());

        // Differs from the overrun case only in its second and third values, -20 and -1, and then
        // copying and faxing are allowed despite the negative amount.
        CreditRemaining unrestricted = new CreditRemaining(true, -20, -1, 0.08, 0.02, 0.15, true);
        assertTrue(unrestricted.hasCreditForMoreCopying());
        assertTrue(unrestricted.hasCreditForMoreFaxing());
    }
}
