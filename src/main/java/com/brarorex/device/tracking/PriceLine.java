/*
 * Key identifying a copy configuration by paper size and by duplex and grayscale flags. equals and
 * hashCode cover exactly those three fields so instances can key hash maps. fromListOfLists builds
 * a cost table from rows, and toVectorOfVectors turns price lines back into rows.
 */
package com.brarorex.device.tracking;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A {@code PriceLine} object represents a unique print configuration consisting of paper-size, sides
 * and color.
 */
class PriceLine {
  final String paperSize;
  final boolean duplex;
  final boolean grayscale;

  PriceLine(String paperSize, boolean duplex, boolean grayscale) {
    // Trims, then upper-cases, so " a4 " and "A4" give equal keys; a null paper size becomes the
    // empty string.
    this.paperSize = StringUtils.upperCase(StringUtils.trimToEmpty(paperSize));
    this.duplex = duplex;
    this.grayscale = grayscale;
  }

  static Map<PriceLine, Double> fromListOfLists(List<List<Object>> values) {
    Map<PriceLine, Double> map = new HashMap<PriceLine, Double>();
    for (List<Object> data : values) {
      // Each row is read as paper size, duplex, grayscale, cost; a later row with an equal price
      // line overwrites the earlier cost, and a null flag fails on unboxing.
      map.put(
          (new PriceLine((String) data.get(0), (Boolean) data.get(1), (Boolean) data.get(2))),
          ((Double) data.get(3)));
    }
    return map;
  }

  static Vector<Vector<Object>> toVectorOfVectors(Collection<PriceLine> priceLines) {
    // One row per price line, in the collection's iteration order.
    Vector<Vector<Object>> vector = new Vector<Vector<Object>>(priceLines.size());
    for (PriceLine priceLine : priceLines) {
      vector.add(priceLine.toVector());
    }
    return vector;
  }

  String getPaperSize() {
    return paperSize;
  }

  boolean isDuplex() {
    return duplex;
  }

  public boolean isGrayscale() {
    return grayscale;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PriceLine)) {
      return false;
    }
    PriceLine p = (PriceLine) obj;
    return new EqualsBuilder()
        .append(paperSize, p.paperSize)
        .append(duplex, p.duplex)
        .append(grayscale, p.grayscale)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal keys get equal hash codes.
    return new HashCodeBuilder(5623, 5099)
        .append(paperSize)
        .append(duplex)
        .append(grayscale)
        .toHashCode();
  }

  public Vector<Object> toVector() {
    Vector<Object> vector = new Vector<Object>(3);
    vector.add(StringUtils.trimToEmpty(paperSize));
    vector.add(Boolean.valueOf(duplex));
    vector.add(Boolean.valueOf(grayscale));
    return vector;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("paperSize", paperSize)
        .append("duplex", duplex)
        .append("grayscale", grayscale)
        .toString();
  }
}
