/*
 * Holds one immutable credit-check result and decides, separately for copying, scanning and
 * faxing, whether another page may be processed. The three hasCreditFor methods apply the same
 * checks in the same order: an invalid transaction denies, negative credit remaining means
 * unlimited and allows, a cost overrun denies, a zero or negative minimum page cost allows, and
 * otherwise the comparison is handed to TrackingController.notEnoughCredit. Only the minimum-cost
 * field matching the job type differs between them.
 */
package com.brarorex.device.tracking;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CreditRemainingResponse {
    private static final Logger logger = LoggerFactory.getLogger(CreditRemainingResponse.class);

    /**
     * When false, every hasCreditFor method returns false before any other field is read.
     */
    private final boolean validTransaction;
    private final double balance;
    /**
     * A negative value is treated as unlimited credit by all three hasCreditFor methods, and that
     * check outranks costOverrun.
     */
    private final double creditRemaining;
    private final double minCopyPageCost;
    private final double minScanPageCost;
    private final double minFaxPageCost;
    private final boolean costOverrun;

    CreditRemainingResponse(boolean validTransaction, double balance,
                            double creditRemaining, double minCopyPageCost,
                            double minScanPageCost, double minFaxPageCost,
                            boolean costOverrun) {
        this.validTransaction = validTransaction;
        this.balance = balance;
        this.creditRemaining = creditRemaining;
        this.minCopyPageCost = minCopyPageCost;
        this.minScanPageCost = minScanPageCost;
        this.minFaxPageCost = minFaxPageCost;
        this.costOverrun = costOverrun;
    }

    /**
     * Builds the response used when there is no valid transaction: every hasCreditFor method
     * returns false at its first check and getBalance returns 0.
     */
    static CreditRemainingResponse createInvalidTransactionResponse() {
        return new CreditRemainingResponse(false, 0f, 0f, 0f, 0f, 0f, false);
    }

    boolean hasValidTransaction() {
        return validTransaction;
    }

    public double getBalance() {
        return balance;
    }

    boolean hasCreditForMoreCopying() {
        if (!validTransaction) return false;
        // Checked before costOverrun, so creditRemaining -1 with costOverrun true still returns
        // true; moving this below the overrun check would change that result.
        if (creditRemaining < 0f) {
            logger.debug("Unlimited credit, allow copying.");
            return true;
        }
        if (costOverrun) {
            logger.debug("Cost overrun, stop copying.");
            return false;
        }
        // Free pages are allowed even with nothing left: creditRemaining 0 with minCopyPageCost 0
        // returns true here without reaching the credit comparison.
        if (minCopyPageCost <= 0f) {
            logger.debug("Copying is free, allow.");
            return true;
        }
        // Only reached when credit is finite, there is no overrun and the page has a positive
        // cost; the threshold itself is decided by TrackingController.
        if (notEnoughCredit(creditRemaining, minCopyPageCost)) {
            logger.debug("Not enough credit to continue copying. Credit remaining: {} Min copy cost: {}",
                    creditRemaining, minCopyPageCost);
            return false;
        }
        return true;
    }

    /**
     * Same order of checks as copying, using minScanPageCost.
     */
    boolean hasCreditForMoreScanning() {
        if (!validTransaction) return false;
        if (creditRemaining < 0f) {
            logger.debug("Unlimited credit, allow scanning.");
            return true;
        }
        if (costOverrun) {
            logger.debug("Cost overrun, stop scanning.");
            return false;
        }
        if (minScanPageCost <= 0f) {
            logger.debug("Scanning is free, allow.");
            return true;
        }
        if (notEnoughCredit(creditRemaining, minScanPageCost)) {
            logger.debug("Not enough credit to continue scanning. Credit remaining: {} Min scan cost: {}",
                    creditRemaining, minScanPageCost);
            return false;
        }
        return true;
    }

    /**
     * Same order of checks as copying, using minFaxPageCost.
     */
    boolean hasCreditForMoreFaxing() {
        if (!validTransaction) return false;
        if (creditRemaining < 0f) {
            logger.debug("Unlimited credit, allow faxing.");
            return true;
        }
        if (costOverrun) {
            logger.debug("Cost overrun, stop faxing.");
            return false;
        }
        if (minFaxPageCost <= 0f) {
            logger.debug("Faxing is free, allow.");
            return true;
        }
        if (notEnoughCredit(creditRemaining, minFaxPageCost)) {
            logger.debug("Not enough credit to continue faxing. Credit remaining: {} Min fax cost: {}",
                    creditRemaining, minFaxPageCost);
            return false;
        }
        return true;
    }

    boolean isCostOverrun() {
        return costOverrun;
    }

    /**
     * The parameters shadow the fields so each caller chooses which minimum page cost is compared.
     */
    private boolean notEnoughCredit(double creditRemaining, double minPageCost) {
        return TrackingController.notEnoughCredit(creditRemaining, minPageCost);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("valid-txn", validTransaction)
                .append("credit-remaining", creditRemaining)
                .append("balance", balance)
                .append("min-copy-page-cost", minCopyPageCost)
                .append("min-scan-page-cost", minScanPageCost)
                .append("min-fax-page-cost", minFaxPageCost)
                .append("cost-overrun", costOverrun)
                .toString();
    }
}
