/*
 * Immutable page count for faxes to one destination; addCount returns a new object so JobDetails
 * can swap map entries keyed by destination.
 */
package com.brarorex.device.tracking;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class FaxJobDetails {

  final String destination;
  final int numPages;

  public FaxJobDetails(String destination, int numPages) {
    this.destination = destination;
    this.numPages = numPages;
  }

  FaxJobDetails(FaxJobDetails faxDetails) {
    this(faxDetails.destination, faxDetails.numPages);
  }

  /** Returns a vector of the job type, destination and number of pages. */
  public Vector<Object> toJobVector() {
    Vector<Object> vector = new Vector<Object>(3);
    vector.add(JobType.FAX.toString());
    // A null destination becomes an empty string in the row.
    vector.add(StringUtils.trimToEmpty(destination));
    vector.add(Integer.valueOf(numPages));
    return vector;
  }

  /**
   * Keeps the destination and adds numToAdd to the page count, e.g. 4 pages plus 3 gives a new
   * object with 7.
   */
  FaxJobDetails addCount(int numToAdd) {
    return new FaxJobDetails(destination, numPages + numToAdd);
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
