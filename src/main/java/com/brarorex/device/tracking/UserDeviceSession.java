/*
 * Bundles one session's transaction details with its per-price-line copy costs and its scan and
 * fax cost models; the fields are final and hold the references passed to the constructor.
 */
package com.brarorex.device.tracking;

import java.util.Map;

/*
 * Helper class encapsulating user session data.
 */
class UserDeviceSession {

  final DeviceTransactionDetails txnDetails;
  final Map<PriceLine, Double> priceLineCosts;
  final ScanCostModel scanCostModel;
  final FaxCostModel faxCostModel;

  UserDeviceSession(DeviceTransactionDetails txnDetails,
                    Map<PriceLine, Double> priceLineCosts,
                    ScanCostModel scanCostModel,
                    FaxCostModel faxCostModel) {
    this.txnDetails = txnDetails;
    this.priceLineCosts = priceLineCosts;
    this.scanCostModel = scanCostModel;
    this.faxCostModel = faxCostModel;
  }
}
