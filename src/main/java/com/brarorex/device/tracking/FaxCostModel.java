/*
 * Prices fax jobs with ScanCostModel's tiered per-page formula. fromMap unboxes each entry, so a
 * missing key throws NullPointerException and a mistyped value throws ClassCastException.
 */
package com.brarorex.device.tracking;

import java.util.Map;

class FaxCostModel extends ScanCostModel {

  FaxCostModel(double costPerPage, int volumePageLimit, double volumeCostPerPage) {
    super(costPerPage, volumePageLimit, volumeCostPerPage);
  }

  public static FaxCostModel fromMap(Map<String, Object> map) {
    return new FaxCostModel(
          ((Double) map.get("costPerPage")),
          ((Integer) map.get("volumePageLimit")),
          ((Double) map.get("volumeCostPerPage")));
  }

  double calculateCost(FaxJobDetails faxDetails) {
    return calculateCost(faxDetails.getPages());
  }
}
