/*
 * Immutable page count for scans to one destination path, which JobDetails uses as the map key.
 */
package com.brarorex.device.tracking;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/** Representation of scan job details. */
public class ScanJobDetails {

  final String destination;
  final int numPages;

  public ScanJobDetails(String destinationPath, int numPages) {
    destination = destinationPath;
    this.numPages = numPages;
  }

  ScanJobDetails(ScanJobDetails scanDetails) {
    this(scanDetails.destination, scanDetails.numPages);
  }

  public Vector<Object> toJobVector() {
    Vector<Object> vector = new Vector<Object>(3);
    // The SCAN label comes first, then the destination and the page count.
    vector.add(JobType.SCAN.toString());
    vector.add(StringUtils.trimToEmpty(destination));
    vector.add(Integer.valueOf(numPages));
    return vector;
  }

  /**
   * Returns a new object rather than changing this one; e.g. 2 pages with addCount(6) gives 8, and
   * a negative argument lowers the count.
   */
  ScanJobDetails addCount(int numToAdd) {
    return new ScanJobDetails(destination, numPages + numToAdd);
  }

  public int getPages() {
    return numPages;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("destination", destination)
        .append("numPages", numPages)
        .toString();
  }
}
