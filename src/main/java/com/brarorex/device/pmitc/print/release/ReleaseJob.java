package com.brarorex.device.pmitc.print.release;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a print job to release.
 */
public class ReleaseJob {

  /**
   * Serialized as "id". There is one entry per job to release.
   */
  @SerializedName("id")
  private final String id;

  /**
   * Constructor.
   *
   * @param id The job id.
   */
  public ReleaseJob(String id) {
    this.id = id;
  }
}
