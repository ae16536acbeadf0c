/*
 * Holds a snapshot of a user's credit state and answers whether copying, scanning or faxing may
 * continue. The three hasCreditFor methods run the same ordered checks and differ only in which
 * minimum page cost they use. An invalid transaction refuses, a negative creditRemaining counts as
 * unlimited and allows, a cost overrun refuses, and a zero or negative minimum cost allows.
 * Otherwise the final comparison is delegated to TrackingController.notEnoughCredit. All fields
 * are final, so each updated state needs a new instance.
 */
package com.brarorex.device.tracking;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the remaining credit on a user's account.
 */
class CreditRemaining {

  private static final Logger logger = LoggerFactory.getLogger(CreditRemaining.class);

  private final boolean validTransaction;
  private final double balance;
  private final double creditRemaining;
  private final double minCopyPageCost;
  private final double minScanPageCost;
  private final double minFaxPageCost;
  private final boolean costOverrun;

  CreditRemaining(
      boolean validTransaction,
      double balance,
      double creditRemaining,
      double minCopyPageCost,
      double minScanPageCost,
      double minFaxPageCost,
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
   * With validTransaction false, every hasCreditFor method returns false at its first check,
   * whatever the other zero values.
   */
  static CreditRemaining createInvalidTransactionResponse() {
    return new CreditRemaining(false, 0, 0, 0, 0, 0, false);
  }

  boolean hasValidTransaction() {
    return validTransaction;
  }

  public double getBalance() {
    return balance;
  }

  /**
   * Checks whether the user has enough credit to copy more pages.
   *
   * @return Whether the user has enough credit to copy more pages.
   */
  boolean hasCreditForMoreCopying() {
    if (!validTransaction) {
      return false;
    }

    // Checked before costOverrun, so unlimited credit wins: creditRemaining -1 with costOverrun
    // true still allows copying.
    if (creditRemaining < 0) {
      logger.debug("Unlimited credit, allow copying.");
      return true;
    }

    if (costOverrun) {
      logger.debug("Cost overrun, stop copying.");
      return false;
    }

    // Reached only with limited credit and no overrun; a minimum cost of 0 allows copying even
    // when creditRemaining is 0.
    if (minCopyPageCost <= 0) {
      logger.debug("Copying is free, allow.");
      return true;
    }

    if (notEnoughCredit(creditRemaining, minCopyPageCost)) {
      logger.debug("Not enough credit to continue copying. Credit remaining: {} Min copy cost: {}",
          creditRemaining, minCopyPageCost);
      return false;
    }

    return true;
  }

  /**
   * Checks whether the user has enough credit to scan more pages.
   *
   * @return Whether the user has enough credit to scan more pages.
   */
  boolean hasCreditForMoreScanning() {
    // Same order of checks as copying, using minScanPageCost.
    if (!validTransaction) {
      return false;
    }

    if (creditRemaining < 0) {
      logger.debug("Unlimited credit, allow scanning.");
      return true;
    }

    if (costOverrun) {
      logger.debug("Cost overrun, stop scanning.");
      return false;
    }

    if (minScanPageCost <= 0) {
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
   * Checks whether the user has enough credit to fax more pages.
   *
   * @return Whether the user has enough credit to fax more pages.
   */
  boolean hasCreditForMoreFaxing() {
    // Same order of checks as copying, using minFaxPageCost.
    if (!validTransaction) {
      return false;
    }

    if (creditRemaining < 0) {
      logger.debug("Unlimited credit, allow faxing.");
      return true;
    }

    if (costOverrun) {
      logger.debug("Cost overrun, stop faxing.");
      return false;
    }

    if (minFaxPageCost <= 0) {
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

  /**
   * Exposes the flag that each hasCreditFor method tests only after the unlimited-credit check.
   */
  boolean isCostOverrun() {
    return costOverrun;
  }

  /**
   * Wraps the shared static check so all three hasCreditFor methods use one comparison rule; the
   * parameter shadows the field of the same name.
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
