/*
 * Fixed set of job kinds with a private constructor, so only these four instances exist; toString
 * returns the label placed first in job vectors.
 */
package com.brarorex.device.tracking;

public final class JobType {

  public static final JobType COPY = new JobType("COPY");
  public static final JobType SCAN = new JobType("SCAN");
  public static final JobType FAX = new JobType("FAX");
  public static final JobType PRINT = new JobType("PRINT");

  private final String name;

  private JobType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return this.name;
  }
}
