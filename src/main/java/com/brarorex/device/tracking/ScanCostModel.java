/*
 * Computes a cost from a page count, with an optional cheaper volume tier; FaxCostModel reuses it.
 */
package com.brarorex.device.tracking;

import java.util.Map;

class ScanCostModel {

  ScanCostModel(double costPerPage, int volumePageLimit, double volumeCostPerPage) {
    this.costPerPage = costPerPage;
    this.volumePageLimit = volumePageLimit;
    this.volumeCostPerPage = volumeCostPerPage;
  }

  static ScanCostModel fromMap(Map<String, Object> map) {
      return new ScanCostModel(
          ((Double) map.get("costPerPage")),
          ((Integer) map.get("volumePageLimit")),
          ((Double) map.get("volumeCostPerPage")));
  }

  double calculateCost(ScanJobDetails scanDetails) {
    return calculateCost(scanDetails.getPages());
  }

  double calculateCost(int pages) {
    // Pages beyond the volume limit are charged at the volume rate; a negative limit disables it.
    if ((volumePageLimit >= 0) && (pages > volumePageLimit)) {
      // E.g. costPerPage 0.10, limit 100, volume rate 0.05 and 150 pages: 100 × 0.10 + 50 × 0.05 =
      // 12.5.
      return volumePageLimit * costPerPage + (pages - volumePageLimit) * volumeCostPerPage;
    }
    // Also reached when pages equal the limit, e.g. 100 pages cost 100 × 0.10 = 10.
    return pages * costPerPage;
  }

  private final double costPerPage;
  private final int volumePageLimit;
  private final double volumeCostPerPage;
}
