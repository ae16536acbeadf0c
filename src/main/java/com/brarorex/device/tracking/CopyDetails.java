/*
 * Records a page count for one copy price line, adding numPages to the normalized paper size,
 * duplex and grayscale flags inherited from PriceLine. Instances never change after construction:
 * addCount and the copy constructor build new objects, which lets JobDetails replace map entries
 * instead of mutating them. getPriceLine strips the count so that one configuration maps to a
 * single key whatever its page total.
 */
package com.brarorex.device.tracking;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class CopyDetails extends PriceLine {

  final int numPages;

  public CopyDetails(String paperSize, boolean duplex, boolean grayscale, int numPages) {
    super(paperSize, duplex, grayscale);
    this.numPages = numPages;
  }

  CopyDetails(CopyDetails copyDetails) {
    this(
        copyDetails.paperSize,
        copyDetails.duplex,
        copyDetails.grayscale,
        copyDetails.numPages);
  }

  /**
   * A negative numToAdd subtracts; e.g. 5 pages with addCount(-2) yields a new object with 3
   * pages, and the result may reach zero or go below it.
   */
  CopyDetails addCount(int numToAdd) {
    return new CopyDetails(paperSize, duplex, grayscale, numPages + numToAdd);
  }

  /**
   * Returns a plain PriceLine rather than this, because equality on CopyDetails also compares
   * numPages and would make each count a different key.
   */
  PriceLine getPriceLine() {
    return new PriceLine(paperSize, duplex, grayscale);
  }

  @Override
  public Vector<Object> toVector() {
    Vector<Object> vector = new Vector<Object>(4);
    vector.add(StringUtils.trimToEmpty(paperSize));
    vector.add(Boolean.valueOf(duplex));
    vector.add(Boolean.valueOf(grayscale));
    vector.add(Integer.valueOf(numPages));
    return vector;
  }

  /**
   * Same fields as toVector, with the COPY job type name as the first element.
   */
  public Vector<Object> toJobVector() {
    Vector<Object> vector = new Vector<Object>(5);
    vector.add(JobType.COPY.toString());
    vector.add(StringUtils.trimToEmpty(paperSize));
    vector.add(Boolean.valueOf(duplex));
    vector.add(Boolean.valueOf(grayscale));
    vector.add(Integer.valueOf(numPages));
    return vector;
  }

  public int getPages() {
    return numPages;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CopyDetails)) {
      return false;
    }
    CopyDetails other = (CopyDetails) obj;
    return new EqualsBuilder()
        .append(paperSize, other.paperSize)
        .append(duplex, other.duplex)
        .append(grayscale, other.grayscale)
        .append(numPages, other.numPages)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(7417, 1697)
        .append(paperSize)
        .append(duplex)
        .append(grayscale)
        .append(numPages)
        .toHashCode();
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("paperSize", paperSize)
        .append("duplex", duplex)
        .append("grayscale", grayscale)
        .append("numPages", numPages)
        .toString();
  }
}
