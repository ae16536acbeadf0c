package com.brarorex.device.tracking;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Data transfer object representing metadata received regarding a device transaction. These details
 * are persisted to disk.
 */
public class DeviceTransactionDetails {

  /**
   * Transaction status
   */
  public String status;

  /**
   * An optional message to describe the transaction status.
   */
  private String statusMessage;

  /**
   * The transaction ID.
   */
  String transactionId;

  /**
   * User balance
   */
  public double balance;

  /**
   * User credit remaining (if restricted - not applicable for non-restricted sessions)
   */
  double availableCredit;

  public String username;
  public String sharedAccountId;
  public String comment;
  public Boolean invoiced;

  /**
   * balance and availableCredit are read only when transactionId is non-blank; otherwise both stay
   * 0. On success both values must be Double. A missing key throws NullPointerException on
   * unboxing.
   */
  static DeviceTransactionDetails fromMap(
      Map<String, Object> map,
      String username,
      String sharedAccountId,
      String comment,
      Boolean invoiced) {
    DeviceTransactionDetails details = new DeviceTransactionDetails();
    details.status = (String) map.get("status");
    details.statusMessage = (String) map.get("statusMessage");
    details.transactionId = (String) map.get("transactionId");
    if (details.isSuccess()) {
      details.balance = ((Double) map.get("balance"));
      details.availableCredit = ((Double) map.get("availableCredit"));
    }
    details.username = username;
    details.sharedAccountId = sharedAccountId;
    details.comment = comment;
    details.invoiced = invoiced;
    return details;
  }

  /**
   * Success depends only on transactionId, not on status.
   */
  boolean isSuccess() {
    return StringUtils.isNotBlank(transactionId);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
      .append("status", status)
      .append("statusMessage", statusMessage)
      .append("transactionId", transactionId)
      .append("balance", balance)
      .append("availableCredit", availableCredit)
        .append("username", username)
        .append("sharedAccountId", sharedAccountId)
        .append("comment", comment)
        .append("invoiced", invoiced)
      .toString();
  }

  /**
   * A negative availableCredit marks an unrestricted session. A failed fromMap leaves it at 0,
   * which counts as restricted.
   */
  public boolean isRestricted() {
    return (availableCredit >= 0);
  }
}
