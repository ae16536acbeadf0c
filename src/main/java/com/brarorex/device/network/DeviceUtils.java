/*
 * Works out what a device job costs and how much account credit is left, and picks default paper
 * sizes by locale. getCreditRemaining adds up a job's copy, scan and fax costs from the given
 * price tables and subtracts the total from the transaction's balance and available credit. It
 * stores the result, together with the cheapest one-page price of each kind, in a
 * CreditRemainingResponse. That response decides whether more copying, scanning or faxing may go
 * on. Negative credit counts as unlimited, and every comparison goes through notEnoughCredit's
 * small tolerance. buildPriceLineCombinations expands paper sizes into PriceLine variants by
 * duplex and grayscale.
 */
package com.brarorex.device.network;

import com.brarorex.device.util.Locales;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUtils {

    /**
     * Paper size codes returned by the default paper size methods and usable as PriceLine paper
     * sizes.
     */
    public static final String PAPERSIZE_A4 = "A4";
    public static final String PAPERSIZE_A3 = "A3";
    public static final String PAPERSIZE_LETTER = "LETTER";
    public static final String PAPERSIZE_TABLOID = "11X17";

    private static final Logger logger = LoggerFactory.getLogger(DeviceUtils.class);
    
    public static boolean notEnoughCredit(double credit, double requiredCredit) {
        // Tolerate rounding error in the floating point. Credit and cost 
        // is displayed to two decimal places. For example 0.15 may be 
        // represented by 0.15000002 or 0.1495234
        double kTolerance = 0.0001;
        // For example, credit 0.14995 against 0.15 gives 0.15005, which is not less, so there is
        // enough. Credit 0.1498 gives 0.1499 < 0.15, so there is not enough.
        return credit + kTolerance < requiredCredit;
    }

    /**
     * copyCosts maps PriceLine keys to Double prices per page. A null table, scan model or fax
     * model makes that kind of work cost nothing, and a null job gives zero cost and zero pages.
     * txnDetails must not be null.
     */
    public static CreditRemainingResponse getCreditRemaining(
            ServerConnection.DeviceTransactionDetails txnDetails,
            Map copyCosts, ServerConnection.ScanCostModel scanCosts,
            ServerConnection.FaxCostModel faxCosts,
            ServerConnection.JobDetails job) 
    {

        // A failed transaction short-circuits to an all-zero response whose validity flag is
        // false, so every hasCreditFor check refuses.
        if (!txnDetails.isSuccess())
            return CreditRemainingResponse.createInvalidTransResponse();

        double jobCost = 0.0;
        int totalJobPages = 0;
        if (job != null) {
            jobCost = calculateJobCost(copyCosts, scanCosts, faxCosts, job);
            totalJobPages = job.getTotalPages();
        }

        // The copy minimum is the cheapest entry in the table. Scan and fax use each model's
        // calculateCost(1).
        double minPageCopyCost = copyCosts == null ? 0.0 : getMinimumPageCopyCost(copyCosts);
        double minPageScanCost = scanCosts == null ? 0.0 : scanCosts.calculateCost(1);
        double minPageFaxCost = faxCosts == null ? 0.0 : faxCosts.calculateCost(1);
        // The balance is not clamped, so a job costing more than the balance gives a negative
        // value.
        double balance = txnDetails.balance - jobCost;
        boolean costOverrun;
        double creditRemaining;
        // Negative available credit : unlimited
        if (txnDetails.availableCredit < 0.0) {
            // -1 is the marker that the hasCreditFor checks read as unlimited credit.
            creditRemaining = -1.0;
            costOverrun = false;
        }
        else {
            // For example, available credit 5.00 with a job cost of 5.20 gives costOverrun true
            // and creditRemaining max(0, -0.20) = 0.
            costOverrun = notEnoughCredit(txnDetails.availableCredit, jobCost);
            creditRemaining =
                    Math.max(0.0,
                            txnDetails.availableCredit - jobCost);
        }
        return new CreditRemainingResponse(true, balance, creditRemaining,
                jobCost, totalJobPages, minPageCopyCost,
                minPageScanCost, minPageFaxCost, costOverrun);
    }

    /**
     * Every value must be a Double, because of the cast. An empty map gives 0.0 rather than
     * leaving Double.MAX_VALUE. For example, prices 0.10 and 0.50 give 0.10.
     */
    private static double getMinimumPageCopyCost(Map priceLineCosts) {
        // Find the minimum size+grayscale+duplex combination.
        if (priceLineCosts.isEmpty())
            return 0.0;

        double minPageCost = Double.MAX_VALUE;
        for (final Object value : priceLineCosts.values()) {
            Double cost = (Double) value;
            minPageCost = Math.min(minPageCost, cost);
        }
        return minPageCost;
    }

    /**
     * Each kind of job line is priced only when its table or model is non-null; otherwise those
     * lines add nothing to the total.
     */
    private static double calculateJobCost(Map copyCosts,
            ServerConnection.ScanCostModel scanCosts, ServerConnection.FaxCostModel faxCosts,
            ServerConnection.JobDetails job) {
        double cost = 0.0;
        if (copyCosts != null)
            for (Iterator it  = job.getCopies().iterator(); it.hasNext(); ) {
                ServerConnection.CopyDetails copyDetails = (ServerConnection.CopyDetails) it.next();
                ServerConnection.PriceLine pl = copyDetails.getPriceLine();
                Double plCost = (Double) copyCosts.get(pl);
                // A copy line whose PriceLine has no entry is charged at the cheapest price in the
                // table. For example, 3 pages at a minimum of 0.10 add 0.30.
                if (plCost == null) {
                    double minPageCost = getMinimumPageCopyCost(copyCosts);
                    logger.warn("Unknown cost for: " + pl + " using minimum cost: " + minPageCost);
                    cost += copyDetails.getPages() * minPageCost;
                } else
                    cost += plCost.doubleValue() * copyDetails.getPages();
            }

        if (scanCosts != null)
            for (Iterator it  = job.getScans().iterator(); it.hasNext(); ) {
                ServerConnection.ScanJobDetails scanDetails = (ServerConnection.ScanJobDetails) it.next();
                // Each scan and fax entry adds whatever its model's calculateCost returns for that
                // entry's details.
                cost = cost + scanCosts.calculateCost(scanDetails);
                logger.debug(" cost = " + cost + " after increment " + scanCosts.calculateCost(scanDetails));
            }

        if (faxCosts != null)
            for (Iterator it  = job.getFaxes().iterator(); it.hasNext(); ) {
                ServerConnection.FaxJobDetails faxDetails = (ServerConnection.FaxJobDetails) it.next();
                cost = cost + faxCosts.calculateCost(faxDetails);
                logger.debug(" cost = " + cost + " after increment " + faxCosts.calculateCost(faxDetails));
            }


        logger.debug("Job cost: " + cost + " Job: " + job);
        return cost;
    }

    /**
     * Entries are made with duplex and grayscale both false, in the order the paper sizes are
     * iterated. Duplicate sizes give duplicate entries.
     */
    public static Collection<ServerConnection.PriceLine> buildPriceLineCombinations(Collection paperSizes,
            boolean grayscaleOnly, boolean simplexOnly) 
    {
        List<ServerConnection.PriceLine> requested = new ArrayList<ServerConnection.PriceLine>();

        // Permutation alg. Base case.
        for (Iterator it = paperSizes.iterator(); it.hasNext(); ) {
            String paperSize = (String) it.next();
            requested.add(new ServerConnection.PriceLine(paperSize, false, false));
        }
        // Each pass iterates over a copy, so adding entries during the loop avoids
        // ConcurrentModificationException and varies only the entries that existed before the
        // pass. For example, [A4, LETTER] gives 2 base entries, 4 after the duplex pass and 8
        // after the grayscale pass. Setting simplexOnly or grayscaleOnly skips the duplex or
        // grayscale pass, which halves the result.
        if (!simplexOnly) {
            // Add a duplex variant of each entry so far
            for (final ServerConnection.PriceLine pl : new ArrayList<ServerConnection.PriceLine>(requested))
                requested.add(new ServerConnection.PriceLine(
                        pl.getPaperSize(), true, pl.isGrayscale()));        
        }

        if (!grayscaleOnly) {
            // Add a grayscale variant of each entry so far
            for (final ServerConnection.PriceLine pl : new ArrayList<ServerConnection.PriceLine>(requested))
                requested.add(new ServerConnection.PriceLine(
                        pl.getPaperSize(), pl.isDuplex(), true));        
        }
        return requested;
    }


    /**
     * An immutable snapshot of one credit check. A creditRemaining below zero means unlimited
     * credit.
     */
    public static class CreditRemainingResponse {
        final boolean validTransaction;
        final double balance;
        final double creditRemaining;
        final double jobCost;
        final int totalPages;
        final double minCopyPageCost;
        final double minScanPageCost;
        final double minFaxPageCost;
        final boolean costOverrun;

        /**
         * The constructor is private, so responses come only from getCreditRemaining or
         * createInvalidTransResponse inside DeviceUtils.
         */
        private CreditRemainingResponse(boolean validTransaction,
                double balance, double creditRemaining,
                double jobCost, int totalPages, double minCopyPageCost, double minScanPageCost,
                double minFaxPageCost,
                boolean costOverrun) {
            this.validTransaction = validTransaction;
            this.balance = balance;
            this.creditRemaining = creditRemaining;
            this.jobCost = jobCost;
            this.totalPages = totalPages;            
            this.minCopyPageCost = minCopyPageCost;
            this.minScanPageCost = minScanPageCost;
            this.minFaxPageCost = minFaxPageCost;
            this.costOverrun = costOverrun;
        }
        
        private static CreditRemainingResponse createInvalidTransResponse() {
            return new CreditRemainingResponse(
                    false, 0.0, 0.0, 0.0, 0, 0.0, 0.0, 0.0, false);
        }

        public boolean hasValidTransaction() {
            return validTransaction;
        }

        public double getBalance() {
            return balance;
        }
        
        /**
         * The order of checks matters. Validity and unlimited credit come first. An overrun
         * refuses even when copying is free. Otherwise the remaining credit must cover one page at
         * the cheapest copy price; for example, 0.05 remaining against 0.10 gives 0.0501 < 0.10,
         * so copying is refused.
         */
        public boolean hasCreditForMoreCopying() {
            // Has valid transaction
            if (!validTransaction)
                return false;
            
            // Unlimited credit
            if (creditRemaining < 0.0) {
                logger.debug("Unlimited credit, allow copying.");
                return true;
            }
            // Cost overrun
            if (costOverrun) {
                logger.debug("Cost overrun, stop copying.");
                return false;
            }
            // Copying is free
            if (minCopyPageCost <= 0.0) {
            	logger.debug("Copying is free, allow.");
                return true;
            }
            // Enough credit to print one page?
            if (notEnoughCredit(creditRemaining, minCopyPageCost)) {
                logger.debug("Not enough credit to continue copying." +
                             " Credit remaining: " + creditRemaining +
                             " Job Cost: " + jobCost +
                             " Min copy page cost: " + minCopyPageCost);
                return false;
            }
            return true;
        }
        

        /**
         * Applies the same sequence of checks as copying, but uses the cheapest price of one
         * scanned page.
         */
        public boolean hasCreditForMoreScanning() {
            // Has valid transaction
            if (!validTransaction)
            	return false;
            
            // Unlimited credit
            if (creditRemaining < 0.0) {
            	logger.debug("Unlimited credit, allow scanning.");
            	return true;
            }
            // Cost overrun
            if (costOverrun) {
            	logger.debug("Cost overrun, stop scanning.");
            	return false;
            }
            // Scanning is free
            if (minScanPageCost <= 0.0) {
            	logger.debug("Scanning is free, allow.");
            	return true;
            }

            // Enough credit to scan one page?
            if (notEnoughCredit(creditRemaining, minScanPageCost)) {
            	logger.debug("Not enough credit to continue scanning." +
            			" Credit remaining: " + creditRemaining +
            			" Job Cost: " + jobCost +
            			" Min scan page cost: " + minScanPageCost);
            	return false;
            }
            return true;
        }
        
        /**
         * Applies the same sequence of checks as copying, but uses the cheapest price of one faxed
         * page.
         */
        public boolean hasCreditForMoreFaxing() {
            // Has valid transaction
            if (!validTransaction)
            	return false;
            
            // Unlimited credit
            if (creditRemaining < 0.0) {
            	logger.debug("Unlimited credit, allow faxing.");
            	return true;
            }
            // Cost overrun
            if (costOverrun) {
            	logger.debug("Cost overrun, stop faxing.");
            	return false;
            }
            
            // Faxing is free
            if (minFaxPageCost <= 0.0) {
            	logger.debug("Faxing is free, allow.");
            	return true;
            }
            
            // Enough credit to fax one page?
            if (notEnoughCredit(creditRemaining, minFaxPageCost)) {
            	logger.debug("Not enough credit to continue faxing." +
            			" Credit remaining: " + creditRemaining +
            			" Job Cost: " + jobCost +
            			" Min fax page cost: " + minFaxPageCost);
            	return false;
            }
            return true;
        }
        
        
        public boolean isCostOverrun() {
        	return costOverrun;
        }
        
        public double getCreditRemaining() {
            return this.creditRemaining;
        }

        public double getJobCost() {
            return this.jobCost;
        }
        
        public int getTotalPages() {
            return this.totalPages;
        }

        public double getMinCopyPageCost() {
            return this.minCopyPageCost;
        }

        @Override
        public String toString() {
           return new ToStringBuilder(this).
             append("valid-txn", validTransaction).
             	append("credit-remaining", this.creditRemaining).
             	append("balance", this.balance).
             	append("job-cost", this.jobCost).
             	append("total-pages", this.totalPages).
             	append("min-copy-page-cost", this.minCopyPageCost).
             	append("min-scan-page-cost", this.minScanPageCost).
             	append("min-fax-page-cost", this.minFaxPageCost).
             	append("cost-overrun", this.costOverrun).
             toString();
        }
    }

    /**
     * Returns A4 where the locale uses ISO paper sizes, and LETTER otherwise.
     */
    public static String getDefaultSmallPaperSize(String localeStr) {
        return Locales.isUsingIsoPaperSizes(localeStr) ? PAPERSIZE_A4 : PAPERSIZE_LETTER;
    }
    
    /**
     * Returns A3 where the locale uses ISO paper sizes, and 11X17 otherwise.
     */
    public static String getDefaultLargePaperSize(String localeStr) {
        return Locales.isUsingIsoPaperSizes(localeStr) ? PAPERSIZE_A3 : PAPERSIZE_TABLOID;
    }

}
